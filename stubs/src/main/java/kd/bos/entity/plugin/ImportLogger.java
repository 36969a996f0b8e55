// Stand-in of the host platform: the import result of one sheet: counts, failed rows with their
// reasons, and the url of the error workbook.
package kd.bos.entity.plugin;

import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private int total;
    private int succeed;
    private int failed;
    private String errFile;
    private Map<Integer, String> errors = new TreeMap<>();

    public void success() {
        total++;
        succeed++;
    }

    public void fail(int rowNum, String reason) {
        total++;
        failed++;
        errors.put(rowNum, reason);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSucceed() {
        return succeed;
    }

    public void setSucceed(int succeed) {
        this.succeed = succeed;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public Map<Integer, String> getErrors() {
        return errors;
    }

    public void setErrors(Map<Integer, String> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        errors.forEach((row, reason) -> text.append(row + 1).append(": ").append(reason).append('\n'));
        return text.toString();
    }
}
