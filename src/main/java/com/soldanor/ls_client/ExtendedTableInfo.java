/*
 * Holds one subscription's request: items, fields and mode are fixed and checked at construction,
 * while the optional settings stay null until a setter fills them, so PushServerProxy.tableParams
 * sends only what was set. The joined group and schema strings are computed once, from the arrays
 * as they were at that moment.
 */
package com.soldanor.ls_client;

/**
 * A table given by arrays of items and fields, with the optional subscription settings.
 * Unset settings are left to the Server.
 */
public class ExtendedTableInfo implements Cloneable {

  final String[] items;

  final String[] fields;

  /**
   * The items and the fields as sent to the Server: space-separated lists.
   */
  final String group;

  final String schema;

  final String mode;

  final boolean snapshot;

  String dataAdapter;

  String selector;

  boolean unfiltered;

  Integer bufferSize;

  Double maxFrequency;

  Integer distinctSnapshotLength;

  /**
   * Item range within the group; not requested by any caller, so always null.
   */
  Integer start;

  Integer end;

  /**
   * @throws SubscrException if the mode is not MERGE, DISTINCT, RAW or COMMAND.
   */
  public ExtendedTableInfo(String[] items, String mode, String[] fields, boolean snapshot) throws SubscrException {
    // The mode is checked before any field is set, so an unknown or null mode throws without
    // building a table; the comparison is case-sensitive, so lower-case merge is refused.
    if (!"MERGE".equals(mode) && !"DISTINCT".equals(mode) && !"RAW".equals(mode) && !"COMMAND".equals(mode)) {
      throw new SubscrException("Unknown mode "+mode);
    }
    // The arrays are kept as given, not copied, so later changes to them show in items and fields
    // but not in group and schema.
    this.items = items;
    this.fields = fields;
    this.group = join(items);
    this.schema = join(fields);
    this.mode = mode;
    this.snapshot = snapshot;
  }

  public void setSelector(String selector) {
    this.selector = selector;
  }

  public void setDataAdapter(String dataAdapter) {
    this.dataAdapter = dataAdapter;
  }

  /**
   * Asks the Server to send every update, losing none unless its buffers overflow, which it
   * then notifies.
   */
  public void requestUnfilteredDispatching() {
    this.unfiltered = true;
  }

  /**
   * Boxed so that null can mean unset; the same holds for the other requested values.
   */
  public void setRequestedBufferSize(int bufferSize) {
    this.bufferSize = Integer.valueOf(bufferSize);
  }

  public void setRequestedMaxFrequency(double maxFrequency) {
    this.maxFrequency = Double.valueOf(maxFrequency);
  }

  public void setRequestedDistinctSnapshotLength(int length) {
    this.distinctSnapshotLength = Integer.valueOf(length);
  }

  /**
   * True if the Server sends every update of the table (RAW mode or unfiltered dispatching);
   * only such tables can get notices of lost updates.
   */
  boolean hasUnfilteredData() {
    return unfiltered || "RAW".equals(mode);
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Joins with single spaces, e.g. {"a","b","c"} gives "a b c".
   */
  private static String join(String[] names) {
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<names.length; i++) {
      buf.append(i > 0 ? " " : "").append(names[i]);
    }
    return buf.toString();
  }

}
