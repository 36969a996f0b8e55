/*
 * Builds an .xlsx workbook for decision tables, uploads it to the attachment file service and
 * returns the stored URL. getTemplateURL writes only the title and header rows. execute runs as a
 * scheduled task: it deserializes the head and body JSON from its params and writes one data row
 * per body entry. Both paths go through writeExcel, so header cells and data cells always follow
 * the same column order: condition parameters first, then result parameters, each in list order.
 */
package kd.hr.brm.business.service.export;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 决策表导出：导入模板和导出任务
 */
public class DecisionTableExportService extends AbstractTask {

    /**
     * 生成导入模板：第0行为标题，第1行为表头（条件参数“名称【运算符】”，必填的前加“*”，其后为结果参数名称）
     */
    public String getTemplateURL(List<DecisionConditionParamInfo> conditionParams, List<DecisionParamInfo> resultParams) throws IOException {
        String title = ResManager.loadKDString("决策表导入模板", "DecisionTableExportService_0", "hrmp-brm-business");
        // An empty body list leaves the sheet with only the title row and the header row.
        return writeExcel(title, conditionParams, resultParams, Collections.emptyList());
    }

    /**
     * 导出任务：按模板表头写入决策表的每一行，回传文件地址exportUrl
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // decisionTabHeadInfo must hold a serialized DecisionTableHeadInfo. Its condition and
        // result parameter lists drive both the header cells and the per-row cell lookup.
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString((String)params.get("decisionTabHeadInfo"), DecisionTableHeadInfo.class);
        String dataInfo = (String)params.get("decisionTabDataInfo");
        // 表体为空时传入空串
        List<DecisionTableBodyInfo> bodyInfoList = StringUtils.isEmpty(dataInfo) ? Collections.emptyList()
            : SerializationUtils.fromJsonStringToList(dataInfo, DecisionTableBodyInfo.class);
        String title = ResManager.loadKDString("决策表", "DecisionTableExportService_1", "hrmp-brm-business");
        try {
            String url = writeExcel(title, headInfo.getConditionParams(), headInfo.getResultParams(), bodyInfoList);
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
            data.put("exportUrl", url);
            // execute returns nothing, so the uploaded file's URL reaches the caller as custom
            // feedback data under the key exportUrl.
            feedbackCustomdata(data);
        } catch (IOException e) {
            // An IOException from building or uploading the workbook is rethrown unchecked, so the
            // task fails instead of reporting a URL.
            throw new IllegalStateException(e);
        }
    }

    private String writeExcel(String title, List<DecisionConditionParamInfo> conditionParams, List<DecisionParamInfo> resultParams,
        List<DecisionTableBodyInfo> bodyInfoList) throws IOException {
        // try-with-resources closes both the workbook and the byte buffer only after the upload
        // has been handed a copy of the bytes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(title);
            // Row 0 holds the title in its first cell only, and row 1 holds the column headers.
            sheet.createRow(0).createCell(0).setCellValue(title);
            Row head = sheet.createRow(1);
            int col = 0;
            for (DecisionConditionParamInfo param : conditionParams) {
                // 管理组织条件（最小组织优先）必填；未配置比较符的条件只写参数名称
                String required = param.isMinOrgFirst() ? "*" : "";
                // Example: a min-org-first parameter named Org whose operator map has name "in"
                // gives the header *Org【in】. A parameter with no operator that is not
                // min-org-first gives just its name.
                String opt = param.getOpt() == null ? "" : String.format("【%s】", param.getOpt().get("name"));
                head.createCell(col++).setCellValue(required + param.getName() + opt);
            }
            for (DecisionParamInfo param : resultParams) {
                head.createCell(col++).setCellValue(param.getName());
            }
            // 数据行从第2行开始，单元格值按参数的index取
            int rowNum = 2;
            // col is reset for every body entry, so each value lands in the same column as its
            // header.
            for (DecisionTableBodyInfo bodyInfo : bodyInfoList) {
                Row row = sheet.createRow(rowNum++);
                col = 0;
                for (DecisionConditionParamInfo param : conditionParams) {
                    row.createCell(col++).setCellValue(getCellText(bodyInfo.getConditionValue(), param));
                }
                for (DecisionParamInfo param : resultParams) {
                    row.createCell(col++).setCellValue(getCellText(bodyInfo.getResultValue(), param));
                }
            }
            workbook.write(out);
            // The random UUID folder keeps uploads that share a title apart. The title is also
            // used as the file name.
            String path = "brm/decisiontable/" + UUID.randomUUID() + "/" + title + ".xlsx";
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(title + ".xlsx", path, new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private String getCellText(Map<String, Map<String, String>> values, DecisionParamInfo param) {
        // The key is the index rendered as a string, e.g. a parameter with index 3 reads entry "3"
        // wherever it sits in the list. A missing entry gives an empty cell.
        Map<String, String> value = values.get(String.valueOf(param.getIndex()));
        if (value == null) {
            return "";
        }
        // 基础资料导出编码，导入时按编码匹配
        String objectNumber = value.get("objectNumber");
        // A non-empty objectNumber wins. Otherwise displayValue is written as is, even when it is
        // absent.
        return StringUtils.isNotEmpty(objectNumber) ? objectNumber : value.get("displayValue");
    }
}
