/*
 * The contract a session uses for each subscribed table: the getters supply its request
 * parameters, doUpdate receives each event and may reject it with a PushServerException, and
 * notifyUnsub ends it.
 */
package com.soldanor.ls_client;

/**
 * A subscribed table as seen by the session: the settings sent with its request, the dispatching
 * of its updates and the notification of its unsubscription.
 */
interface TableManager {

  void doUpdate(ServerUpdateEvent values) throws PushServerException;

  void notifyUnsub();

  String getGroup();

  String getMode();

  String getSchema();

  String getDataAdapter();

  String getSelector();

  boolean isSnapshot();

  Integer getDistinctSnapshotLength();

  Integer getStart();

  Integer getEnd();

  Integer getMaxBufferSize();

  Double getMaxFrequency();

  boolean isUnfiltered();

}
