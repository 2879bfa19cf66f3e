package de.britera.finanzennet.android.DataProvider.DataObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of DataItems, as delivered in the DataObjectsParserListener result. getItems
 * returns the live list, so changes to it change the group.
 */
public class DataGroup {
    private String _title;
    private List<DataItem> _items;


    public DataGroup() {
        _items = new ArrayList<DataItem>();
    }

    public void setTitle(String value) {
        _title = value;
    }

    public String getTitle() {
        return _title;
    }

    public void addItem(DataItem item) {
        _items.add(item);
    }

    public List<DataItem> getItems() {
        return _items;
    }

}
