package de.britera.finanzennet.android.DataProvider;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed instrument. The constructor makes News and Attributes empty rather than null, so
 * callers can add to them without checks.
 */
public class Instrument {

    //region Properties
    /**
     * Name Of Instrument
     */
    public String Name;
    /**
     * PushIdentifikator des Instrumentes
     */
    public String PushIdentifier;
    /**
     * Beschreibung des Instrumentes
     */
    public String Desciption;
    /**
     * Neuste Nachrichten zu diesem Instrument
     * Wichtig: DataItems müssen nicht ein einheitliches Format haben.
     */
    public List<DataItem> News;

    /**
     * Zusätzliche Attribute eines Instruments
     */
    public HashMap<String, String> Attributes;

    /**
     * Konstruktor
     */
    public Instrument() {
        News = new ArrayList<DataItem>();
        Attributes = new HashMap<String, String>();
    }
    //endregion
}
