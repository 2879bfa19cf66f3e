package de.britera.finanzennet.android.DataProvider;

/**
 * Plain holder for an advert's script URL and template. Both start as empty strings, so the
 * getters return null only if null was set.
 */
public class AdvertData {
    private String _scriptUrl = "";
    private String _template = "";

    public void setScriptUrl(String value) {
        _scriptUrl = value;
    }

    public String getScriptUrl() {
        return _scriptUrl;
    }

    public void setTemplate(String value) {
        _template = value;
    }

    public String getTemplate() {
        return _template;
    }
}
