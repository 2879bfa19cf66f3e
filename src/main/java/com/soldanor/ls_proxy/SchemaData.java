/*
 * Tracks the fields of one item in three sets. The wanted set comes from the listeners in each
 * FieldData, the requested set is frozen by prepare, and the pushing set is adopted by confirm, in
 * the order of the values in each Server update. update walks the pushing fields alongside the
 * event's values, caches the new values and builds one ItemUpdateEvent, while getSnapshot replays
 * the cache for MERGE items. The hooks canExtract, canRestart, createNewFieldData, onRestart and
 * endOfSnapshot let a subclass change this behavior for COMMAND items.
 */
package com.soldanor.ls_proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

/**
 * The fields of an item: the wanted ones (some listener asked for them), the ones of its last
 * subscription request, the pushing ones (of the subscription in place, in the order of the
 * values of its updates) and their last values. Used as is for MERGE, DISTINCT, RAW and
 * unfiltered COMMAND items; SchemaCommandMatchData keeps the rows of filtered COMMAND items.
 */
class SchemaData {

  /**
   * One shared empty result, returned wherever no event is produced.
   */
  static final UpdateEvent[] noEvents = new UpdateEvent[0];

  /**
   * Field name -> FieldData.
   */
  protected HashMap fields = new HashMap();

  /**
   * The wanted fields when the last subscription was requested, sorted; none when no
   * subscription is requested.
   */
  private String[] requested = new String[0];

  /**
   * Set only by confirm and clear; PushingFieldsIterator reads it to pair field names with update
   * values by position.
   */
  private String[] pushing = new String[0];

  /**
   * Whether fields no longer wanted are dropped from the subscription in place, by subscribing
   * the item anew.
   */
  boolean canExtract() {
    return true;
  }

  /**
   * Whether the schema takes a new subscription of an item whose events already flow,
   * reconciling its state with the new snapshot (told through onRestart).
   */
  boolean canRestart() {
    return false;
  }

  protected FieldData createNewFieldData(String fieldName) {
    return new FieldData(fieldName);
  }

  void addListenerToFields(UpdateListener listener, String[] schema) throws RequestException {
    for (int i = 0; i < schema.length; i++) {
      FieldData field = (FieldData) fields.get(schema[i]);
      if (field == null) {
        // Created through the hook so a subclass can keep its own kind of field data.
        field = createNewFieldData(schema[i]);
        fields.put(schema[i], field);
      }
      // Adds one entry per request, so a field asked for twice needs two removals.
      field.addListener(listener);
    }
  }

  /**
   * Nothing is removed if some field is not wanted by the listener (FIELD_NOT_FOUND).
   */
  void removeListenerFromFields(UpdateListener listener, String[] schema) throws RequestException {
    // The first pass only checks, so an unknown field leaves every listener in place; for example,
    // removing {a,x} when x is not wanted throws for x and a keeps the listener.
    for (int i = 0; i < schema.length; i++) {
      FieldData field = (FieldData) fields.get(schema[i]);
      if (field == null || !field.hasListener(listener)) {
        throw new RequestException(RequestException.FIELD_NOT_FOUND, schema[i]);
      }
    }
    for (int i = 0; i < schema.length; i++) {
      ((FieldData) fields.get(schema[i])).removeListener(listener);
    }
  }

  private String[] getWantedFields() {
    ArrayList names = new ArrayList();
    for (Iterator i = fields.values().iterator(); i.hasNext();) {
      FieldData field = (FieldData) i.next();
      if (field.isUsed()) {
        names.add(field.getName());
      }
    }
    String[] sorted = (String[]) names.toArray(new String[names.size()]);
    // Sorted so the arrays can be compared with Arrays.equals and Arrays.compare whatever the
    // order of the map.
    Arrays.sort(sorted);
    return sorted;
  }

  /**
   * Whether some field is wanted.
   */
  boolean needsSubscr() {
    return getWantedFields().length > 0;
  }

  /**
   * The fields of the last subscription request.
   */
  String[] getUsedFields() {
    return requested;
  }

  /**
   * Orders schemas by the fields of their last subscription request; 0 if they are the same.
   */
  static int compare(SchemaData s1, SchemaData s2) {
    // Lexicographic on the sorted names, so {a} comes before {a,b}, which comes before {b}.
    return Arrays.compare(s1.requested, s2.requested);
  }

  /**
   * A subscription request for the wanted fields is being made.
   */
  void prepare() {
    requested = getWantedFields();
  }

