package kd.hr.brm.business.service.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

/**
 * 决策表导出的规则：表头写法、按参数index取值、基础资料写编码
 */
public class DecisionTableExportServiceTest {

    private static final String HEAD = "{\"conditionParams\":["
        + "{\"index\":2,\"name\":\"年龄\",\"number\":\"age\",\"opt\":{\"value\":\">\",\"name\":\"大于\"}},"
        + "{\"index\":0,\"name\":\"员工组织\",\"number\":\"org\",\"minOrgFirst\":true,\"opt\":{\"value\":\"isOrIsSub\",\"name\":\"等于或下级\"}}],"
        + "\"resultParams\":[{\"index\":1,\"name\":\"等级\",\"number\":\"level\"},{\"index\":0,\"name\":\"系数\",\"number\":\"rate\"}]}";

    /** 工作簿各行（只含有值的单元格） */
    public static List<Map<Integer, String>> read(String url) throws Exception {
        List<Map<Integer, String>> rows = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    rows.add(row.getData());
                }
            });
        }
        return rows;
    }

    private static String export(String dataInfo) {
        DecisionTableExportService service = new DecisionTableExportService();
        Map<String, Object> params = new HashMap<>();
        params.put("decisionTabHeadInfo", HEAD);
        params.put("decisionTabDataInfo", dataInfo);
        service.execute(null, params);
        return (String) service.getCustomData().get("exportUrl");
    }

    @Test
    void exportTakesCellsByParamIndexAndBaseDataByNumber() throws Exception {
        String body = "[{\"conditionValue\":{\"0\":{\"objectNumber\":\"D01\",\"displayValue\":\"研发部\"},\"2\":{\"displayValue\":\"30\"}},"
            + "\"resultValue\":{\"0\":{\"displayValue\":\"1.5\"}}}]";
        List<Map<Integer, String>> rows = read(export(body));
        assertEquals("决策表", rows.get(0).get(0));
        // 只有管理组织条件必填，结果参数在条件之后
        assertEquals(Map.of(0, "年龄【大于】", 1, "*员工组织【等于或下级】", 2, "等级", 3, "系数"), rows.get(1));
        // 缺少值的结果列为空
        assertEquals(Map.of(0, "30", 1, "D01", 3, "1.5"), rows.get(2));
        assertEquals(3, rows.size());

        // 表体为空串时只有标题和表头
        assertEquals(2, read(export("")).size());
    }
}
