// Stand-in for the host platform's languages; the current one comes from the request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN("zh-CN"), zh_TW("zh-TW"), en_US("en-US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    public java.util.Locale getLocale() {
        return java.util.Locale.forLanguageTag(langTag);
    }

    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? defaultLang() : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
