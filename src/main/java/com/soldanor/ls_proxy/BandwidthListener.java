package com.soldanor.ls_proxy;

/**
 * Receives the samples of the bandwidth used by the push connection.
 */
public interface BandwidthListener {

  /**
   * A new sample, once per monitor period (ProxyInfo.bwMonitorTimeoutMillis).
   *
   * @param event the sample.
   */
  void bwUpdate(BandwidthEvent event);
}
