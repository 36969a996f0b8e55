/*
 * Pairs a dropdown title with its stored value, as parsed from a scene parameter's combofield
 * JSON.
 */
package kd.hr.brm.formplugin.web;

import java.util.Objects;

/**
 * 下拉项：标题与值，标题相同即视为重复
 */
public class EnumInfo {

    /** 下拉标题 */
    private String name;
    /** 下拉值 */
    private String value;

    public EnumInfo() {
    }

    public EnumInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 按标题比较
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EnumInfo)) {
            return false;
        }
        // The value is ignored, so two items with the same title but different values are equal,
        // and a null title equals a null title.
        return Objects.equals(name, ((EnumInfo) o).name);
    }

    @Override
    public int hashCode() {
        // Hashes the title alone to stay consistent with equals.
        return Objects.hashCode(name);
    }
}
