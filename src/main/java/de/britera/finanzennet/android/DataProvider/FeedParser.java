package de.britera.finanzennet.android.DataProvider;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.Handler.AdvertXmlHandler;
import de.britera.finanzennet.android.DataProvider.Handler.DefaultDataObjectsHandler;
import de.britera.finanzennet.android.DataProvider.Handler.InstrumentXmlHandler;
import de.britera.finanzennet.android.DataProvider.Handler.SearchXmlHandler;
import de.britera.finanzennet.android.DataProvider.Handler.VideoXmlHandler;

import java.util.HashMap;
import java.util.List;

/**
 * Parses an XML feed on a background thread and hands the result back through listeners. Each
 * parse method starts a new thread that runs getInputStream through a SAX handler. It stores the
 * handler's result in _result, _instrument or _dataResult, then posts a message to messageHandler.
 * messageHandler is built with the no-argument Handler constructor, so it runs on the Looper of
 * the thread that constructed this FeedParser, and the listeners are called on that thread. A
 * failure travels as the message object and goes to MainActivity.handleException, with the feed
 * URL, before the listeners run.
 */
public class FeedParser extends BaseFeedParser {
    private List<HashMap<String, String>> _returnList;
    /**
     * Shared result slot for parseSearch, parseVideo and parseAdvert, written by the worker thread
     * and read by messageHandler once the message arrives.
     */
    private Object _result;
    /**
     * Receives each parse exception through handleException, together with _feedUrl.
     */
    private MainActivity _context;
    private String _feedUrl;
    private Instrument _instrument;  //das gelesene Instrument
    private List<DataGroup> _dataResult;

    /**
     * Listener für Erfolgreich geparste Daten
     */
    FeedParserListener _feedParserListener;
    /**
     * These listeners start as null. messageHandler skips the null ones and calls every registered
     * one after any parse.
     */
    DefaultFeedParserListener _defaultFeedParserListener = null;
    DataObjectsParserListener _dataObjectsParserListener = null;
    InstrumentFeedParserListener _instrumentFeedParserListener = null;


    /**
     * Listener für ErrorBehandlung
     */
    ErrorListener _errorListener = null;

    /**
     * @param context MainActivity Object, erhält auftretende Fehler
     */
    public FeedParser(MainActivity context, String feedUrl) {
        super(context, feedUrl);
        _context = context;
        _feedUrl = feedUrl;
        Log.v("FeedParser", feedUrl);
    }

    /**
     * Listener um Parsing Error zu erhalten
     */
    public interface ErrorListener {
        public void onErrorOccured(Exception ex);
    }

    /**
     * Receives _result, which holds whichever search, video or advert result was stored last.
     */
    public interface DefaultFeedParserListener {
        public void onFinish(Object result);
    }

    /**
     * Receives _dataResult from parseDataObjects.
     */
    public interface DataObjectsParserListener {
        public void onFinish(List<DataGroup> result);
    }

    /**
     * Listener für das geparste Instrument
     */
    public interface InstrumentFeedParserListener {
        /**
         * Receives _instrument from parseInstrument.
         */
        public void onFinish(Instrument result);
    }

    /**
     * Setzt einen DefaultFeedParser Listener
     */
    public void setDefaultFeedParserListener(DefaultFeedParserListener defaultListener) {
        _defaultFeedParserListener = defaultListener;
    }

    /**
     * Setzt einen DataObjects Feed Parser Listener
     */
    public void setDataObjectsParserListener(DataObjectsParserListener dataObjectsListener) {
        _dataObjectsParserListener = dataObjectsListener;
    }

    /**
     * Setzt einen Error Listener
     */
    public void setErrorListener(ErrorListener errorListener) {
        _errorListener = errorListener;
    }

    /**
     * Setzt einen Feed Parser Listener
     */
    public void setFeedParserListener(FeedParserListener feedListener) {
        _feedParserListener = feedListener;
    }

    /**
     * Setzt einen Instrumente Parser Listener
     */
    public void setFeedParserListener(InstrumentFeedParserListener instrumentParserListener) {
        _instrumentFeedParserListener = instrumentParserListener;
    }

    /**
     * Receives _returnList.
     */
    public interface FeedParserListener {
        public void onFinish(List<HashMap<String, String>> result);
    }

