/*
 * Dispatches server updates for one table to an ExtendedTableListener, naming each item by its
 * string. doUpdate checks the item code and passes a zero-based index to processUpdate.
 * processUpdate tells end of snapshot, overflow and ordinary updates apart, and errors found in
 * the data raise numbered PushServerExceptions. The getters expose the settings of the table this
 * manager was built with.
 */
package com.soldanor.ls_client;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class ExtendedTableManager implements TableManager {
	
	private static Logger actionsLogger = Logger.getLogger("com.soldanor.ls_client.actions");
	
	private final ExtendedTableInfo table;
	
	private final ExtendedTableListener listener;
	
	ExtendedTableManager(ExtendedTableInfo table, ExtendedTableListener listener) {
		this.table= (ExtendedTableInfo) table.clone();
		this.listener=listener;
	}
	
  public void doUpdate(ServerUpdateEvent values) throws PushServerException {
    int itemPos=values.getItemCode();
    // Item codes are one-based: code 1 maps to items[0], while 0, a negative code or a code past
    // items.length raises error 2.
    if (itemPos<=0 || itemPos>table.items.length) {
      throw new PushServerException(2);
    }
    processUpdate(values, itemPos-1, table, listener);
  };

  /**
   * End of snapshot is checked first, then overflow, then an ordinary update; exceptions thrown by
   * the listener are swallowed so that a failing listener does not stop the dispatch.
   */
  static void processUpdate(ServerUpdateEvent values, int itemIndex, ExtendedTableInfo table, ExtendedTableListener listener) throws PushServerException {
    String item=table.items[itemIndex];
    if (values.isEOS()) {
      try{
        listener.onSnapshotEnd(item);
      }
      catch (Throwable e) {
      }
    }
    else if (values.getOverflow()>0) {
      // Lost-update counts are accepted only for tables with unfiltered data; otherwise error 7 is
      // raised.
      if (!table.hasUnfilteredData()) {
        throw new PushServerException(7);
      }
      actionsLogger.warning("Got notification of updates lost for item "+item);
      try{
        listener.onRawUpdatesLost(item,values.getOverflow());
      }
      catch (Throwable e) {
      }
    }
    else {
      // The number of values must match the number of fields: with three fields, an event carrying
      // two values raises error 3.
      if (values.getSize()!=table.fields.length) {
        throw new PushServerException(3);
      }
      Map eventMap=values.getMap(table.fields);
      if (actionsLogger.isLoggable(Level.FINEST)) {
        actionsLogger.finest("Got event for item "+item+" with values "+eventMap);
      }
      try {
        listener.onUpdate(item,eventMap);
      }
      catch (Throwable e) {
      }
    }
  }

	/**
	 * Calls onUnsubscr for each item and then onUnsubscrAll, each call guarded on its own, so one
	 * failing callback does not skip the rest.
	 */
	public void notifyUnsub() {
	  for (int i=0; i<table.items.length;i++) {
	    try{
	      listener.onUnsubscr(table.items[i]);
	    }
	    catch (Throwable e) {
	    }
	  }
	  try{
	    listener.onUnsubscrAll();
	  }
	  catch (Throwable e) {
	  }
	}
	
	public String getGroup() {
		return table.group;
	}

	public String getMode() {
		return table.mode;
	}

	public String getSchema() {
		return table.schema;
	}

	public String getDataAdapter() {
		return table.dataAdapter;
	}

	public String getSelector() {
    return table.selector;
  }

	public boolean isSnapshot() {
		return table.snapshot;
	}

	public Integer getDistinctSnapshotLength() {
		return table.distinctSnapshotLength;
	}

	public Integer getStart() {
		return table.start;
	}

	public Integer getEnd() {
		return table.end;
	}

	public Integer getMaxBufferSize() {
		return table.bufferSize;
	}

	public Double getMaxFrequency() {
		return table.maxFrequency;
	}

	public boolean isUnfiltered() {
		return table.unfiltered;
	}

	public String toString() {
		return getMode() + " table ["+getGroup()+" ; "+getSchema()+"]"; 
	}
}
