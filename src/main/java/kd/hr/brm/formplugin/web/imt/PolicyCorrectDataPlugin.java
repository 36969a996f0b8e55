/*
 * Shows the import rows whose referenced base data could not be matched, lets the user pick a
 * replacement record for each row, and then hands the corrected set to the import service.
 * afterCreateNewData fills the "correctlist" entry from the "correctDataSet" custom parameter.
 * Clicking "correctfield" opens a modal lookup list, and closedCallBack writes the chosen record
 * into the current row. The "confirmandimport" operation checks that every row has a correctid,
 * merges the rows back into the parameter data, converts admin org ids and calls
 * TempToFormalService.correct. The "isConfirm" custom parameter decides whether closing the form
 * first asks the user to cancel the import and clear its temporary data.
 */
package kd.hr.brm.formplugin.web.imt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.impt.TempToFormalService;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.common.model.RuleImpCorrectData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * State shared between events lives in the form show parameter's custom params ("correctDataSet",
 * "logId", "successCount", "isConfirm"), not in fields of this plugin.
 */
public class PolicyCorrectDataPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit textEdit = this.getControl("correctfield");//文本编辑控件
        // Without this registration click() is never called, so the user would have no way to open
        // the lookup list for a row.
        textEdit.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // correctfield is the only control this plugin listens to, so the event source is not
        // checked; the lookup opens for whichever entry row is current.
        this.showF7ListForFindData();
    }

    /**
     * 创建新数据，加载矫正信息
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 取出矫正信息
        JSONArray correctDataJsonArr = (JSONArray) this.getView().getFormShowParameter().getCustomParam("correctDataSet");
        // Each JSON element is written back to a string and parsed into RuleImpCorrectData, so the
        // "correctDataSet" param must be present and be a JSONArray.
        List<RuleImpCorrectData> dataList = correctDataJsonArr.stream().map(obj -> SerializationUtils.fromJsonString(((JSON) obj).toJSONString(), RuleImpCorrectData.class))
                .collect(Collectors.toList());
        // 创建矫正数据
        if (dataList.size() > 1) {
            // One fewer row than the record count is created, because the loop fills rows 0 to n-1
            // and relies on the entry already holding one row; with three records, two rows are
            // added.
            this.getModel().batchCreateNewEntryRow("correctlist", dataList.size() - 1);
        }
        int i = 0;
        for (RuleImpCorrectData data : dataList) {
            this.getModel().setValue("basedataname", data.getEntityNum(), i);
            this.getModel().setValue("importnumber", data.getImportNumber(), i);
            this.getModel().setValue("importname", data.getImportName(), i);
            // A record with no current number leaves correctid empty, so
            // validateConfirmCorrectData blocks the import until the user picks a value for that
            // row.
            if (HRStringUtils.isEmpty(data.getCurrentNumber())) {
                this.getModel().setValue("correctfield", "", i);
            } else {
                // The display text is the number and name joined by a space, e.g. "A01" and
                // "Sales" give "A01 Sales"; the id and name are also kept in separate fields for
                // submission.
                this.getModel().setValue("correctfield", data.getCurrentNumber() + " " + data.getCurrentName(), i);
                this.getModel().setValue("correctid", data.getCurrentId(), i);
                this.getModel().setValue("correctname", data.getCurrentName(), i);
            }
            i++;
        }
        this.getView().updateView("correctlist");
        // 设置基础资料拼接文本
        Label label = this.getView().getControl("tips");
        // The %s placeholder receives the platform line separator, which splits the tip after its
        // first sentence.
        final String text = String.format(Locale.ROOT
                // 温馨提示: %s 因导入数据引用的以下基础资料在当前系统匹配异常，导致数据导入受阻。
                // 请修改基础资料匹配结果值，并点击“确认并导入”以完成本次导入。
                , ResManager.loadKDString("温馨提示: %s 因导入数据引用的以下基础资料在当前系统匹配异常，导致数据导入受阻。请修改基础资料匹配结果值，并点击“确认并导入”以完成本次导入。",
                        "PolicyCorrectDataPlugin_0",
                        "hrmp-brm-formplugin", new Object[0]),
                System.lineSeparator());
        label.setText(text);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read its operate key; other operations pass
        // through untouched.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "confirmandimport")) {
            // Correction is submitted here, inside beforeDoOperation; on a failed check the
            // operation is cancelled and nothing is sent.
            if (validateConfirmCorrectData(args)) {
                confirmCorrectData();
            }
        }
    }

    private boolean validateConfirmCorrectData(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection rowCol = this.getModel().getEntryEntity("correctlist");
        for (DynamicObject row : rowCol) {
            // The check stops at the first row lacking a correctid, so only one tip is shown
            // however many rows are empty.
            if (HRStringUtils.isEmpty(row.getString("correctid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请矫正所有匹配失败的基础资料数据。",
                        "PolicyCorrectDataPlugin_1",
                        "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    private void showF7ListForFindData() {
        final int currentRow = this.getModel().getEntryCurrentRowIndex("correctlist");
        // basedataname holds a base-data object whose number is used as the form id of the entity
        // to look up.
        DynamicObject entityDy = (DynamicObject) this.getModel().getValue("basedataname", currentRow);
        String entityNum = entityDy.getString("number");

        ListShowParameter listShowParameter = new ListShowParameter();
        final Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        // Each filter is added only when the entity has the field it uses: current-version records
        // for versioned entities, enabled records, and status "C".
        if (allFields.containsKey("boid") && allFields.containsKey("iscurrentversion")) {
            final QFilter qFilter = new QFilter("iscurrentversion", "=", '1');
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        if (allFields.containsKey("enable")) {
            final QFilter qFilter = new QFilter("enable", "=", "1");
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        if (allFields.containsKey("status")) {
            final QFilter qFilter = new QFilter("status", "=", "C");
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        listShowParameter.setMultiSelect(true);
        listShowParameter.setBillFormId(entityNum);
        listShowParameter.setFormId("bos_listf7");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.setShowTitle(false);
        // 显示类型
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 以查找模式打开
        listShowParameter.setLookUp(true);
        // 单选
        listShowParameter.setMultiSelect(false);
        // 这里设置回调，会执行ClosedCallBack
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "finddata"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 关闭回调
     *
     * @param evt the event of closed callback
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // "finddata" matches the CloseCallBack set in showF7ListForFindData, so only that lookup's
        // result is handled here.
        if (HRStringUtils.equals(evt.getActionId(), "finddata")) {
            // The row is read again at close time, which assumes the current row has not changed
            // while the lookup was open.
            final int currentRow = this.getModel().getEntryCurrentRowIndex("correctlist");
            ListSelectedRowCollection data = (ListSelectedRowCollection) evt.getReturnData();
            // A cancelled or empty lookup leaves the row unchanged; otherwise only the first
            // selected row is used.
            if (data != null && data.size() > 0) {
                final String newId = data.get(0).getPrimaryKeyValue().toString();
                this.getModel().setValue("correctfield", data.get(0).getNumber() + " " + data.get(0).getName(), currentRow);
                this.getModel().setValue("correctid", newId, currentRow);
                this.getModel().setValue("correctname", data.get(0).getName(), currentRow);
            }
        }
    }

    /**
     * 提交矫正记录
     */
    private void confirmCorrectData() {
        // The records are rebuilt from the original param so fields not shown in the grid, such as
        // the admin-org flag, are kept; grid rows supply only currentId and currentName.
        JSONArray correctDataJsonArr = (JSONArray) this.getView().getFormShowParameter().getCustomParam("correctDataSet");
        final String logId = (String) this.getView().getFormShowParameter().getCustomParam("logId");
        // 矫正数据列表
        Set<RuleImpCorrectData> correctDataSet = correctDataJsonArr.stream().map(obj -> SerializationUtils.fromJsonString(((JSON) obj).toJSONString(), RuleImpCorrectData.class))
                .collect(Collectors.toSet());
        // 前端交互数据补齐
        final DynamicObjectCollection correctList = this.getModel().getEntryEntity("correctlist");
        // Rows are matched to records by entity number plus import number; a record with no
        // matching row keeps its original currentId.
        correctList.forEach(correctRow -> {
            correctDataSet.stream()
                    .filter(data -> HRStringUtils.equals(data.getEntityNum(), correctRow.getString("basedataname.number")))
                    .filter(data -> HRStringUtils.equals(data.getImportNumber(), correctRow.getString("importnumber")))
                    .findAny().ifPresent(data -> {
                        data.setCurrentId(correctRow.getString("correctid"));
                        data.setCurrentName(correctRow.getString("correctname"));
                    });
        });
        // 行政组织的值需要额外处理
        final Set<Object> adminOrgIds = correctDataSet.stream()
                .filter(RuleImpCorrectData::isAdminOrg)
                .map(data -> Long.parseLong((String) data.getCurrentId()))
                .collect(Collectors.toSet());
        // 转成结构编码
        if (!adminOrgIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
            final DynamicObjectCollection resultCol = helper.queryOriginalCollection("id, structnumber",
                    new QFilter[]{new QFilter("id", "in", adminOrgIds), new QFilter("iscurrentversion", "=", "1")});
            // Ids are keyed as strings to match the String currentId; if an id appears twice, the
            // first record wins.
            final Map<String, DynamicObject> idToNumMap = resultCol.stream()
                    .collect(Collectors.toMap(result -> result.getString("id"), result -> result, (k1, k2) -> k1));
            correctDataSet.stream().filter(RuleImpCorrectData::isAdminOrg).forEach(data -> {
                // Each admin org id must resolve to a current-version record here; the lookup uses
                // the id before setCurrentId below replaces it.
                final DynamicObject adminOrgDy = idToNumMap.get(data.getCurrentId());
                // For admin orgs the submitted currentId becomes the structure number, e.g. id
                // 1001 maps to its structnumber, while the numeric id moves to adminOrgId.
                data.setCurrentId(adminOrgDy.getString("structnumber"));
                data.setAdminOrgId(adminOrgDy.get("id"));
            });
        }
        // 交给服务
        TempToFormalService service = new TempToFormalService();
        try {
            // On a KDBizException the message is shown and the method returns before isConfirm is
            // set, so the form stays open and closing it still asks for confirmation.
            service.correct(correctDataSet, Long.valueOf(logId));
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        // Once the correction is imported, closing the form no longer asks for confirmation.
        this.getView().getFormShowParameter().setCustomParam("isConfirm", true);
        this.showSuccessTip();
    }

    /**
     * 关闭页面回调
     *
     * @param evt the event of before closed
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 执行数据矫正导入后，关闭界面时，不再弹窗
        Boolean isConfirm = (Boolean) this.getView().getFormShowParameter().getCustomParam("isConfirm");
        // A missing flag counts as not confirmed, so a fresh form always goes through the cancel
        // prompt.
        if (isConfirm == null || !isConfirm) {
            beforeClosePage(evt);
        }
    }

    /**
     * 关闭页面回调
     *
     * @param args the event of before closed
     */
    private void beforeClosePage(BeforeClosedEvent args) {
        // The close is cancelled first; the form closes only later, from confirmCallBack, if the
        // user agrees.
        args.setCancel(true);
        this.getView().showConfirm(ResManager.loadKDString("确认取消此次导入操作？",
                "PolicyCorrectDataPlugin_2",
                "hrmp-brm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("close_import_policy", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only an OK answer to this prompt clears data; Cancel keeps the form open with its rows
        // intact.
        if ("close_import_policy".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // 关闭界面并清空数据
            String logId = (String) this.getView().getFormShowParameter().getCustomParam("logId");
            PolicyImportServiceHelper helper = new PolicyImportServiceHelper();
            // Temporary import data tied to logId is removed before closing, so the abandoned
            // import leaves nothing behind.
            helper.clearAllTmpData(Long.valueOf(logId));
            // Setting isConfirm before close() keeps beforeClosed from cancelling this close and
            // showing the prompt again.
            this.getView().getFormShowParameter().setCustomParam("isConfirm", true);
            this.getView().close();
        }
    }

    /**
     * 显示导入成功提示界面
     */
    private void showSuccessTip() {
        // successCount must be present as a number; it is passed unchanged to the success form.
        int successCount = (int) this.getView().getFormShowParameter().getCustomParam("successCount");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("brm_importsuccess");
        // InCurrentForm shows the success page inside this form's area instead of opening a new
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("successCount", successCount);
        this.getView().showForm(showParameter);
    }

}
