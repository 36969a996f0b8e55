// Stand-in of the host platform: the row handler of the Excel import reader.
package kd.bos.impt;

import java.util.Collections;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * ExcelReader hands it every row of every sheet, then calls endDocument.
 */
public abstract class SheetHandler {

    private volatile boolean interrupt;
    private String sheetName;

    public abstract void handleRow(ParsedRow row);

    /** Called once after the last row read. */
    public void endDocument() throws SAXException {
    }

    /** Set true while reading to stop reading. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** The name of the sheet being read. */
    public String getSheetName() {
        return sheetName;
    }

    void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /** One row of a sheet. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;

        /** data: column index (0-based) to cell text, non-empty cells only. */
        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data == null ? Collections.emptyMap() : data;
        }

        /** 0-based row number within the sheet. */
        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String getSheetName() {
            return sheetName;
        }

        /** True when no cell holds non-blank text. */
        public boolean isEmpty() {
            return data.values().stream().allMatch(v -> v == null || v.isBlank());
        }
    }
}
