// Stand-in of the host platform: a multi-language text entry (gives the given text).
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge() {
        this("", null, null);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String loadKDString() {
        return description;
    }
}
