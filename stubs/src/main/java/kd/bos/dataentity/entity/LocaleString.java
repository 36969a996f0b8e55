// Stand-in of the host platform: a multi-language text, language code to text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    /**
     * This stub always reads and writes the text under this fixed language code. The platform's
     * LocaleString uses the language of the current request instead.
     */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        LocaleString value = new LocaleString();
        value.putAll(map);
        return value;
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
