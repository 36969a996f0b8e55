/*
 * Drives the start page of a policy-rule Excel import: the user uploads a workbook, it is checked
 * against the export-template headers, and the confirm button opens the importing page with the
 * stored file url. upload checks the file through checkExcel, which uses each sheet's first row
 * for header matching in verifySheetHead and collects the data rows; verifyExcelResult then turns
 * any recorded mismatch into a KDBizException. Only a file that passes and has at least one data
 * row is kept in the model fields filename and filepath, which click and importData read later.
 * Each upload result and each import start is written to the import operation log under the
 * BillFormId custom parameter.
 */
package kd.hr.brm.formplugin.web.imt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.service.export.PolicyExportService;
import kd.hr.hbp.common.util.HRStringUtils;

import org.xml.sax.SAXException;

/**
 * 策略规则导入start页面
 *
 */
public class PolicyImportStartPlugin extends AbstractFormPlugin implements UploadListener, IConfirmCallBack {

    /**
     * FILEPANEL names the panel that shows the uploaded file, and FILEPATH names the model field
     * holding its url, which btnok reads to start the import.
     */
    private static final String FILEPANEL = "filepanel";
    private static final String FILEPATH = "filepath";
    private static final String IMPORTTYPE = "importtype";
    /**
     * Custom-parameter key and class name handed to the importing page, so that page runs the
     * policy import plugin.
     */
    private static final String IMPORTPLUGIN = "ImportPlugin";
    private static final String POLICY_IMPORT_PLUGIN = "kd.hr.brm.formplugin.web.imt.PolicyImportPlugin";
    private static final Log LOGGER = LogFactory.getLog(PolicyImportStartPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Both buttons are handled in click; the image control btnupload passes uploaded files to
        // upload.
        this.addClickListeners("btnok", "btnresetfile");
        // 上传
        Image uploadImage = this.getControl("btnupload");
        uploadImage.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hidden at first, so only the upload panel shows until a file passes the checks.
        this.getView().setVisible(Boolean.FALSE, FILEPANEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Clearing filepath makes a later btnok show the upload tip instead of importing the
            // previous file.
            case "btnresetfile":
                this.getModel().setValue("filename", "");
                this.getModel().setValue(FILEPATH, "");
                this.getView().setVisible(Boolean.FALSE, FILEPANEL);
                this.getView().setVisible(Boolean.TRUE, "uploadpanel");
                break;
            case "btnok":
                importData((String) this.getModel().getValue(FILEPATH));
                break;
            default:
                break;
        }
    }

    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded url is used; an empty upload does nothing and writes no log.
        if (urls.length == 0) {
            return;
        }
        PolicyExportService exportService = new PolicyExportService();
        // Expected header aliases for each sheet key, taken from the export template.
        Map<String, List<String>> headMap = exportService.getExportTemplateHeadData();
        IFormView view = this.getView();
        String url = (String) urls[0];
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            List<Integer> dataIndexes = new ArrayList<>();
            // The format is checked before the row count, so a wrong header reports a format error
            // even when the file has data rows.
            checkExcel(in, dataIndexes, headMap);
            int validRowCount = dataIndexes.size();
            if (validRowCount <= 0) {
                view.showMessage(ResManager.loadKDString("未解析到有效数据。", "PolicyImportStartPlugin_0", "hrmp-brm-formplugin", new Object[0]),
                        ResManager.loadKDString("请录入数据后再试。", "PolicyImportStartPlugin_1", "hrmp-brm-formplugin", new Object[0]), MessageTypes.Default);
                createOperationLogByUpload(false, url);
                return;
            }
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            createOperationLogByUpload(false, url);
            return;
        } catch (Throwable e) {
            LOGGER.error(e);
            view.showMessage(ResManager.loadKDString("格式错误，请上传正确格式的数据模板。", "PolicyImportStartPlugin_2", "hrmp-brm-formplugin", new Object[0]),
                    ResManager.loadKDString("详情请查日志分析。", "PolicyImportStartPlugin_3", "hrmp-brm-formplugin", new Object[0]), MessageTypes.Default);
            createOperationLogByUpload(false, url);
            return;
        }
        // Reached only for a file that passed the checks and has at least one data row.
        view.setVisible(Boolean.TRUE, FILEPANEL);
        view.setVisible(Boolean.FALSE, "uploadpanel");
        IDataModel model = this.getModel();
        // This keeps the text after the last slash. For example, "a/b/x.xlsx" gives "x.xlsx"; a
        // url without '/' is kept whole.
        model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        model.setValue(FILEPATH, url);
        createOperationLogByUpload(true, url);
    }

    /**
     * 校验Excel格式
     * 匹配页签，比对头管理的别名
     *
     * @param in
     * @param dataIndexes
     * @param headMap
     * @throws Exception
     */
    private void checkExcel(InputStream in, List<Integer> dataIndexes, Map<String, List<String>> headMap) throws Exception {
        // Gets one FALSE for each sheet whose header does not match; TRUE is never added.
        List<Boolean> checkResultLst = Lists.newArrayListWithExpectedSize(16);
        // Row 0 of every sheet is the header row and row 1 is skipped. Each non-empty row from
        // index 2 on adds its row number to dataIndexes, counted across all sheets.
        new ExcelReader().read(in, new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                // 第一行做页签表头校验
                if (row.getRowNum() == 0) {
                    // 读取当前页签别名
                    String sheetName = getSheetName();
                    // The sheet key is the text after the first '#', trimmed. With no '#', indexOf
                    // gives -1 and the whole name is used, so "rules#brm_policy" gives
                    // "brm_policy".
                    String entityNum = row.getSheetName().substring(sheetName.indexOf("#") + 1).trim();
                    List<String> heads = headMap.get(entityNum);
                    verifySheetHead(row.getData(), heads, checkResultLst);
                } else if (row.getRowNum() > 1 && !row.isEmpty()) {
                    // 数据行从第三行开始
                    dataIndexes.add(row.getRowNum());
                }
            }

            @Override
            public void endDocument() throws SAXException {
                super.endDocument();
                this.setInterrupt(false);
            }
        });
        // 统一由EXCEL验证结果, 如果有一个不通过则抛了异常
        verifyExcelResult(checkResultLst);
    }

    /**
     * 页签头校验
     *
     * @param rowData
     * @param heads
     * @param checkResultLst
     */
    private void verifySheetHead(Map<Integer, String> rowData, List<String> heads, List<Boolean> checkResultLst) {
        // 排序
        List<Map.Entry<Integer, String>> rowList = new ArrayList<>(rowData.entrySet());
        // Cells arrive keyed by column index; sorting puts them back in left-to-right order before
        // the comparison.
        rowList.sort(Map.Entry.comparingByKey());
        // 导入页签表头+分录
        List<String> rowHeads = Lists.newArrayListWithExpectedSize(rowData.size());
        // 当前页签别名所在分录
        String multiHead = "";
        // Entry columns named "entry.field" collapse into their prefix once for each run of equal
        // prefixes. Columns "name", "e1.a", "e1.b", "e2.c" give [name, e1, e2], and a prefix that
        // comes back after another prefix is added again.
        for (Map.Entry<Integer, String> rowEntry : rowList) {
            String headAlias = rowEntry.getValue();
            if (headAlias.contains(".")) {
                // 分录
                String tmpHead;
                if (!multiHead.equals(tmpHead = headAlias.substring(0, headAlias.indexOf(".")))) {
                    rowHeads.add(tmpHead);
                    multiHead = tmpHead;
                }
            } else {
                // 表头
                rowHeads.add(headAlias);
            }
        }
        // 匹配
        for (int i = 0; i < heads.size(); i++) {
            // Only the first heads.size() entries are compared, so extra trailing columns pass. A
            // shorter row throws IndexOutOfBoundsException, which upload catches, and the first
            // mismatch records FALSE and ends this sheet's check.
            if (!HRStringUtils.equals(rowHeads.get(i), heads.get(i))) {
                checkResultLst.add(Boolean.FALSE);
                return;
            }
        }
    }

    private void verifyExcelResult(List<Boolean> checkResult) {
        // Because only FALSE entries are ever added, any entry means failure; an empty list
        // passes.
        boolean result = checkResult.stream().anyMatch(el -> !el);
        if (result) {
            throw new KDBizException(ResManager.loadKDString("格式错误，请上传正确格式的数据模板。",
                    "PolicyImportStartPlugin_2",
                    "hrmp-brm-formplugin"));
        }
    }

    /**
     * 开始导入操作
     *
     * @param url
     */
    private void importData(String url) {
        // filepath is set only after a successful upload and is cleared by reset.
        if (HRStringUtils.isEmpty(url)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "PolicyImportStartPlugin_4", "hrmp-brm-formplugin", new Object[0]));
            return;
        }
        try {
            IFormView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            // Opens the importing page in place of this form and passes it the file url, the
            // import type, and the caller's BillFormId and ListName.
            showParameter.setFormId("brm_importing");
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
            String importType = (String) this.getModel().getValue(IMPORTTYPE);
            params.put("Type", importType);
            params.put("Url", url);
            params.put("BillFormId", this.getView().getFormShowParameter().getCustomParam("BillFormId"));
            params.put("ListName", this.getView().getFormShowParameter().getCustomParam("ListName"));
            params.put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
            params.put("CheckRightAppId", "brm");
            params.put("entityid", "brm_policy_edit");
            params.put(IMPORTPLUGIN, POLICY_IMPORT_PLUGIN);
            showParameter.setCustomParams(params);
            // The parent page and close callback are copied from this form's own show parameters,
            // so the importing page reports its close to the same callback this form was opened
            // with.
            showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
            showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
            view.showForm(showParameter);
            // The start is logged as successful once showForm returns. A failure while building or
            // showing the form is logged as a failed start and its message is shown.
            this.createOperationLogByStart(true);
        } catch (Exception ex) {
            createOperationLogByStart(false);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private void createOperationLogByUpload(boolean status, String url) {
        if (status) {
            // The log text is the template description filled with the file name after the last
            // '/', the same value stored in filename.
            ImportOperationLog.getInstance().createAppLog((String) getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpName(),
                    String.format(Locale.ROOT, ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpDescFormat(), url.substring(url.lastIndexOf('/') + 1)));
        } else {
            ImportOperationLog.getInstance().createAppLog((String) getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpName(),
                    String.format(Locale.ROOT, ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpDescFormat(), url.substring(url.lastIndexOf('/') + 1)));
        }
    }

    private void createOperationLogByStart(boolean status) {
        if (status) {
            // Start logs use the description template as it is, with no arguments.
            ImportOperationLog.getInstance().createAppLog((String) getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpName(),
                    ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpDescFormat());
        } else {
            ImportOperationLog.getInstance().createAppLog((String) getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpName(),
                    ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpDescFormat());
        }
    }

}
