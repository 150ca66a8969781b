// Stand-in for the host platform's multi-language text: one text per language, read in the current one.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> s.put(k, v == null ? null : String.valueOf(v)));
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        if (v == null) {
            v = get(Lang.defaultLang().toString());
        }
        if (v == null) {
            for (String any : values()) {
                if (any != null) {
                    return any;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.toString());
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
