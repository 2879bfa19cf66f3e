/*
 * Keeps the state of a COMMAND item, where each value of the key field names a row and every field
 * holds one value per key in its FieldDataWithKeys map. update caches the incoming values, then
 * mergeCachedValues turns them into one of three events: an ADD snapshot for a new key, an UPDATE
 * for a known key, or a DELETE. update does this under the keys lock, which getSnapshot and the
 * restart methods also take. The keys map gives each key the sequence number of its last ADD or
 * UPDATE. onRestart records a watermark, and endOfSnapshot deletes every old key that the new
 * snapshot did not refresh.
 */
package com.soldanor.ls_proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

//fields per key
class SchemaCommandMatchData extends SchemaData {
    private static Logger eventsLogger = Logger.getLogger("com.soldanor.ls_proxy.events");
    
    /**
     * Holds the last sequence number handed out. Key updates and restart watermarks draw from it,
     * so their numbers can be compared.
     */
    private long prog = 0;
    /**
     * Set only between onRestart and endOfSnapshot: the keys present at restart and the watermark
     * taken then.
     */
    private ArrayList deferredDeletes = null;
    private Long deferredDeletesProg = null;
    protected HashMap keys = new HashMap();
    
    /**
     * Pre-increments, so the first number is 1. Every call shown here runs while holding the keys
     * lock.
     */
    private Long getNewProg() {
    	this.prog++;
    	return new Long(prog);
    }
    
    boolean canExtract() {
        return false;
    }

    boolean canRestart() {
        return true;
    }

    /**
     * Every field is created as a FieldDataWithKeys, which the casts in the loops below rely on.
     */
    protected FieldData createNewFieldData(String fieldName) {
        return new FieldDataWithKeys(fieldName);
    }
    
    /**
     * A schema with no used field passes. Otherwise both command and key must be used; when one is
     * missing the exception names it, and when both are missing it names command.
     */
    private void checkMandatoryFields() throws RequestException {
        FieldData opData = (FieldData) fields.get("command");
        FieldData keyData = (FieldData) fields.get("key");
        if (opData == null || ! opData.isUsed() || keyData == null || ! keyData.isUsed()) {
            // now we know 'command' or 'key' is not used

            boolean used = false;
            for (Iterator iter = fields.values().iterator(); iter.hasNext();) {
                FieldData field = (FieldData) iter.next();
                if (field.isUsed()) {
                    used = true;
                    break;
                }
            }
            if (used)
                if (opData != null && opData.isUsed())
                    throw new RequestException(RequestException.REQUIRED_FIELD_MISSING, "key");
                else
                    throw new RequestException(RequestException.REQUIRED_FIELD_MISSING, "command");
        }
    }
    
    void addListenerToFields(UpdateListener listener, String[] schema) throws RequestException {
    	super.addListenerToFields(listener, schema);
        this.checkMandatoryFields();
    }
    
    void removeListenerFromFields(UpdateListener listener, String[] schema) throws RequestException {
    	super.removeListenerFromFields(listener, schema);
        this.checkMandatoryFields();
    }

    UpdateEvent[] update(Item item, PushEvent serverEvent) throws PushException {
        UpdateEvent events[];

        // Caching and merging share field state with getSnapshot and the restart methods, so they
        // run under the same lock. Command and key are read after caching, so they hold this
        // event's values, or the kept ones if the event sent the unchanged signal.
        synchronized (this.keys) {
            this.cacheValues(serverEvent);
            FieldData opData = (FieldData) fields.get("command");
            FieldData keyData = (FieldData) fields.get("key");
            String op = opData.getValue();
            String key = keyData.getValue();

            if (op == null)
                throw new PushException(new PushUpdateException(PushUpdateException.REQUIRED_FIELD_NULL, "null command"));

            if (key == null)
                throw new PushException(new PushUpdateException(PushUpdateException.REQUIRED_FIELD_NULL, "null key"));

            UpdateEvent listenersEvent = this.mergeCachedValues(key, op, item);
            if (listenersEvent != null) {
                events = new UpdateEvent[] { listenersEvent };
            } else {
                events = noEvents;
            }
        }
        return events;
    }

