package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ExtendedTableInfo;
import com.soldanor.ls_client.SubscrException;

import java.util.Arrays;

/*
 * This class represent a group of Items that share the same subscription; mode,
 * selector and the other subscription settings are taken from the first Item.
 * The constructor and methods don't perform any control on the arguments passed.
 */
  
class SubscriptionInfo {

  private Item[] items;
  private String[] fields;
  
  /*
   * Simple constructor
   */
  SubscriptionInfo(Item[] items, String[] fields) {
    this.items= items;
    this.fields= fields;
  }
    
  /*
   * Returns all the managed Items
   */
  Item[] getItems() {
    return items;
  }
  
  /*
   * Returns the Item at the given position.
   */
  protected Item getItem(int i) {
    return items[i];
  }
  
  /*
   * Returns the subscription mode of all the Items backed by this class.
   */
  String getMode() {
    // Mode and all other settings come from items[0], so an empty items array throws
    // ArrayIndexOutOfBoundsException here and in toString and toFullString.
    return items[0].getMode();
  }

  /*
   * Returns the unfiltered atribute of all the Items backed by this class.
   */
  boolean isUnfiltered() {
    return items[0].isUnfiltered();
  }
  
  /*
   * Returns the translated format (extended table) of the Items backed by this class,
   * the fields list passed to the constructor and the other subscription settings,
   * as taken from the first item; null if the table info could not be built.
   */
  ExtendedTableInfo getInfo() {
    // Names follow the items order, so callback position i+1 refers to items[i].
    String[] names = new String[items.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = items[i].getName();
    }
    boolean snap;
    int snapLen= 0;
    String mode= this.getMode();
           
    if (mode == "MERGE" || (mode == "COMMAND" && !this.isUnfiltered())) {
      snap= true;
    } else if (mode == "RAW" || (mode == "COMMAND" && this.isUnfiltered())) {
      snap= false;
    } else if (mode == "DISTINCT") {
      // DISTINCT gets a snapshot only for a positive length; a length of 0 means no snapshot.
      snapLen = items[0].getDistinctSnapshotLength();
      if (snapLen > 0) {
        snap= true;
      } else {
        snap= false;    	      
      }
    } else {
      snap= false;
    }
    ExtendedTableInfo info;
    try {
        info= new ExtendedTableInfo(names, mode, fields, snap);
        if (items[0].getSelector() != null) {
          info.setSelector(items[0].getSelector());
        }

        // handle the configuration extras, taking them from the
        // first item.
        if (items[0].getDataAdapter() != null) {
        	info.setDataAdapter(items[0].getDataAdapter());
        }
        // Unfiltered dispatching ignores buffer size and max frequency, so those are only
        // requested for filtered items.
        if (items[0].isUnfiltered()) {
        	info.requestUnfilteredDispatching();
        } else {
	        Integer bufferSize = items[0].getBufferSize();
	        if (bufferSize != null) {
	        	info.setRequestedBufferSize(bufferSize.intValue());
	        }
        	Double maxFrequency = items[0].getMaxFrequency();
	        if (maxFrequency != null) {
	        	info.setRequestedMaxFrequency(maxFrequency.doubleValue());
	        }
        }
        // snapLen can only be positive in the DISTINCT branch.
        if (snapLen > 0) {
        	info.setRequestedDistinctSnapshotLength(snapLen);
        }
    } catch (SubscrException e) {
        // Callers receive null instead of an exception when the settings are rejected.
        info = null;
    }
    return info;
  }
  
  /*
   * Returns a textual description of the a group of Items and of the fields list, to be used
   * for logging.
   */
  String toFullString() {
    return getMode() + " items " + Arrays.asList(items) + " with fields " + Arrays.asList(fields);
  }
  
  /*
   * Returns a textual description of the a group of Items, to be used
   * for logging.
   */
  public String toString() {
    return getMode() + " items " + Arrays.asList(items);
  }
}
