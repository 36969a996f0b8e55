// Stand-in of the host platform: the rule engine's parameter lookups: the admin-org input
// parameters of a scene (basedata haos_adminorghr), number to name.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class ParamsUtil {
    public static Map<String, String> getAdminOrgParam(Long sceneId) {
        Map<String, String> result = new LinkedHashMap<>();
        DynamicObject scene = Host.find("brm_scene", sceneId);
        if (scene == null) {
            return result;
        }
        for (DynamicObject param : scene.getDynamicObjectCollection("sceneinputparams")) {
            if ("haos_adminorghr".equals(param.getString("basedatafield"))) {
                result.put(param.getString("number"), param.getLocaleString("name").getLocaleValue());
            }
        }
        return result;
    }
}
