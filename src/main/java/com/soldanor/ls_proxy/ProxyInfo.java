/*
 * A plain settings holder. clone gives a shallow copy, which is enough because every field is a
 * primitive, so later changes to the caller's instance do not reach the copy.
 */
package com.soldanor.ls_proxy;

/**
 * Settings of an LSProxy, all public and mutable; LSProxy keeps a copy.
 */
public class ProxyInfo implements Cloneable {

  /**
   * How long a connection attempt may take before it fails with a timeout.
   */
  public long connectionTimeoutMillis = 20000;

  /**
   * The period of the bandwidth samples; 0 or less: no samples.
   */
  public long bwMonitorTimeoutMillis = 1000;

  /**
   * Whether a failed push connection is opened again; if not, the failure is reported.
   */
  public boolean onFailedConnectionRetry = false;

  /**
   * The pause between reconnection attempts after a failed one; 0 or less: one attempt only.
   */
  public long connectionRetryTimeoutMillis = 5000;

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Unreachable: the class implements Cloneable, so Object.clone does not throw here.
      return null;
    }
  }
}
