/*
 * Describes an item and the settings of its subscription as an immutable value. The constructor
 * checks the mode against a fixed list and stores the list's own string, so other classes can test
 * the mode with ==. compareModes orders items by every setting but the name, giving 0 when they
 * can share one request; equals adds the name to that test. hashCode uses only the name and the
 * mode, which equal items always share.
 */
package com.soldanor.ls_proxy;

import java.util.Arrays;

/**
 * An item to subscribe: its name and the settings of its subscription. Items with equal names
 * and settings are equal, so all the listeners asking for them share one subscription. The mode
 * is kept as the literal "MERGE", "DISTINCT", "RAW" or "COMMAND", to be compared with ==.
 */
public final class Item {

  private static final String[] MODES = {"MERGE", "DISTINCT", "RAW", "COMMAND"};

  private final String name;
  private final String mode;
  private final String selector;
  private final String dataAdapter;
  private final Integer bufferSize;
  private final Double maxFrequency;
  private final int distinctSnapshotLength;
  private final boolean unfiltered;

  /**
   * An item with the Server's default settings.
   *
   * @param name the name of the item.
   * @param mode "MERGE", "DISTINCT", "RAW" or "COMMAND".
   */
  public Item(String name, String mode) {
    this(name, mode, null, null, null, null, 0, false);
  }

  /**
   * @param name the name of the item.
   * @param mode "MERGE", "DISTINCT", "RAW" or "COMMAND".
   * @param selector the selector of its updates, or null.
   * @param dataAdapter its Data Adapter, or null for the default one.
   * @param bufferSize the requested buffer size, or null for the Server's.
   * @param maxFrequency the requested maximum of updates per second, or null for the Server's.
   * @param distinctSnapshotLength in DISTINCT mode, the events of the snapshot; 0: no snapshot.
   * @param unfiltered whether every update is to be sent; buffer size and frequency are then
   *        not requested, and a COMMAND item gets no snapshot.
   * @throws IllegalArgumentException for another mode.
   */
  public Item(String name, String mode, String selector, String dataAdapter, Integer bufferSize,
              Double maxFrequency, int distinctSnapshotLength, boolean unfiltered) {
    // indexOf compares with equals, so any string equal to a mode is accepted; for example, new
    // String("RAW") gives index 2, and null gives -1.
    int known = Arrays.asList(MODES).indexOf(mode);
    if (known < 0) {
      throw new IllegalArgumentException("Unknown mode " + mode);
    }
    this.name = name;
    // Storing the literal from the list, rather than the argument, is what lets == comparisons on
    // the mode hold, since string literals are interned.
    this.mode = MODES[known];
    this.selector = selector;
    this.dataAdapter = dataAdapter;
    this.bufferSize = bufferSize;
    this.maxFrequency = maxFrequency;
    this.distinctSnapshotLength = distinctSnapshotLength;
    this.unfiltered = unfiltered;
  }

  public String getName() {
    return name;
  }

  public String getMode() {
    return mode;
  }

  public String getSelector() {
    return selector;
  }

  public String getDataAdapter() {
    return dataAdapter;
  }

  public Integer getBufferSize() {
    return bufferSize;
  }

  public Double getMaxFrequency() {
    return maxFrequency;
  }

  public int getDistinctSnapshotLength() {
    return distinctSnapshotLength;
  }

  public boolean isUnfiltered() {
    return unfiltered;
  }

  /**
   * Orders items by their subscription settings, all but the name, the mode first; 0 means they
   * can be subscribed in one request.
   */
  static int compareModes(Item i1, Item i2) {
    Comparable[] s1 = i1.settings();
    Comparable[] s2 = i2.settings();
    for (int i = 0; i < s1.length; i++) {
      // null comes first
      int diff = s1[i] == s2[i] ? 0 : s1[i] == null ? -1 : s2[i] == null ? 1 : s1[i].compareTo(s2[i]);
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  private Comparable[] settings() {
    // The order decides precedence, with the mode compared first; the int and the boolean are
    // boxed so every entry is Comparable and entries at the same position share a type.
    return new Comparable[] {mode, selector, dataAdapter, bufferSize, maxFrequency,
        Integer.valueOf(distinctSnapshotLength), Boolean.valueOf(unfiltered)};
  }

  public boolean equals(Object other) {
    // Consistent with hashCode, because equal items share the name and mode it hashes.
    return other instanceof Item && name.equals(((Item) other).name) && compareModes(this, (Item) other) == 0;
  }

  public int hashCode() {
    // Settings other than the mode are left out of the hash, so items differing only there share a
    // hash code but stay unequal.
    return name.hashCode() * 31 + mode.hashCode();
  }

  public String toString() {
    return name;
  }

  /**
   * The name with all the settings, for logging.
   */
  public String toFullString() {
    // Lists the settings in compare order, for example "X [MERGE, null, null, null, null, 0,
    // false]".
    return name + " " + Arrays.asList(settings());
  }
}
