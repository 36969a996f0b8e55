// Stand-in of the host platform: the Excel import reader, on Apache POI.
package kd.bos.impt;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    /**
     * Reads an xls or xlsx workbook and hands each row that exists of each sheet, in order, to
     * the handler (with the handler's sheet name set), then calls endDocument. Stops early when
     * the handler is interrupted. The stream is not closed.
     */
    public void read(InputStream in, SheetHandler handler) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            reading:
            for (Sheet sheet : workbook) {
                handler.setSheetName(sheet.getSheetName());
                for (Row row : sheet) {
                    Map<Integer, String> data = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        String text = cellText(formatter, evaluator, cell);
                        if (text != null && !text.isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                    handler.handleRow(new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(), data));
                    if (handler.isInterrupt()) {
                        break reading;
                    }
                }
            }
        }
        handler.endDocument();
    }

    private static String cellText(DataFormatter formatter, FormulaEvaluator evaluator, Cell cell) {
        try {
            return formatter.formatCellValue(cell, evaluator);
        } catch (RuntimeException e) {
            // A formula POI cannot evaluate: keep the cell's own text.
            return formatter.formatCellValue(cell);
        }
    }
}
