// Stand-in of the host platform: what a field tree holds.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub's tree builder reads only onlyBillHead; the other options are only stored.
 */
public class EntityFieldTreeBuildOption {
    private boolean includeAllMasterProps;
    private boolean includeBDRefProp;
    private boolean onlyBillHead;
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();

    public void setIncludeAllMasterProps(boolean includeAllMasterProps) {
        this.includeAllMasterProps = includeAllMasterProps;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }

    public boolean isOnlyBillHead() {
        return onlyBillHead;
    }

    public void addInvalidClassTypes(Class<?> type) {
        invalidClassTypes.add(type);
    }
}
