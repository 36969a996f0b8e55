/*
 * Starts a decision table import from an uploaded Excel file. upload() checks the header row
 * against the "tableHead" JSON custom parameter and counts the data rows. Only a file that passes
 * is shown in the file panel, and its name and path are stored in the model. btnok logs the action
 * and opens the "brm_importing" form in the current view, which runs the import plugin named by
 * DECISION_TABLE_IMPORT_PLUGIN. The "downloadtemplate" and "configtemplate" operations download a
 * generated template or open a modal header-configuration form. When that form closes with
 * "okOperation" set to "true", the new header is copied into the parent view's page cache and this
 * view closes.
 */
package kd.hr.brm.formplugin.web.imt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.service.export.DecisionTableExportService;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.util.HRStringUtils;

import org.xml.sax.SAXException;

public class DecisionTableImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    private static final String FILEPANEL = "filepanel";
    private static final String FILEPATH = "filepath";
    private static final String IMPORTTYPE = "importtype";
    private static final String IMPORTPLUGIN = "ImportPlugin";

    /**
     * Fully qualified class name passed to the import form under the IMPORTPLUGIN key.
     */
    private static final String DECISION_TABLE_IMPORT_PLUGIN = "kd.hr.brm.formplugin.web.imt.DecisionTableImportPlugin";
    private static final Log LOGGER = LogFactory.getLog(DecisionTableImportStartPlugin.class);


    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btnresetfile");
        Image uploadImage = getControl("btnupload");
        // Registering as upload listener is what routes uploads on the "btnupload" image to
        // upload().
        uploadImage.addUploadListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // The file panel stays hidden until upload() accepts a file.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                // FILEPATH is set only by a successful upload(), so an empty or reset path reaches
                // importData's "please upload" tip.
                this.importData((String)this.getModel().getValue(FILEPATH));
                break;
            case "btnresetfile":
                // Clearing both fields undoes what upload() stored and shows the upload panel
                // again.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the two template operation keys are handled here. The operation itself is not
        // cancelled.
        if (args.getSource() instanceof AbstractOperate) {
            final AbstractOperate op = (AbstractOperate) args.getSource();
            final String operateKey = op.getOperateKey();
            if ("downloadtemplate".equals(operateKey)) {
                this.downloadTemplate();
            } else if ("configtemplate".equals(operateKey)) {
                this.openConfigTemplatePage();
            }
        }

    }

    /**
     * Only the first uploaded URL is used, and an event with no URLs is ignored.
     */
    public void upload(UploadEvent evt) {
        final Object[] urls = evt.getUrls();
        if (urls.length == 0) {
            return;
        }
        final IFormView view = this.getView();

        final String url = (String) urls[0];
        final FileService service = FileServiceFactory.getAttachmentFileService();
        // The stream is closed by try-with-resources. A rejected file, or one with no data rows,
        // returns before the panels or model change, so a failed upload leaves the previous state
        // as it was.
        try (InputStream in = service.getInputStream(url)){


            // 检查excel
            List<Integer> dataIndexes = new ArrayList<>();
            this.checkExcel(in, dataIndexes);
            int validRowCount = dataIndexes.size();
            if (validRowCount <= 0) {
                view.showMessage(ResManager.loadKDString("未解析到有效数据。", "DecisionTableImportStartPlugin_0", "hrmp-brm-formplugin", new Object[0]),
                        ResManager.loadKDString("请录入数据后再试。", "DecisionTableImportStartPlugin_1", "hrmp-brm-formplugin", new Object[0]),
                        MessageTypes.Default);
                return;
            }

        } catch (final KDBizException e) {
            // 页面未配置表头或数据模板与页面表头不一致
            view.showErrorNotification(e.getMessage());
            return;
        } catch (final Throwable e) {
            LOGGER.error(e);
            view.showMessage(ResManager.loadKDString("格式错误，请上传正确格式的数据模板。", "DecisionTableImportStartPlugin_2", "hrmp-brm-formplugin", new Object[0]),
                    ResManager.loadKDString("详情请查日志分析。", "DecisionTableImportStartPlugin_3", "hrmp-brm-formplugin", new Object[0]),
                    MessageTypes.Default);
            return;
        }
        view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
        view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
        final IDataModel model = this.getModel();
        // Only the last path segment is kept. For "a/b/t.xlsx" the name is "t.xlsx"; with no '/'
        // the whole url is kept, since -1 + 1 = 0.
        model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        model.setValue(FILEPATH, url);
    }

    /**
     * Row 1 is checked as the header. Each later non-empty row adds its row number to dataIndexes,
     * which the caller uses only for the count. The header result is judged after the whole sheet
     * has been read.
     */
    private void checkExcel(final InputStream in, final List<Integer> dataIndexes) throws Exception {
        List<Boolean> checkResultLst = Lists.newArrayListWithExpectedSize(16);

        ExcelReader reader = new ExcelReader();
        reader.read(in, new SheetHandler() {
            @Override
            public void handleRow(final SheetHandler.ParsedRow row) {
                // 第1行为标题行
                if (row.getRowNum() == 1) {
                    judgeExcelHeadData(row.getData(), checkResultLst);
                } else if (row.getRowNum() > 1 && !row.isEmpty()) {
                    // 第2行开始才是数据行
                    dataIndexes.add(row.getRowNum());
                }
            }

            @Override
            public void endDocument() throws SAXException {
                super.endDocument();
                setInterrupt(false);
            }
        });

        // If the sheet had no row 1, the list stays empty and no exception is thrown.
        verifyExcelResult(checkResultLst);

    }

    /**
     * Appends FALSE at the first mismatch and returns. It never appends TRUE, so an empty list
     * means the header matched. Condition headers must fill columns 0 to n-1 and result headers
     * the next m columns. Columns after those are not checked.
     */
    private void judgeExcelHeadData(Map<Integer,String> rowData, List<Boolean> checkResultLst) {
        // 页面设置的表头参数
        String tableHead = (String)getView().getFormShowParameter().getCustomParam("tableHead");
        if (HRStringUtils.isEmpty(tableHead)) {
            checkResultLst.add(Boolean.FALSE);
            return;
        }

        DecisionTableHeadInfo tableHeadInfo = SerializationUtils.fromJsonString(tableHead, DecisionTableHeadInfo.class);
        List<DecisionConditionParamInfo> conditionHeadList = tableHeadInfo.getConditionParams();
        List<DecisionParamInfo> resultHeadList = tableHeadInfo.getResultParams();

        int i = 0;
        // 比较判断条件表头
        for (; i < conditionHeadList.size(); i++) {
            // Condition headers read "name【operator】" with an optional leading "*". For "*Age【Eq】"
            // the name is "Age" and the operator is "Eq". A condition with no operator is the name alone.
            String headStr = rowData.get(i);
            int leftIndex = headStr.indexOf("【");
            String fieldName = leftIndex < 0 ? headStr : headStr.substring(0,leftIndex);
            if (fieldName.startsWith("*")) {
                fieldName = fieldName.substring(1);
            }
            // Text between "【" and the first "】" is the operator. It must equal the "name" entry
            // of the condition's opt map, and both sides are null when the header has no bracket
            // and the condition has no opt.
            String opName = leftIndex < 0 ? null : headStr.substring(leftIndex+1, headStr.indexOf("】"));

            DecisionConditionParamInfo conditionParam = conditionHeadList.get(i);
            // A header name matches if it equals either the display name or the internal name of
            // the parameter.
            if ((!HRStringUtils.equals(conditionParam.getDisplayName(),fieldName) && !HRStringUtils.equals(conditionParam.getName(),fieldName))
                || !HRStringUtils.equals(opName,conditionParam.getOpt() == null ? null : (String)conditionParam.getOpt().get("name"))) {
                checkResultLst.add(Boolean.FALSE);
                return;
            }
        }

        // 比较结果表头
        for (int j = 0; j < resultHeadList.size(); j++) {
            // After the first loop, i equals the number of conditions, so the result at j is read
            // from column i + j. With 2 conditions and 3 results, the results are columns 2, 3 and
            // 4.
            String fieldName = rowData.get(i+j);
            DecisionParamInfo resultParam = resultHeadList.get(j);
            if (!HRStringUtils.equals(resultParam.getDisplayName(),fieldName) && !HRStringUtils.equals(resultParam.getName(),fieldName)) {
                checkResultLst.add(Boolean.FALSE);
                return;
            }
        }

    }

    private void verifyExcelResult(List<Boolean> checkResult) {
        // A single FALSE entry is enough to reject the file.
        boolean result = checkResult.stream().anyMatch(el -> !el);
        if (result) {
            throw new KDBizException(ResManager.loadKDString("页面未配置表头或数据模板与页面表头不一致，请上传正确格式的数据模板。", "DecisionTableImportStartPlugin_4", "hrmp-brm-formplugin", new Object[0]));
        }
    }

    /**
     * The import runs in brm_importing, which replaces this form's content. It receives the file
     * URL, the model's import type, the bill and list ids, the policy and scene ids, and the table
     * header passed to this form, together with fixed app, entity and plugin values.
     */
    private void importData(String url) {
        if (HRStringUtils.isEmpty(url)) {
            getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "DecisionTableImportStartPlugin_5", "hrmp-brm-formplugin", new Object[0]));
            return;
        }

        // The operation log is written before the import form opens, whatever that form later does
        // with the file.
        OperateLogService.commonWriteLog("1IMTC4ANI0KA", "brm_decision_tables", "btnok",
                new MultiLangEnumBridge("决策表导入","DecisionTableImportStartPlugin_8","hrmp-brm-formplugin"), // 操作名称
                new MultiLangEnumBridge("决策表开始导入执行成功。", "DecisionTableImportStartPlugin_9", "hrmp-brm-formplugin"), new String[0]); // 操作描述

        final IFormView view = this.getView();
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("brm_importing");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        String importType = (String) this.getModel().getValue(IMPORTTYPE);
        params.put("Type", importType);
        params.put("Url", url);

        params.put("BillFormId",getView().getFormShowParameter().getCustomParam("BillFormId") );
        params.put("ListName", getView().getFormShowParameter().getCustomParam("ListName") );

        params.put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        params.put("CheckRightAppId", "brm");
        params.put("isDecisionTableImport", Boolean.TRUE);
        // 策略id和场景id
        params.put("policyId", getView().getFormShowParameter().getCustomParam("policyId"));
        params.put("sceneId", getView().getFormShowParameter().getCustomParam("sceneId"));
        params.put("tableHead", getView().getFormShowParameter().getCustomParam("tableHead"));
        params.put("entityid", "brm_policy_edit");
        params.put(IMPORTPLUGIN, DECISION_TABLE_IMPORT_PLUGIN);
        showParameter.setCustomParams(params);
        // The parent page id and close callback are forwarded from this form's own show parameter,
        // so the caller's callback fires when the import form closes.
        showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * Needs a "tableHead" custom parameter with at least one result parameter. Condition
     * parameters are passed to the export service as they are, even when empty. An IOException
     * from building the template is shown as an error and logged.
     */
    private void downloadTemplate() {
        // 页面设置的表头参数
        String tableHead = (String)getView().getFormShowParameter().getCustomParam("tableHead");
        if (StringUtils.isEmpty(tableHead)) {
            getView().showTipNotification(ResManager.loadKDString("请在页面配置模板参数。", "DecisionTableImportStartPlugin_6", "hrmp-brm-formplugin", new Object[0]));
            return;
        }

        DecisionTableHeadInfo tableHeadInfo = SerializationUtils.fromJsonString(tableHead, DecisionTableHeadInfo.class);
        List<DecisionConditionParamInfo> conditionParams = tableHeadInfo.getConditionParams();
        List<DecisionParamInfo> resultParams = tableHeadInfo.getResultParams();

        if (resultParams == null || resultParams.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请在页面配置模板参数。", "DecisionTableImportStartPlugin_6", "hrmp-brm-formplugin", new Object[0]));
            return;
        }

        DecisionTableExportService service = new DecisionTableExportService();
        try {
            String url = service.getTemplateURL(conditionParams, resultParams);
            this.getView().download(url);
        } catch (IOException e) {
            getView().showErrorNotification(ResManager.loadKDString("下载模板失败，请检查页面配置。", "DecisionTableImportStartPlugin_7", "hrmp-brm-formplugin", new Object[0]));
            LOGGER.error(e);
        }

    }

    private void openConfigTemplatePage() {

        // 传递给策略表头参数的页面的场景标识参数
        String sceneId = (String)getView().getFormShowParameter().getCustomParam("sceneid");


        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("brm_decision_param");

        showParameter.setCustomParam("sceneid",sceneId);

        // Opens the header-configuration form in import mode and in edit status with the current
        // header. It is modal, and its closing triggers closedCallBack with the action id
        // "openParamConfigPage".
        showParameter.setCustomParam("import", Boolean.TRUE);
        showParameter.setCustomParam("tableHead",getView().getFormShowParameter().getCustomParam("tableHead"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this,"openParamConfigPage"));

        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Unless "okOperation" in this view's page cache is "true", that key is removed and
        // nothing else happens. On "true", "newTableHead" is copied to the parent view's page
        // cache, even when null, and this view closes.
        if (HRStringUtils.equals(evt.getActionId(),"openParamConfigPage")) {
            String ok = getView().getPageCache().get("okOperation");
            if (!HRStringUtils.equals(ok,"true")) {
                getView().getPageCache().remove("okOperation");
                return;
            }
            String newTableHeadInfo = getView().getPageCache().get("newTableHead");

            getView().getParentView().getPageCache().put("newTableHead", newTableHeadInfo);
            getView().close();
        }



    }
}
