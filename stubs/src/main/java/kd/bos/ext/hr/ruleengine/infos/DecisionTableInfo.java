// Stand-in of the host platform: a rule-engine decision table value (head and body as JSON text).
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * Serialises as the two strings only; the parsed getters read them.
 */
public class DecisionTableInfo {

    private String tableHeadString;
    private String tableBodyString;

    public String getTableHeadString() {
        return tableHeadString;
    }

    public void setTableHeadString(String tableHeadString) {
        this.tableHeadString = tableHeadString;
    }

    public String getTableBodyString() {
        return tableBodyString;
    }

    public void setTableBodyString(String tableBodyString) {
        this.tableBodyString = tableBodyString;
    }

    /** The head string parsed; null when it is empty. */
    @JSONField(serialize = false, deserialize = false)
    public DecisionTableHeadInfo getTableHead() {
        if (tableHeadString == null || tableHeadString.isEmpty()) {
            return null;
        }
        return JSON.parseObject(tableHeadString, DecisionTableHeadInfo.class);
    }

    /** The body string parsed; null when it is empty. */
    @JSONField(serialize = false, deserialize = false)
    public List<DecisionTableBodyInfo> getTableBody() {
        if (tableBodyString == null || tableBodyString.isEmpty()) {
            return null;
        }
        return JSON.parseArray(tableBodyString, DecisionTableBodyInfo.class);
    }
}
