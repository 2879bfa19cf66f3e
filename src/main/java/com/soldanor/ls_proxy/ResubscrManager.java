/*
 * Collects items whose subscription state is out of step with what is wanted, and on doSubscr
 * pushes all pending changes to the ConnectionHandler as one batch. checkItem and removeItem keep
 * the pending map current. doSubscr sorts each pending ItemData into a new subscription, a
 * resubscription or an unsubscription, sends them between prepareBatch and completeBatch, then
 * marks each item done and empties the map. MyCollector splits inserts and resubscriptions into
 * groups that share an item mode and schema, with one connection call per group, while all
 * unsubscriptions go in a single call.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class ResubscrManager {

    /**
     * Serves both to sort a list and to find where one group ends; it holds no state, so one
     * shared instance is enough.
     */
    private static final SchemaComparator schemaComparator = new SchemaComparator();
    
    /**
     * Holds pending items only; an item leaves it when it becomes synched again, is removed, or a
     * batch completes.
     */
    private final HashMap unsynchedItems = new HashMap(); // Item -> ItemData
    private final ConnectionHandler connHandler;
    
    private static Logger stateLogger = Logger.getLogger("com.soldanor.ls_proxy.state");

    ResubscrManager(ConnectionHandler subscrHandler) {
        this.connHandler = subscrHandler;
    }
    
    /**
     * An item already in the middle of a subscription is left alone, so its new request is picked
     * up later. Otherwise map membership is made to match isSynched: a synched item is dropped, an
     * unsynched one is added once, and the remaining two cases only log.
     */
    void checkItem(ItemData itemData) {
        if (itemData.isChanging()) {
            if (stateLogger.isLoggable(Level.FINEST)) {
                stateLogger.finest(itemData.getItem().toFullString() + " currently in subscription; storing change request");
            }
        } else {
            Item item = itemData.getItem();
            boolean present = unsynchedItems.containsKey(item);
            boolean synched = itemData.isSynched();
            if (synched && present) {
                if (stateLogger.isLoggable(Level.FINEST)) {
                    stateLogger.finest(itemData.getItem().toFullString() + " no longer to be changed");
                }
                unsynchedItems.remove(item);
            } else if (! synched && ! present) {
                if (stateLogger.isLoggable(Level.FINEST)) {
                    stateLogger.finest(itemData.getItem().toFullString() + " waiting to be changed");
                }
                unsynchedItems.put(item, itemData);
            } else if (stateLogger.isLoggable(Level.FINEST)) {
                if (present) {
                    stateLogger.finest(itemData.getItem().toFullString() + " still waiting to be changed");
                } else {
                    stateLogger.finest(itemData.getItem().toFullString() + " need not to be changed");
                }
            }
        }
    }

    void removeItem(ItemData itemData) {
        Item item = itemData.getItem();
        Object val = unsynchedItems.remove(item);
        if (val != null && stateLogger.isLoggable(Level.FINEST)) {
            stateLogger.finest(itemData.getItem().toFullString() + " removed from items to be changed");
        }
    }
    
    /**
     * prepareForSubscr runs before each item is classified, because the classification reads
     * isActive and the schema's needsSubscr. Inactive items are subscribed, active ones whose
     * schema still needs a subscription are resubscribed, and the rest are unsubscribed. Each list
     * is sized to the whole map, the most it can hold.
     */
    void doSubscr() {        
        int maxSize = unsynchedItems.size();
        if (maxSize != 0) {
            ArrayList itemsToDelete = new ArrayList(maxSize);
            ArrayList itemsToInsert = new ArrayList(maxSize);
            ArrayList itemsToChange = new ArrayList(maxSize);
            for (Iterator i = unsynchedItems.values().iterator(); i.hasNext();) {
                ItemData item = (ItemData) i.next();
                item.prepareForSubscr();
                if (! item.isActive()) {
                    if (stateLogger.isLoggable(Level.FINEST)) {
                        stateLogger.finest("preparing subscription for " + item.getItem().toFullString());
                    }
                    itemsToInsert.add(item);
                } else {
                    if (item.getSchema().needsSubscr()) {
                        if (stateLogger.isLoggable(Level.FINEST)) {
                            stateLogger.finest("preparing resubscription for " + item.getItem().toFullString());
                        }
                        itemsToChange.add(item);
                    } else {
                        if (stateLogger.isLoggable(Level.FINEST)) {
                            stateLogger.finest("preparing unsubscription for " + item.getItem().toFullString());
                        }
                        itemsToDelete.add(item);
                    }
                }
            }

            // completeBatch runs even if sending throws; in that case the exception skips the
            // doneSubscr loop and the map is left as it was.
            connHandler.prepareBatch();
            try {
                sendBatch(itemsToDelete, itemsToInsert, itemsToChange);
            } finally {
                connHandler.completeBatch();
            }
            for (Iterator i = unsynchedItems.values().iterator(); i.hasNext();) {
                ItemData item = (ItemData) i.next();
                item.doneSubscr();
            }
            unsynchedItems.clear();
        }
    }
    
    /**
     * Sends subscriptions first, then resubscriptions, then unsubscriptions. A TableKeyException
     * from either keyed call is logged twice, as severe without the stack trace and at FINER with
     * it, and sending then goes on.
     */
    private void sendBatch(ArrayList itemsToDelete, ArrayList itemsToInsert, ArrayList itemsToChange) {
        if (itemsToInsert.size() > 0) {
            MyCollector collectorI = new MyCollector(itemsToInsert);
            while (collectorI.hasNext()) {
                connHandler.doSubscr(collectorI.getItems(), collectorI.getUsedSchema());
            }
        }
        if (itemsToChange.size() > 0) {
            MyCollector collectorC = new MyCollector(itemsToChange);
            while (collectorC.hasNext()) {
                try {
                    connHandler.doResubscr(collectorC.getItems(), collectorC.getSubscrKeys(),
                            collectorC.getUsedSchema());
                } catch (SubscrHandler.TableKeyException e) {
                    // Should never happen
                    stateLogger.severe("Unexpected error in subscription preparation"); 
                    stateLogger.log(Level.FINER, "Unexpected error in subscription preparation", e);
                }
            }
        }
        // Unsubscriptions need no common schema, so every pending one goes out in a single
        // doDelete call.
        int size = itemsToDelete.size();
        if (size > 0) {
            try {
                connHandler.doDelete(getItems(itemsToDelete, 0, size),
                        getSubscrKeys(itemsToDelete, 0, size));
            } catch (SubscrHandler.TableKeyException e) {
                // Should never happen
                stateLogger.severe("Unexpected error in unsubscription preparation"); 
                stateLogger.log(Level.FINER, "Unexpected error in unsubscription preparation", e);
            }
        }
    }

    /**
     * Copies the items of the half-open range [start, end) into a new array indexed from zero;
     * getSubscrKeys below does the same for subscription keys.
     */
    private Item[] getItems(ArrayList list, int start, int end) {
        Item[] results = new Item[end - start];
        for (int i = start; i < end; i++) {
            ItemData item = (ItemData) list.get(i);
            results[i - start] = item.getItem();
        }
        return results;
    }

    private SubscribedTableKey[] getSubscrKeys(ArrayList list, int start, int end) {
        SubscribedTableKey[] results = new SubscribedTableKey[end - start];
        for (int i = start; i < end; i++) {
            ItemData item = (ItemData) list.get(i);
            results[i - start] = item.getSubscrKey();
        }
        return results;
    }

    /**
     * Orders by item mode first, so items in different modes never fall into one group, then by
     * SchemaData.compare. A result of 0 means two items can share one connection call.
     */
    private static class SchemaComparator implements Comparator {
        /* (non Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2) {
            SchemaData s1 = ((ItemData) o1).getSchema();
            SchemaData s2 = ((ItemData) o2).getSchema();
            Item i1 = ((ItemData) o1).getItem();
            Item i2 = ((ItemData) o2).getItem();
            int modeDiff = Item.compareModes(i1, i2); 
            return modeDiff != 0 ? modeDiff :	// we can't mix Item in different modes in a batch
            		SchemaData.compare(s1, s2);
        }
    }

    /**
     * Walks a list in runs of items that are equal under schemaComparator. The constructor sorts
     * the caller's list in place. Each hasNext call moves the window to the next run, so it must
     * be called once before each set of getItems, getSubscrKeys and getUsedSchema calls, which all
     * read the current window.
     */
    private class MyCollector {
        private ArrayList orderedList;
        private int start = 0;
        private int end = 0;
        
        public MyCollector(ArrayList list) {
            Collections.sort(list, schemaComparator);
            this.orderedList = list;
        }
        
        /**
         * For example, with sorted items [A, A', B] where A and A' compare equal, the first call
         * sets start 0 and end 2, the second sets start 2 and end 3, and the third finds start
         * equal to the size and returns false.
         */
        public boolean hasNext() {
            start = end;
            if (start < orderedList.size()) {
                ItemData firstItem = (ItemData) orderedList.get(start);
                end++;
                while (end < orderedList.size()) {
	                ItemData item = (ItemData) orderedList.get(end);
                    if (schemaComparator.compare(firstItem, item) != 0)
                        break;
                    end++;
                }
                return true;
            } else {
                return false;
            }
        }
        
        public Item[] getItems() {
            return ResubscrManager.this.getItems(orderedList, start, end);
        }
        
        public SubscribedTableKey[] getSubscrKeys() {
            return ResubscrManager.this.getSubscrKeys(orderedList, start, end);
        }
        
        /**
         * All items in the window compare equal, so the first one's used fields stand for the
         * whole group.
         */
        public String[] getUsedSchema() {
            ItemData firstItem = (ItemData) orderedList.get(start);
            return firstItem.getSchema().getUsedFields();
        }
    }
}