    /**
     * Walks pushing fields and event values in step, so the event must list its values in the same
     * order as the pushing fields. The unchanged signal is compared by reference, not with equals.
     */
    protected void cacheValues(PushEvent serverEvent) {
        PushingFieldsIterator currValues = new PushingFieldsIterator();
        Iterator newValues = serverEvent.getIterator();

        while (currValues.hasNext()) {
            FieldData field = currValues.next();
            String newValue = (String) newValues.next();
            // fields carrying the unchanged signal keep their cached value
            if (newValue != serverEvent.getUnchangedSignal())
                field.update(newValue);
        }
    }

    /**
     * A DELETE for an unknown key yields no event. Any other command is stored as ADD and gets a
     * fresh sequence number. For a known key the event reports command UPDATE, and it is dropped
     * when no field value differs from the cached row.
     */
    protected UpdateEvent mergeCachedValues(String key, String op, Item item) {
        UpdateEvent listenersEvent;
        if (op.equals("DELETE")) {
            if (keys.containsKey(key)) {            
                this.keys.remove(key);
                this.removeKey(key);
                listenersEvent = new SnapshotEvent(item);
    
                ((SnapshotEvent) listenersEvent).add("key", key);
                ((SnapshotEvent) listenersEvent).add("command", "DELETE");
            } else {            
            	listenersEvent = null;
            }
        } else {            
            ((FieldData) fields.get("command")).update("ADD"); // better normalize to Add
            if (keys.containsKey(key)) {
            	this.keys.put(key, this.getNewProg());                
                listenersEvent = new ItemUpdateEvent(item);
                if (this.updateCachedValues(key, (ItemUpdateEvent) listenersEvent)) {
                    ((ItemUpdateEvent) listenersEvent).setChanged("key", key);
                    ((ItemUpdateEvent) listenersEvent).setChanged("command", "UPDATE");
                }
                else
                	listenersEvent = null;
            } else {
            	this.keys.put(key, this.getNewProg());
            	listenersEvent = new SnapshotEvent(item);
                this.addCachedValues(key, (SnapshotEvent) listenersEvent);
            }
        }
        return listenersEvent;
    }

    /**
     * Stores the current value of each pushing field as this key's row and copies it into the ADD
     * snapshot. The command field already holds ADD here, so rows later read by getSnapshot show
     * ADD.
     */
    private void addCachedValues(String key, SnapshotEvent listenersEvent) {
        PushingFieldsIterator currValues = new PushingFieldsIterator();

        while (currValues.hasNext()) {
            FieldDataWithKeys field = (FieldDataWithKeys) currValues.next();
            HashMap keyData = field.getKeysData();
            keyData.put(key, field.getValue());
            listenersEvent.add(field.getName(), field.getValue());
        }
    }

    /**
     * A field counts as changed when exactly one side is null or the strings differ, so null to
     * null is unchanged while null to "5" is changed. Changed values are stored and marked
     * changed; the rest are still set as unchanged, so the event carries every pushing field.
     */
    private boolean updateCachedValues(String key, ItemUpdateEvent listenersEvent) {
        PushingFieldsIterator currValues = new PushingFieldsIterator();
        boolean somethingChanged = false;
        while (currValues.hasNext()) {
            FieldDataWithKeys field = (FieldDataWithKeys) currValues.next();
            HashMap keyData = field.getKeysData();
            String oldValue = (String) keyData.get(key);
            String newValue = field.getValue();

            boolean changed;

            if (oldValue == null || newValue == null) {
                changed = (oldValue != newValue); // at least one non-null
            } else {
                changed = ! oldValue.equals(newValue);
            }
            if (changed) {
                keyData.put(key, newValue);
                listenersEvent.setChanged(field.getName(), newValue);
                somethingChanged = true;
            } else {
                listenersEvent.setUnchanged(field.getName(), newValue);
            }
        }
        return somethingChanged;
    }

