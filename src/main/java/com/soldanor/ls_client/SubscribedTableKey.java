/*
 * Wraps an int key, boxed once at construction; only package code can create one, while any code
 * can read it.
 */
package com.soldanor.ls_client;

/**
 * Identifies a subscribed table within its session.
 */
public class SubscribedTableKey {

  private final Integer keyValue;

  SubscribedTableKey(int keyValue) {
    this.keyValue = Integer.valueOf(keyValue);
  }

  public Integer getKeyValue() {
    return keyValue;
  }

}
