// Stand-in of the host platform: the decision table control: head and body JSON.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class DecisionTable extends Control {
    private String tableHead;
    private String tableBody;

    public String getTableHead() {
        return tableHead;
    }

    public String getTableBody() {
        return tableBody;
    }

    public void setTableHeadAndUpdateControl(String tableHead) {
        this.tableHead = tableHead;
    }

    public void setTableBodyAndUpdateControl(String tableBody) {
        this.tableBody = tableBody;
    }

    /** 以决策表结构（表头串和表体串）整体赋值。 */
    public void setValueAndUpdateControl(String value) {
        DecisionTableInfo info = SerializationUtils.fromJsonString(value, DecisionTableInfo.class);
        tableHead = info.getTableHeadString();
        tableBody = info.getTableBodyString();
    }

    public void setDate(String date) {
        Host.show(view, "date " + key + ": " + date);
    }
}
