// Stand-in of the host platform: the operation log; each call appends a bos_operatelog row.
package kd.hr.hbp.business.service.operatelog;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.host.Host;

public class OperateLogService {
    public static void commonWriteLog(String appId, String entityNumber, String operateKey, MultiLangEnumBridge operationName,
                                      MultiLangEnumBridge description, String... args) {
        DynamicObject log = new DynamicObject(Host.type("bos_operatelog"));
        log.set("app", appId);
        log.set("entity", entityNumber);
        log.set("operation", operateKey);
        log.set("name", operationName.getDescription());
        String text = description.getDescription();
        log.set("description", args == null || args.length == 0 ? text : String.format(text, (Object[]) args));
        log.set("user", RequestContext.get().getCurrUserId());
        Host.save(log);
    }
}
