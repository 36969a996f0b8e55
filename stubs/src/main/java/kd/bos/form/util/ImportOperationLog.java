// Stand-in of the host platform: the application log of imports; each call appends a bos_appsynlog
// row.
package kd.bos.form.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class ImportOperationLog {
    private static final ImportOperationLog INSTANCE = new ImportOperationLog();

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAppLog(String billFormId, String opName, String description) {
        DynamicObject log = new DynamicObject(Host.type("bos_appsynlog"));
        log.set("entity", billFormId);
        log.set("name", opName);
        log.set("description", description);
        log.set("user", RequestContext.get().getCurrUserId());
        Host.save(log);
    }

    public enum OperationEnum {
        UPLOAD_FILE_SUCCESS("上传文件", "上传文件%s成功"),
        UPLOAD_FILE_FAIL("上传文件", "上传文件%s失败"),
        IMPORT_START_SUCCESS("开始导入", "开始导入成功"),
        IMPORT_START_FAIL("开始导入", "开始导入失败");

        private final String opName;
        private final String opDescFormat;

        OperationEnum(String opName, String opDescFormat) {
            this.opName = opName;
            this.opDescFormat = opDescFormat;
        }

        public String getOpName() {
            return opName;
        }

        public String getOpDescFormat() {
            return opDescFormat;
        }
    }
}