    /**
     * Clears the key from every field, not only the pushing ones.
     */
    private void removeKey(String key) {
        for (Iterator iterator = this.fields.values().iterator(); iterator.hasNext();) {
            FieldDataWithKeys field = (FieldDataWithKeys) iterator.next();
            HashMap keyData = field.getKeysData();
            keyData.remove(key);
        }
    }

    /**
     * Builds one snapshot per known key, in the HashMap's iteration order, from the per-field
     * rows; a field with no stored value for a key gives null.
     */
    UpdateEvent[] getSnapshot(Item item) {

        synchronized (this.keys) {
            SnapshotEvent events[] = new SnapshotEvent[this.keys.size()];
            Iterator iter = this.keys.keySet().iterator();
            int i = 0;
            while (iter.hasNext()) {
                SnapshotEvent listenersEvent;
                String key = (String) iter.next();
                listenersEvent = new SnapshotEvent(item);
                PushingFieldsIterator currValues = new PushingFieldsIterator();

                while (currValues.hasNext()) {
                    FieldDataWithKeys field = (FieldDataWithKeys) currValues.next();
                    HashMap keyData = field.getKeysData();
                    String value = (String) keyData.get(key);
                    listenersEvent.add(field.getName(), value);
                }
                events[i] = listenersEvent;
                i++;
            }
            return events;
        }
    }


    /**
     * Any key added or updated after this gets a number above the watermark. For example, with
     * keys A at 3 and B at 5, the watermark is 6; if the new snapshot sends A, it moves to 7, and
     * at endOfSnapshot only B, still at 5, is deleted.
     */
    void onRestart(Item item) throws PushException {
        synchronized (this.keys) {
            this.deferredDeletes = new ArrayList();
            this.deferredDeletes.addAll(keys.keySet());
            this.deferredDeletesProg = this.getNewProg();
            if (eventsLogger.isLoggable(Level.FINER))
        	    eventsLogger.finer("About to receive a new snapshot for filtered COMMAND item " + item.toFullString());
        	if (eventsLogger.isLoggable(Level.FINER))
        	    eventsLogger.finer("Setting deferred deletion of old keys for " + item.toFullString());
        }
    }

    /**
     * Keys removed since the restart have no sequence number and are skipped. DELETE events for
     * stale keys come before the superclass's end-of-snapshot events. The deferred state is
     * cleared, so a later end of snapshot without a restart deletes nothing.
     */
    UpdateEvent[] endOfSnapshot(Item item) throws PushException {
        ArrayList events = new ArrayList();
        synchronized (this.keys) {
            if (this.deferredDeletes != null) {
            	if (eventsLogger.isLoggable(Level.FINER))
            	    eventsLogger.finer("Performing deferred deletion of old keys for " + item.toFullString());
            	
                for (Iterator iter = this.deferredDeletes.iterator(); iter.hasNext();) {
                	String key = (String) iter.next();
                	Long lastProg = (Long) this.keys.get(key);
                	if (lastProg != null && lastProg <= this.deferredDeletesProg) {
                    	this.keys.remove(key);
                        this.removeKey(key);
                        
                        SnapshotEvent event = new SnapshotEvent(item);
                        event.add("key", key);
                        event.add("command", "DELETE");
                        events.add(event);
                	}
                }
            	this.deferredDeletes = null;
            	this.deferredDeletesProg = null;
            }
        }
        
        UpdateEvent[] base = super.endOfSnapshot(item);
        for (int i = 0; i < base.length; i++)
            events.add(base[i]);
        return (UpdateEvent[]) events.toArray(new UpdateEvent[events.size()]);
    }

    protected static class FieldDataWithKeys extends FieldData {
        private HashMap keysData = new HashMap();

        public FieldDataWithKeys(String fieldName) {
            super(fieldName);
        }
        public HashMap getKeysData() {
            return this.keysData;
        }
    }
}
