/*
 * Holds the settings of a simple table request: the item list, kept as group; the field list, kept
 * as schema; the mode; the snapshot flag; and an optional Data Adapter.
 */
package com.soldanor.ls_client;

/**
 * A table given by a space-separated list of items and of fields.
 */
public class SimpleTableInfo {

  final String group;

  final String mode;

  final String schema;

  final boolean snapshot;

  String dataAdapter;

  public SimpleTableInfo(String items, String mode, String fields, boolean snapshot) {
    this.group = items;
    this.mode = mode;
    this.schema = fields;
    this.snapshot = snapshot;
  }

  public void setDataAdapter(String dataAdapter) {
    this.dataAdapter = dataAdapter;
  }

}