    /**
     * Handler, der Fehler meldet und die Listener mit den gelesenen Daten benachrichtigt
     */
    private Handler messageHandler = new Handler() {
        // Runs once per completed parse, whether it succeeded or failed: first error reporting,
        // then every listener.
        @Override
        public void handleMessage(Message msg) {
            // An empty message has obj null, so only a failed parse reaches handleException.
            if (msg != null) {
                // Reporting the error does not stop the listeners below, which still get whatever
                // their field holds (null, or a result left by an earlier parse).
                if (msg.obj != null && _context != null) {
                    _context.handleException((Exception) msg.obj, _feedUrl);
                }
            }

            // Listeners are not matched to the parse that ran. For example, after parseInstrument
            // a registered DefaultFeedParserListener also fires, with _result still null unless an
            // earlier parse set it.
            if (_feedParserListener != null) {
                _feedParserListener.onFinish(_returnList);
            }

            if (_instrumentFeedParserListener != null) {
                _instrumentFeedParserListener.onFinish(_instrument);
            }

            if (_defaultFeedParserListener != null) {
                _defaultFeedParserListener.onFinish(_result);
            }

            if (_dataObjectsParserListener != null) {
                _dataObjectsParserListener.onFinish(_dataResult);
            }
        }
    };

    /**
     * Parsen der Suchanfrage
     */
    public void parseSearch() {
        // Each call starts its own thread. All parse methods write fields of this instance and
        // post to the same messageHandler.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Exception e = null;
                try {
                    SearchXmlHandler handler = new SearchXmlHandler();
                    // The bytes from getInputStream are decoded as ISO-8859-1 and passed through
                    // the SAX handler.
                    Xml.parse(getInputStream(), Xml.Encoding.ISO_8859_1, handler);
                    // Reached only when parsing finishes without an exception, so on failure
                    // _result keeps its previous value.
                    _result = handler.getSearchResult();
                } catch (Exception ex) {
                    e = ex;
                }

                // The exception crosses to the handler's thread as message.obj. Success sends an
                // empty message with what 0.
                if (e != null) {
                    Message message = new Message();
                    message.obj = e;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }

    /**
     * Parsen der Video Liste
     */
    public void parseVideo() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Same flow as parseSearch, with the video handler's list stored in _result.
                VideoXmlHandler handler = new VideoXmlHandler();
                Exception e = null;
                try {
                    Xml.parse(getInputStream(), Xml.Encoding.ISO_8859_1, handler);
                    _result = handler.getResultList();
                } catch (Exception ex) {
                    e = ex;
                }

                if (e != null) {
                    Message message = new Message();
                    message.obj = e;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }

    /**
     * Parsen des Instrumentes
     */
    public void parseInstrument() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                InstrumentXmlHandler handler = new InstrumentXmlHandler();
                Exception e = null;
                try {
                    Xml.parse(getInputStream(), Xml.Encoding.ISO_8859_1, handler);
                    // The only parse that writes _instrument, which reaches
                    // InstrumentFeedParserListener.
                    _instrument = handler.getInstrument();
                } catch (Exception ex) {
                    e = ex;
                }

                if (e != null) {
                    Message message = new Message();
                    message.obj = e;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }

    /**
     * Parst Advertisementloader Vorgang
     */
    public void parseAdvert() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                AdvertXmlHandler handler = new AdvertXmlHandler();
                Exception e = null;
                try {
                    Xml.parse(getInputStream(), Xml.Encoding.ISO_8859_1, handler);
                    // The advert handler's result also goes into the shared _result slot.
                    _result = handler.getAdvert();
                } catch (Exception ex) {
                    e = ex;
                }

                if (e != null) {
                    Message message = new Message();
                    message.obj = e;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }

    /**
     * Parse verschiendene Objecte, diese werden innerhalt des XML Handlers zurückgegeben
     */
    public void parseDataObjects(DefaultDataObjectsHandler handler) {
        // The caller supplies the SAX handler, so the handler decides the shape of the DataItems
        // inside each DataGroup.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Exception e = null;
                try {
                    // Here handler is the method parameter that the thread captures, not
                    // messageHandler.
                    Xml.parse(getInputStream(), Xml.Encoding.ISO_8859_1, handler);
                    // The handler's groups land in _dataResult, which only
                    // DataObjectsParserListener receives.
                    _dataResult = handler.getResultList();
                } catch (Exception ex) {
                    e = ex;
                }

                if (e != null) {
                    Message message = new Message();
                    message.obj = e;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }
}
