// Stand-in of the host platform: the batch import. Each run does the next of its steps:
// "resolveExcel" reads every row of the uploaded workbook, "importData" hands each sheet to
// importSheet and counts success and failure. A sheet's rows 0 and 1 are its title and head; the
// data rows follow. Progress goes as JSON to the importing view's page
// cache under Cached_Import_Logger; at the end the import log row gets one ImportLogger per sheet.
package kd.bos.form.plugin.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

public class BatchImportPlugin implements IImportDataPlugin, Runnable {
    protected RequestContext rc;
    protected ImportContext ctx;
    private List<String> steps = new ArrayList<>();
    private int next;
    private final Map<String, List<SheetHandler.ParsedRow>> sheets = new LinkedHashMap<>();

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> steps) {
        this.rc = rc;
        this.ctx = ctx;
        this.steps = steps;
        return this;
    }

    @Override
    public synchronized void run() {
        if (next >= steps.size()) {
            return;
        }
        String step = steps.get(next++);
        try {
            if ("resolveExcel".equals(step)) {
                resolveExcel();
            } else {
                importData();
            }
        } catch (Exception e) {
            JSONObject progress = new JSONObject();
            progress.put("progress", -1);
            progress.put("err", e.getMessage() == null ? e.toString() : e.getMessage());
            ctx.getView().getPageCache().put("Cached_Import_Logger", progress.toJSONString());
            next = steps.size();
        }
    }

    private void resolveExcel() throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(ctx.getUrl())) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    sheets.computeIfAbsent(row.getSheetName(), k -> new ArrayList<>()).add(row);
                }
            });
        }
        putProgress(10, 0, 0, 0, 0);
    }

    private void importData() throws Exception {
        Map<String, ImportLogger> loggers = new LinkedHashMap<>();
        int total = 0;
        int succeed = 0;
        int failed = 0;
        int rowCount = (int) sheets.values().stream().flatMap(List::stream).filter(row -> row.getRowNum() > 1 && !row.isEmpty()).count();
        for (Map.Entry<String, List<SheetHandler.ParsedRow>> sheet : sheets.entrySet()) {
            ImportLogger logger = new ImportLogger();
            importSheet(sheet.getKey(), sheet.getValue(), logger);
            writeErrFile(sheet.getKey(), logger, loggers.size());
            loggers.put(sheet.getKey(), logger);
            total += logger.getTotal();
            succeed += logger.getSucceed();
            failed += logger.getFailed();
            putProgress(Math.min(99, 10 + 90 * total / Math.max(1, rowCount)), total, succeed, failed, rowCount);
        }
        afterImport();
        DynamicObject log = Host.find("bos_importlog", ctx.getLogId());
        JSONObject data = new JSONObject();
        data.put("info", loggers);
        log.set("data", JSON.toJSONString(data));
        Host.save(log);
        putProgress(100, total, succeed, failed, rowCount);
    }

    /** 导入一个页签的行（含标题和表头行），每行记入 logger 成功或失败；由各导入插件实现，这里不导入任何行。 */
    protected void importSheet(String sheetName, List<SheetHandler.ParsedRow> rows, ImportLogger logger) {
    }

    /** 全部页签导入之后。 */
    protected void afterImport() {
    }

    private void putProgress(int progress, int total, int succeed, int failed, int rowCount) {
        JSONObject info = new JSONObject();
        info.put("progress", progress);
        info.put("rowindex", total + 2);
        info.put("lastrowindex", rowCount + 3);
        info.put("total", total);
        info.put("succeed", succeed);
        info.put("failed", failed);
        ctx.getView().getPageCache().put("Cached_Import_Logger", info.toJSONString());
    }

    private void writeErrFile(String sheetName, ImportLogger logger, int index) throws Exception {
        if (logger.getFailed() == 0) {
            return;
        }
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(sheetName);
            int i = 0;
            for (Map.Entry<Integer, String> error : logger.getErrors().entrySet()) {
                Row row = sheet.createRow(i++);
                row.createCell(0).setCellValue(error.getKey() + 1);
                row.createCell(1).setCellValue(error.getValue());
            }
            book.write(out);
            String name = "import_errors_" + ctx.getLogId() + "_" + index + ".xlsx";
            logger.setErrFile(FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(name, "errors/" + name, new ByteArrayInputStream(out.toByteArray()))));
        }
    }
}