  /**
   * The last request is confirmed: its fields are pushing.
   *
   * @return whether any field is pushing.
   */
  boolean confirm() {
    // The values of fields leaving the subscription get stale.
    for (PushingFieldsIterator i = new PushingFieldsIterator(); i.hasNext();) {
      FieldData field = i.next();
      // Set to null so that if the field is requested again, its first value counts as a change
      // instead of matching a stale cached value.
      if (!Arrays.asList(requested).contains(field.getName())) {
        field.update(null);
      }
    }
    // Shares the array with requested; neither array is changed in place, only replaced.
    pushing = requested;
    return pushing.length > 0;
  }

  /**
   * The subscription is gone; the values stay.
   */
  void clear() {
    requested = pushing = new String[0];
  }

  /**
   * Whether a subscription is requested and some of the fields are not in it.
   */
  boolean lacks(String[] names) {
    // False when nothing is requested, so any fields can join an item with no pending
    // subscription. For example, with requested {a,b}, {a} is not lacking and {c} is.
    return requested.length > 0 && !Arrays.asList(requested).containsAll(Arrays.asList(names));
  }

  /**
   * Whether the wanted fields are all pushing and, if exactly, are all of them.
   */
  boolean isPushing(boolean exactly) {
    String[] wanted = getWantedFields();
    // Both arrays are sorted, so equals tests set equality. For example, with pushing {a,b} and
    // wanted {a}, the exact test is false and the other is true.
    return exactly ? Arrays.equals(wanted, pushing) : Arrays.asList(pushing).containsAll(Arrays.asList(wanted));
  }

  /**
   * Caches the values of an update and turns it into the event for the listeners. The values
   * of a MERGE item are its state, so one equal to the cached value (as the snapshot of a new
   * subscription sends it) is no change, and an update with no change gives no event.
   */
  UpdateEvent[] update(Item item, PushEvent serverEvent) throws PushException {
    boolean merge = item.getMode() == "MERGE";
    boolean changed = false;
    ItemUpdateEvent event = new ItemUpdateEvent(item);
    // The iterator holds the pushing array it finds when made, so the values pair with the fields
    // the subscription actually sends.
    PushingFieldsIterator currValues = new PushingFieldsIterator();
    Iterator newValues = serverEvent.getIterator();
    while (currValues.hasNext()) {
      FieldData field = currValues.next();
      String newValue = (String) newValues.next();
      // The UNCHANGED signal is recognized by reference; for MERGE an equal value also counts as
      // unchanged, so a cached "5" and a new "5" give an unchanged field.
      if (newValue == serverEvent.getUnchangedSignal() || merge && Objects.equals(newValue, field.getValue())) {
        event.setUnchanged(field.getName(), field.getValue());
      } else {
        field.update(newValue);
        event.setChanged(field.getName(), newValue);
        changed = true;
      }
    }
    // A non-MERGE item yields an event even when nothing changed, since each update is an event of
    // its own; a MERGE item yields none if every value matched.
    return changed || !merge ? new UpdateEvent[] {event} : noEvents;
  }

  /**
   * The snapshot for a listener joining late: the values of a MERGE item; the values of other
   * items are past events, not a state.
   */
  UpdateEvent[] getSnapshot(Item item) {
    // Compared by reference with the literal that Item keeps.
    if (item.getMode() != "MERGE") {
      return noEvents;
    }
    SnapshotEvent event = new SnapshotEvent(item);
    for (PushingFieldsIterator i = new PushingFieldsIterator(); i.hasNext();) {
      FieldData field = i.next();
      // A value is null for a field that has had no data yet or was dropped from an earlier
      // subscription.
      event.add(field.getName(), field.getValue());
    }
    return new UpdateEvent[] {event};
  }

  /**
   * A new subscription of the item has been confirmed while its events flow; called only if
   * canRestart, so the base schema has nothing to reconcile.
   */
  void onRestart(Item item) throws PushException {
  }

  /**
   * The end of the item's snapshot.
   *
   * @return the events it brings: none in the base schema.
   */
  UpdateEvent[] endOfSnapshot(Item item) throws PushException {
    return noEvents;
  }

  /**
   * Walks the pushing fields, in the order of the values of the updates.
   */
  class PushingFieldsIterator {

    /**
     * Captured at construction: a later confirm or clear replaces pushing but not this array.
     */
    private final String[] names = pushing;

    private int next = 0;

    boolean hasNext() {
      return next < names.length;
    }

    FieldData next() {
      return (FieldData) fields.get(names[next++]);
    }
  }
}
