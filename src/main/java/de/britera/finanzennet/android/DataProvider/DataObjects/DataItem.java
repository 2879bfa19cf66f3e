package de.britera.finanzennet.android.DataProvider.DataObjects;

import java.util.HashMap;
import java.util.Map;

/**
 * A loosely typed record whose values sit in a map under string keys. The typed getters fall back
 * to defaults instead of failing.
 */
public class DataItem {
    //region Members
    private Map<String, Object> _data;
    //endregion

    //region Constructor
    public DataItem() {
        _data = new HashMap<String, Object>();
    }
    //endregion

    //region Zugriff auf Data
    public Map<String, Object> getData() {
        return _data;
    }

    public void add(String key, Object value) {
        _data.put(key, value);
    }

    /**
     * A missing key, or a value that is not a String, gives "". For example, a stored Float 1.5
     * gives "", with no conversion.
     */
    public String get(String key) {
        Object data = _data.get(key);
        if (data instanceof String) {
            data = (String) data;
        } else {
            data = "";
        }
        return (String) data;
    }

    /**
     * Only Float values pass. A stored String "1.5" or a Double gives 0.0, with no parsing.
     */
    public Float getFloat(String key) {
        Object data = _data.get(key);
        if (data instanceof Float) {
            data = (Float) data;
        } else {
            data = 0.0F;
        }

        return (Float) data;
    }
    //endregion
}
