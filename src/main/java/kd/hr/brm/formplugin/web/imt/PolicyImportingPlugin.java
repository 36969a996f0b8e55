/*
 * Runs the progress page of a policy or decision-table import. When the form's data is created, it
 * creates an import log, picks an import plugin from the show parameters and submits the
 * "resolveExcel" and "importData" steps to a shared thread pool. The progress bar then calls
 * onProgress, which parses a JSON snapshot from the page cache under "Cached_Import_Logger" and
 * updates the row labels, the error path or the finish panels. On finish, a decision-table import
 * writes an operation log and closes back to its parent. Other imports open a correction form or
 * show a success form. The "logId" page-cache entry written at startup is what the finish and
 * correction steps read back.
 */
package kd.hr.brm.formplugin.web.imt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.brm.business.service.impt.RuleImportCacheService;
import kd.hr.brm.business.service.impt.TempToFormalService;
import kd.hr.brm.common.model.RuleImpCorrectData;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Implements ProgresssListener so that the progress bar registered in initialize drives onProgress
 * on each poll.
 */
public class PolicyImportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(PolicyImportingPlugin.class);
    private static final String BTNSUSPEND = "btnsuspend";//手动中止导入
    private static final String PROGRESSBARAP = "progressbarap";//进度条控件标识
    //线程数量
    public static final int THREAD_COUNT;
    static {
        // Starts at 12 so that a non-numeric system property keeps 12 after the error is logged; a
        // missing property also yields 12 through the getProperty default.
        int threadmax = 12;
        try {
            threadmax = Integer.parseInt(System.getProperty("bos.importing.thread.max", "12"));
        } catch (NumberFormatException e) {
            LOGGER.error(ResManager.loadKDString("警告：MC参数bos.importing.thread.max配置错误，请联系运维检查。",
                "PolicyImportingPlugin_0", "hrmp-brm-formplugin"));
        }
        THREAD_COUNT = threadmax;
    }


    /*根据系统参数配置导入线程池并发数量*/
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool(
        "PolicyImportThreadPool", 2, THREAD_COUNT);


    @Override
    public void initialize() {
        // Registering these keys routes their clicks to click(); adding this plugin as the bar's
        // listener is what makes onProgress run at all.
        this.addClickListeners(new String[]{"btndetails", "btnresult",BTNSUSPEND});
        final ProgressBar progressbar = getControl(PROGRESSBARAP);
        progressbar.addProgressListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = getView().getFormShowParameter();
        String url = (String) params.getCustomParam("Url");
        String importType = (String) params.getCustomParam("Type");
        String pluginName = (String) params.getCustomParam("ImportPlugin");
        // The bill form id is fixed here and stored as a custom parameter; together with the page
        // id it forms the cache key for the import log created below.
        String billFormId="brm_policy_edit";
        getView().getFormShowParameter().setCustomParam("BillFormId",billFormId);
        // The OK button stays hidden until importProgressDone finds failed rows and shows it
        // again.
        getView().setVisible(Boolean.FALSE,"okbtn");

        Long sceneId = (Long) getView().getFormShowParameter().getCustomParam("sceneId");
        String tableHead = (String) getView().getFormShowParameter().getCustomParam("tableHead");
        Boolean isDecisionTableImport = (Boolean) getView().getFormShowParameter()
                .getCustomParam("isDecisionTableImport");

        ProgressBar progress = this.getControl(PROGRESSBARAP);
        try {
            progress.start();
            String listName = (String) params.getCustomParam("ListName");
            // Creates the import log under a key built from the bill form id and this page's id;
            // the returned id is kept as a string in the page cache because the finish and
            // correction steps read it back from there.
            Object logId = ImportLogHelper
                .create(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), listName);

            this.getPageCache().put("logId", logId.toString());
            RequestContext rc = RequestContext.get();
            ImportContext ctx = new ImportContext(this.getView(), logId, "brm", null, null, null,
                null, url).addOption("importtype", importType);
            ctx.setFromTask(false);
            IImportDataPlugin importPlugin;
            // A null or false flag takes the ordinary path: a class named by "ImportPlugin" is
            // instantiated by TypesContainer, otherwise a BatchImportPlugin is used.
            if (isDecisionTableImport==null || !isDecisionTableImport) {
                importPlugin =  HRStringUtils.isNotEmpty(pluginName) ? (IImportDataPlugin) TypesContainer.createInstance(pluginName)
                    : new BatchImportPlugin();
            }else{
                // On the decision-table path the named class must be castable to
                // DecisionTableImportPlugin; a wrong type throws here and ends in the catch below
                // with the generic message, before any task is submitted.
                DecisionTableImportPlugin decisionPlugin = HRStringUtils.isNotEmpty(pluginName) ? (DecisionTableImportPlugin) TypesContainer.createInstance(pluginName)
                        : new DecisionTableImportPlugin();
                decisionPlugin.setSceneId(sceneId);
                decisionPlugin.setTableHeadStr(tableHead);
                importPlugin = decisionPlugin;
            }

            // Both paths meet here: a BatchImportPlugin instance is given both step names
            // together, while any other plugin type runs through an ImportConfig with one
            // ImportDataTask per step.
            if (importPlugin instanceof BatchImportPlugin) {
                final BatchImportPlugin batchPlugin = ((BatchImportPlugin) importPlugin)
                    .setContext(rc, ctx, Arrays.asList("resolveExcel", "importData"));
                threadPool.submit(batchPlugin);
                threadPool.submit(batchPlugin);
            } else {
                final ImportConfig conf = new ImportConfig(this.getView(), ctx);
                threadPool.submit(new ImportDataTask(rc, conf, "resolveExcel"));
                threadPool.submit(new ImportDataTask(rc, conf, "importData"));
            }
        } catch (Throwable ex) {
            // A KDBizException shows its own message; any other Throwable, including a failed
            // instantiation or cast, shows the generic import-failure text.
            String errMsg = (ex instanceof KDBizException) ? ex.getMessage()
                : ResManager.loadKDString("导入失败，请查日志分析。", "PolicyImportingPlugin_1",
                "hrmp-brm-formplugin");
            getView().showErrorNotification(errMsg);
        }
    }

    @Override
    public void onProgress(final ProgressEvent evt) {
        // Stays 0 when the cache holds no snapshot yet, so the bar reports no progress until the
        // import writes one.
        int importProgress = 0;
        String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Cached_Import_Logger<----" + cacheLogStr);
        }
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            // A negative progress marks a failed import: the error is shown, the bar is stopped,
            // and the method returns without setting a progress value.
            if (importProgress < 0) {
                importProgressError(info);
                return;
            }
            final Label currRow = this.getControl("currentrow");
            final Label rowCount = this.getControl("rowcount");
            final Label handleCount = this.getControl("handlecount");
            // Offsets are applied to the raw indexes, so rowindex 7 and lastrowindex 10 display as
            // 5 and 7; while rowindex is below 2 the two row labels keep their previous text.
            int row = info.getIntValue("rowindex") - 2;
            int lastRow=info.getIntValue("lastrowindex") - 3;
            int total=info.getIntValue("total");
            int succeed = info.getIntValue("succeed");
            if (row >= 0) {
                currRow.setText("" + row);
                rowCount.setText("" + lastRow);
            }
            handleCount.setText("" + total);
            // Reaching 100 runs the finish handling on this same poll.
            if (importProgress >= 100) {
                importProgressDone(info, succeed);
            }
            // Runs on every poll where the last row is known, so the bar metadata is re-sent each
            // time.
            if (lastRow > 0) {
                importProcessing();
            }
        }

        evt.setProgress(importProgress);
    }


    @Override
    public void click(final EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String controlKey = control.getKey();
        if ("btndetails".equals(controlKey)) {
            detailClick();
        }
    }

    private void detailClick() {
        //找到导入错误文件的下载地址

        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityid");
        // Looks up the log by billno, using a key built from the "entityid" parameter and this
        // page's id.
        DynamicObject taskData = QueryServiceHelper.queryOne("bos_importlog",
                "data", new QFilter[]{new QFilter(
                        "billno", "=", ImportDataTask.getCacheKey(entityId, this.getView().getPageId()))});
        boolean hasLog = taskData != null && !StringUtils.isBlank(taskData.getString("data"));
        // If the log row is missing or blank, the lookup is retried once after one second; if it
        // is still absent, an error notification is shown.
        if (!hasLog) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            taskData = QueryServiceHelper.queryOne("bos_importlog", "data", new QFilter[]{new QFilter(
                    "billno", "=", ImportDataTask.getCacheKey(entityId, this.getView().getPageId()))});
            hasLog = taskData != null && !StringUtils.isBlank(taskData.getString("data"));
        }
        if (hasLog) {
            // Each value under "info" is treated as one serialized ImportLogger; any failure while
            // walking it, such as a missing "info" object, falls into the catch and shows the
            // manual-download hint.
            JSONObject data = JSON.parseObject(taskData.getString("data"));

            try {
                JSONObject info = data.getJSONObject("info");
                for (Object loggerInfo : info.values()) {
                    downloadDetail(loggerInfo);
                }
            } catch (Exception ex) {
                this.getView().showMessage(ResManager.loadKDString(
                    "从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。",
                    "PolicyImportingPlugin_2", "hrmp-brm-formplugin"));
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在。",
                "PolicyImportingPlugin_3", "hrmp-brm-formplugin"));
        }
    }

    /**
     * 下载明细清单
     */
    private void downloadDetail(Object loggerInfo) {
        // Converts the generic JSONObject into an ImportLogger by serializing it and parsing it
        // again.
        final ImportLogger logger =
            JSONObject.parseObject(((JSONObject) loggerInfo).toJSONString(),
                ImportLogger.class);

        final IClientViewProxy proxy = (IClientViewProxy) this.getView()
            .getService(IClientViewProxy.class);
        if (StringUtils.isNotBlank(logger.getErrFile())) {
            // When an error file exists, the browser is told to download it, with "&a=t" appended
            // to its address.
            proxy.addAction("download", logger.getErrFile() + "&a=t");
        } else {
            detailClickErrorShow(logger);
        }
    }

    /**
     * 错误日志显示
     */
    private void detailClickErrorShow(ImportLogger logger) {
        // Failed rows without an error file get a retry-later notice; otherwise the logger's text
        // is shown, and only if it is not blank.
        if (logger.getFailed() > 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请稍后再试", "PolicyImportingPlugin_4",
                    "hrmp-brm-formplugin"));
        } else {
            String msg = logger.toString().trim();
            if (!msg.isEmpty()) {
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * 进度条错误
     */
    private void importProgressError(final JSONObject info) {
        // Uses the "err" text from the snapshot when the key is present, cast to String, and
        // otherwise the generic progress-failure message.
        String err = info.containsKey("err") ? (String) info.get("err")
            : ResManager.loadKDString("进度条失败", "PolicyImportingPlugin_5", "hrmp-brm-formplugin");
        this.getView().showErrorNotification(err);
        final ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        progressbar.stop();
    }

    /**
     * 进度条结束
     */
    private void importProgressDone(final JSONObject info, int succeed) {
        // A negative success count is shown as 0.
        if(succeed<0){
            succeed=0;
        }
        // Hides the running import panel and the cancel button before either result panel is
        // shown.
        this.getView().setVisible(Boolean.FALSE, "importpanel", "btncancel");
        int failed = info.getIntValue("failed");
        Boolean isDecisionTableImport = (Boolean) getView().getFormShowParameter()
                .getCustomParam("isDecisionTableImport");
        // Any failed row leads to the failure panel with both counts and the OK button; the
        // correction step below is skipped.
        if (failed > 0) {
            final Label successLabel = this.getControl("success");
            final Label failLabel = this.getControl("failed");
            successLabel.setText("" + succeed);
            failLabel.setText("" + failed);
            this.getView().setVisible(Boolean.TRUE, "failpanel");

            Map<String, Object> notHidden =  Maps.newHashMap();
            notHidden.put("gr", 1);
            getView().updateControlMetadata("failpanel",notHidden);
            this.getView().setVisible(Boolean.TRUE, "okbtn");

            if(isDecisionTableImport!=null && isDecisionTableImport.equals(Boolean.TRUE)){
                OperateLogService.commonWriteLog("1IMTC4ANI0KA",
                        "brm_decision_tables", "import",
                        new MultiLangEnumBridge("决策表导入","PolicyImportingPlugin_6","hrmp-brm-formplugin"),
                        new MultiLangEnumBridge("决策表导入执行失败。","PolicyImportingPlugin_7","hrmp-brm-formplugin"));
            }

        } else {
            final Label successLabel = this.getControl("successall");
            successLabel.setText("" + succeed);
            this.getView().setVisible(Boolean.TRUE, "successpanel");

            Map<String, Object> notHidden =  Maps.newHashMap();
            notHidden.put("gr", 1);
            getView().updateControlMetadata("successpanel",notHidden);
            if(isDecisionTableImport!=null && isDecisionTableImport.equals(Boolean.TRUE)){
                OperateLogService.commonWriteLog("1IMTC4ANI0KA",
                        "brm_decision_tables", "import",
                        new MultiLangEnumBridge("决策表导入","PolicyImportingPlugin_6","hrmp-brm-formplugin"),
                        new MultiLangEnumBridge("决策表导入执行成功。","PolicyImportingPlugin_8","hrmp-brm-formplugin"));
                // A successful decision-table import hands its log id to the parent page cache
                // under "importLogId" and closes this form without opening the correction form.
                String importLogId = this.getPageCache().get("logId");
                getView().getParentView().getPageCache().put("importLogId", importLogId);
                this.getView().close();
            }else{
                showCorrectDataPage(succeed);
            }
        }
    }

    private void showCorrectDataPage(int successCount) {
        String importLogId = this.getPageCache().get("logId");
        // The correction data is fetched from the cache by the log id saved in afterCreateNewData.
        Set<RuleImpCorrectData> correctDataSet = RuleImportCacheService.getCorrectDataSet(importLogId);
        if (correctDataSet != null && correctDataSet.size() != 0) {
            // The cached set is cleared before the correction form opens, so the set is passed
            // only through the custom parameter below.
            RuleImportCacheService.clearCorrectDataSet(importLogId);
            LOGGER.info("policy_import_correctDataSet:{}", correctDataSet);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("brm_import_correct");
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setCustomParam("logId", importLogId);
            showParameter.setCustomParam("correctDataSet", correctDataSet);
            showParameter.setCustomParam("successCount",successCount);
            // The parent page id and close callback are copied over so that the replacing form
            // reports back to the caller that opened this page.
            showParameter.setParentPageId(getView().getFormShowParameter().getParentPageId());
            showParameter.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
            getView().showForm(showParameter);
        } else {
            //无需修正数据，则直接转正成功，显示成功提示
            TempToFormalService service = new TempToFormalService();
            // With nothing to correct, the log id is parsed as a Long and passed to notCorrect
            // before the success form is shown.
            service.notCorrect(Long.valueOf(importLogId));
            showSuccessTip(successCount);
        }
    }

    /**
     * 导入中提醒
     */
    private void importProcessing() {
        //将窗口进度条配成3秒转一轮
        HashMap<String, Object> meta =  Maps.newHashMap();
        meta.put("itime", 3000);
        this.getView().updateControlMetadata("progressbarap",meta);
    }

    /**
     * Replaces this page in place with the success form, carrying the success count and the
     * original parent page and close callback, as the correction form does.
     */
    private void showSuccessTip(int successCount){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("brm_importsuccess");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("successCount",successCount);
        showParameter.setParentPageId(getView().getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
        getView().showForm(showParameter);
    }
}
