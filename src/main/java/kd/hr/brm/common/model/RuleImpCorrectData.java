/*
 * Pairs one base data code from an import that did not match with the id, code and name currently
 * chosen for it, plus an admin-org flag and admin org id. Identity rests only on entity code and
 * imported code, so a HashSet holds at most one correction per code within an entity.
 * TempToFormalService finds corrections by that same pair.
 */
package kd.hr.brm.common.model;

import java.util.Objects;

/**
 * 导入矫正数据：导入数据引用的一条未匹配的基础资料，按实体编码与导入编码区分
 */
public class RuleImpCorrectData {

    /** 基础资料实体编码 */
    private String entityNum;
    /** 导入的编码 */
    private String importNumber;
    /** 导入的名称 */
    private String importName;
    /** 当前匹配的id（行政组织矫正后为结构编码） */
    private Object currentId;
    /** 当前匹配的编码 */
    private String currentNumber;
    /** 当前匹配的名称 */
    private String currentName;
    /** 是否行政组织 */
    private boolean adminOrg;
    /** 行政组织id */
    private Object adminOrgId;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getImportNumber() {
        return importNumber;
    }

    public void setImportNumber(String importNumber) {
        this.importNumber = importNumber;
    }

    public String getImportName() {
        return importName;
    }

    public void setImportName(String importName) {
        this.importName = importName;
    }

    public Object getCurrentId() {
        return currentId;
    }

    public void setCurrentId(Object currentId) {
        this.currentId = currentId;
    }

    public String getCurrentNumber() {
        return currentNumber;
    }

    public void setCurrentNumber(String currentNumber) {
        this.currentNumber = currentNumber;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public boolean isAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(boolean adminOrg) {
        this.adminOrg = adminOrg;
    }

    public Object getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Object adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    /**
     * 按实体编码与导入编码比较
     */
    @Override
    public boolean equals(Object o) {
        // Only entityNum and importNumber take part. Two objects with the same pair but different
        // current ids are equal, so adding the second to a HashSet keeps the first.
        if (this == o) {
            return true;
        }
        if (!(o instanceof RuleImpCorrectData)) {
            return false;
        }
        RuleImpCorrectData other = (RuleImpCorrectData) o;
        return Objects.equals(entityNum, other.entityNum) && Objects.equals(importNumber, other.importNumber);
    }

    /**
     * Hashes the same two fields that equals compares, keeping the two consistent. Changing either
     * field after the object is in a set leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entityNum, importNumber);
    }

    @Override
    public String toString() {
        // Prints all eight fields, including the six that equals ignores.
        return "RuleImpCorrectData{entityNum=" + entityNum + ", importNumber=" + importNumber
            + ", importName=" + importName + ", currentId=" + currentId + ", currentNumber=" + currentNumber
            + ", currentName=" + currentName + ", adminOrg=" + adminOrg + ", adminOrgId=" + adminOrgId + '}';
    }
}
