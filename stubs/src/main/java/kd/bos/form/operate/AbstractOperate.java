// Stand-in of the host platform: an operation of a form, by key and type, on an entity.
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final String entityId;

    public AbstractOperate(String operateKey, String type, String entityId) {
        this.operateKey = operateKey;
        this.type = type;
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public String getEntityId() {
        return entityId;
    }
}
