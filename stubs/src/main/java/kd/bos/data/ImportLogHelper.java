// Stand-in of the host platform: creates the bos_importlog row of an import and returns its id.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class ImportLogHelper {
    public static Object create(String billNo, String listName) {
        DynamicObject log = new DynamicObject(Host.type("bos_importlog"));
        log.set("billno", billNo);
        log.set("listname", listName);
        log.set("data", "");
        return Host.save(log).getPkValue();
    }
}
