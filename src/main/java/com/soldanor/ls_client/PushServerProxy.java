/*
 * Drives one session over HTTP: connectForSession and resyncSession open the session stream
 * through open, readHeader reads its first line and, when it is the ok command, the headers that
 * set the session id, control address, keepalive and request limit, and waitUpdate then reads data
 * lines from the same reader. Subscriptions, deletions, constraints and messages go to the control
 * address through prepare, alone or through the BatchManager. State shared between the reading
 * thread and callers sits under the object's lock, and dispose sets a flag that check turns into
 * PhaseException, closing the stream so a blocked read ends.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Performs the requests of a session and parses the Server's answers.<BR>
 * The protocol, as both sides use it:<BR>
 * Every request is a POST whose body holds one request per line, its parameters url-encoded as
 * in a query string; only control requests come several in a batch.
 * <PRE>
 * create_session.txt  LS_adapter_set [LS_user LS_password LS_requested_max_bandwidth]
 * bind_session.txt    LS_session
 *                     both with LS_content_length [LS_keepalive_millis]
 *                     [LS_polling=true LS_polling_millis LS_idle_millis]
 * control.txt         LS_session LS_op=add|delete|constrain
 *   add:              LS_table LS_id (items) LS_schema (fields) LS_mode [LS_snapshot (true or
 *                     a DISTINCT length) LS_data_adapter LS_selector LS_start LS_end
 *                     LS_requested_buffer_size LS_requested_max_frequency (number or unfiltered)]
 *   delete:           LS_table
 *   constrain:        LS_requested_max_bandwidth (number or unlimited)
 * send_message.txt    LS_session LS_message
 * </PRE>
 * LS_table holds one table code, or several space-separated ones: a delete of several tables,
 * or an items subscription, which makes one table per item of LS_id, in order.<BR>
 * Answers are lines ending in CRLF. A control or message request gets one line per request
 * line, in order: OK, or ERROR CODE MESSAGE (refused), or SYNC ERROR (unknown session).
 * A session request gets ERROR, SYNC ERROR or END CAUSE alone, or OK followed by header lines
 * up to an empty line:
 * <PRE>
 * SessionId:ID  KeepaliveMillis:MS  RequestLimit:MAX_BYTES_OF_A_CONTROL_BODY
 * MaxBandwidth:KBPS_OR_unlimited  [ControlAddress:HOST[:PORT]]
 * </PRE>
 * and then by the data lines, as they come:
 * <PRE>
 * TABLE,ITEM|V1|...|Vn  an update; ITEM counts from 1; each value is empty when unchanged
 *                       since the item's previous update, # for null, $ for an empty string,
 *                       else the url-encoded value
 * TABLE,ITEM,EOS        end of the item's snapshot
 * TABLE,ITEM,OVn        n updates of the item were lost (unfiltered tables only)
 * PROBE                 keepalive, when nothing else was sent for KeepaliveMillis
 * LOOP                  the stream is over (content length reached, or end of a poll);
 *                       the client binds again, after LS_polling_millis when polling
 * END CAUSE             the Server closed the session
 * </PRE>
 */
class PushServerProxy {

  /**
   * Logs session binds and the granted bandwidth, at the fine level only.
   */
  private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");

  private final ConnectionInfo info;

  private final BatchManager batchManager = new BatchManager();

  private String sessionId;

  /**
   * Starts as the configured control URL or, lacking one, the push URL; a ControlAddress header
   * can replace it only when no control URL was configured.
   */
  private String controlUrl;

  /**
   * Starts from the configured value and is replaced whenever a bind answer carries
   * KeepaliveMillis.
   */
  private long keepaliveMillis;

  /**
   * The raw stream of the current session request, kept so a new bind or dispose can close it.
   */
  private InputStream streamIn;

  /**
   * Reader of the data lines, set only after a header was read in full, and used by waitUpdate.
   */
  private BufferedReader stream;

  private boolean disposed = false;

  /**
   * Characters of all lines read, plus two per line for the CRLF.
   */
  private long totalBytes = 0;

  /**
   * Last table code given out; codes start at 1 and only grow.
   */
  private int lastTableCode = 0;

  PushServerProxy(ConnectionInfo info) {
    this.info = info;
    this.controlUrl = info.pushServerControlUrl != null ? info.pushServerControlUrl : info.pushServerUrl;
    this.keepaliveMillis = info.keepaliveMillis;
  }

  /**
   * The adapter set is always sent; user, password and bandwidth only when non-null.
   */
  InputStream connectForSession() throws PhaseException, PushConnException {
    HashMap params = connectionParams();
    params.put(Constants.PushServerQuery.adapterSetKey, info.getAdapterSet());
    put(params, Constants.PushServerQuery.userIdKey, info.user);
    put(params, Constants.PushServerQuery.passwordKey, info.password);
    put(params, Constants.PushServerQuery.maxBandwidthKey, info.constraints.maxBandwidth);
    return open(Constants.pushServerCmd, params);
  }

  /**
   * A refusal of a new session is the user's error and comes back as PushUserException.
   */
  void startSession(InputStream stream) throws PhaseException, PushConnException, PushServerException, PushUserException {
    checkAnswer(readHeader(stream));
  }

  void resyncSession() throws PhaseException, PushConnException, PushServerException, PushEndException {
    HashMap params = connectionParams();
    params.put(Constants.PushServerQuery.sessionIdKey, sessionId);
    String line = readHeader(open(Constants.pushServerBindCmd, params));
    // The END check comes first because checkNonUserAnswer would treat an END line as unexpected
    // and raise code 4 instead of passing the cause on.
    if (line.startsWith(Constants.PushServerPage.endCommand)) {
      throw new PushEndException(getCause(line));
    }
    // A refused bind becomes PushServerException 6 carrying the refusal, not a PushUserException.
    checkNonUserAnswer(line);
  }

  /**
   * Waits for the next update on the stream, skipping keepalives.
   */
  ServerUpdateEvent waitUpdate(ServerManager.ActivityController activityController) throws PhaseException, PushConnException, PushServerException, PushEndException, PushLengthException {
    while (true) {
      String line = readLine(stream);
      // Every line, keepalives included, counts as activity, reported before the line is examined.
      activityController.onActivity();
      if (line.equals(Constants.PushServerPage.loopCommand)) {
        throw new PushLengthException(info.isPolling ? info.pollingMillis : 0);
      } else if (line.startsWith(Constants.PushServerPage.endCommand)) {
        throw new PushEndException(getCause(line));
      } else if (!line.equals(Constants.PushServerPage.probeCommand)) {
        return parseUpdate(line);
      }
    }
  }

  void requestSubscr(TableManager table, SubscribedTableKey subscrKey, BatchMonitor batch) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    HashMap params = tableParams(table);
    params.put(Constants.PushServerQuery.tableCode, subscrKey.getKeyValue());
    checkAnswer(control(params, batch));
  }

  void requestItemsSubscr(VirtualTableManager table, SubscribedTableKey[] subscrKeys, BatchMonitor batch) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    // Every item's table shares the settings of the first item manager, and LS_table lists all the
    // codes, e.g. keys 5, 6 and 7 give "5 6 7", matched to the items in order.
    HashMap params = tableParams(table.getItemManager(0));
    params.put(Constants.PushServerQuery.tableCode, codes(subscrKeys));
    checkAnswer(control(params, batch));
  }

  void delSubscrs(SubscribedTableKey[] subscrKeys, BatchMonitor batch) throws PhaseException, PushConnException, PushServerException, SubscrException {
    HashMap params = new HashMap();
    params.put(Constants.PushServerQuery.opKey, Constants.PushServerQuery.opDelete);
    params.put(Constants.PushServerQuery.tableCode, codes(subscrKeys));
    // A refused delete is the Server's error, code 6.
    checkNonUserAnswer(control(params, batch));
  }

  void requestNewConstraints(ConnectionConstraints constraints) throws PhaseException, PushConnException, PushServerException {
    HashMap params = new HashMap();
    params.put(Constants.PushServerQuery.opKey, Constants.PushServerQuery.opConstrain);
    // A null maxBandwidth is sent as unlimited; constraint requests never go through a batch.
    params.put(Constants.PushServerQuery.maxBandwidthKey, constraints.maxBandwidth != null ? (Object) constraints.maxBandwidth : "unlimited");
    checkNonUserAnswer(post(Constants.pushServerControlCmd, params));
  }

  void sendMessage(String message) throws PhaseException, PushConnException, PushServerException, PushUserException {
    HashMap params = new HashMap();
    params.put(Constants.PushServerQuery.messageKey, message);
    checkAnswer(post(Constants.pushServerSendMessageCmd, params));
  }

  /**
   * Synchronized with prepare and readHeader, so the batch gets the control URL current at this
   * moment.
   */
  synchronized void startBatch() throws PhaseException {
    check();
    batchManager.startBatch(controlUrl + Constants.pushServerControlCmd);
  }

  void closeBatch() {
    batchManager.closeBatch();
  }

  /**
   * Ends the session on this side: later operations throw PhaseException, and a pending batch
   * is aborted.
   * @param closeStream If true, the session stream is also closed, which ends its reading.
   */
  void dispose(boolean closeStream) {
    InputStream in;
    // The flag and the stream are taken together under the lock, as open sets them, so either open
    // sees the flag or its new stream is closed here.
    synchronized (this) {
      disposed = true;
      in = streamIn;
    }
    batchManager.abortBatch();
    // Closing the stream that HttpProvider returned closes its socket, so a thread blocked in
    // readLine gets an IOException, which check turns into PhaseException.
    if (closeStream && in != null) {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  synchronized SubscribedTableKey getTableCode() {
    // Pre-increment, so the first key is 1: after three calls lastTableCode is 3.
    return new SubscribedTableKey(++lastTableCode);
  }

  synchronized boolean isTableCodeConsumed(Integer tableCode) {
    // True only for codes already given out: with lastTableCode 3, code 2 is consumed while 0 and
    // 4 are not.
    return tableCode.intValue() > 0 && tableCode.intValue() <= lastTableCode;
  }

  synchronized long getTotalBytes() {
    return totalBytes;
  }

  synchronized long getKeepaliveMillis() {
    return keepaliveMillis;
  }

  String getSessionId() {
    return sessionId;
  }

  /**
   * No asynchronous stream is offered: sessions are read by a blocking loop.
   */
  MyAsyncConnection.AsyncStream getAsyncStream() {
    return null;
  }

  /**
   * Parses a data line other than PROBE, LOOP and END.
   */
  static ServerUpdateEvent parseUpdate(String line) throws PushServerException {
    // The codes are the part before the first bar, or the whole line when there is none.
    int bar = line.indexOf('|');
    String[] codes = (bar < 0 ? line : line.substring(0, bar)).split(",");
    try {
      // Parsed only to validate; the event keeps both codes as strings.
      Integer.parseInt(codes[0]);
      Integer.parseInt(codes[1]);
      if (bar >= 0 && codes.length == 2) {
        ServerUpdateEvent event = new ServerUpdateEvent(codes[0], codes[1]);
        // The -1 limit keeps trailing empty values: 2,3|a||#|$|x%20y gives a, unchanged, null, an
        // empty string and x y, and a line ending in a bar keeps its last unchanged value.
        String[] values = line.substring(bar+1).split("\\|", -1);
        for (int i=0; i<values.length; i++) {
          event.addValue(values[i].length() == 0 ? ServerUpdateEvent.UNCHANGED : values[i].equals("#") ? null
            : values[i].equals("$") ? "" : URLDecoder.decode(values[i], "UTF-8"));
        }
        return event;
      } else if (bar < 0 && codes.length == 3 && codes[2].equals(Constants.PushServerPage.eosMarker)) {
        return new ServerUpdateEvent(codes[0], codes[1], true);
      } else if (bar < 0 && codes.length == 3 && codes[2].startsWith(Constants.PushServerPage.overflowMarker)
        && Integer.parseInt(codes[2].substring(2)) > 0) {
        return new ServerUpdateEvent(codes[0], codes[1], Integer.parseInt(codes[2].substring(2)));
      }
    } catch (Exception e) {
      // a bad number or escape, or too few codes
    }
    throw new PushServerException(4);
  }

  /**
   * Throws what an answer line other than OK stands for: PushUserException for ERROR,
   * PushServerException for SYNC ERROR and anything unexpected.
   */
  static void checkAnswer(String line) throws PushServerException, PushUserException {
    // A null line, from an answer with no line at all, falls past every branch to code 4.
    if (Constants.PushServerPage.okCommand.equals(line)) {
      return;
    } else if (line != null && line.startsWith(Constants.PushServerPage.syncErrorCommand)) {
      throw new PushServerException(5);
    } else if (line != null && line.startsWith(Constants.PushServerPage.errorCommand+" ")) {
      // At most three parts, so the message keeps its spaces: ERROR 17 bad value gives code 17 and
      // message bad value; a non-numeric code falls through to code 4.
      String[] parts = line.split(" ", 3);
      try {
        throw new PushUserException(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
      } catch (NumberFormatException e) {
      }
    }
    throw new PushServerException(4);
  }

  /**
   * As checkAnswer, for requests where a refusal is the Server's error (code 6).
   */
  private static void checkNonUserAnswer(String line) throws PushServerException {
    try {
      checkAnswer(line);
    } catch (PushUserException e) {
      throw new PushServerException(6, e);
    }
  }

  private static int getCause(String line) {
    try {
      // The cause follows the end command, e.g. END 31 gives 31; a missing or non-numeric cause
      // gives 0.
      return Integer.parseInt(line.substring(Constants.PushServerPage.endCommand.length()).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private HashMap connectionParams() {
    HashMap params = new HashMap();
    // Content length is always sent, keepalive only when positive, and the three polling
    // parameters only when polling.
    params.put(Constants.PushServerQuery.contentLengthKey, Integer.valueOf(info.contentLength));
    if (info.keepaliveMillis > 0) {
      params.put(Constants.PushServerQuery.keepaliveMillisKey, Long.valueOf(info.keepaliveMillis));
    }
    if (info.isPolling) {
      params.put(Constants.PushServerQuery.pollingKey, "true");
      params.put(Constants.PushServerQuery.pollingMillisKey, Long.valueOf(info.pollingMillis));
      params.put(Constants.PushServerQuery.pollingIdleKey, Long.valueOf(info.pollingIdleMillis));
    }
    return params;
  }

  private static HashMap tableParams(TableManager table) {
    HashMap params = new HashMap();
    params.put(Constants.PushServerQuery.opKey, Constants.PushServerQuery.opAdd);
    params.put(Constants.PushServerQuery.groupName, table.getGroup());
    params.put(Constants.PushServerQuery.schemaKey, table.getSchema());
    params.put(Constants.PushServerQuery.pushMode, table.getMode());
    if (table.isSnapshot()) {
      // A DISTINCT snapshot length, when set, replaces the plain snapshot flag as the value.
      params.put(Constants.PushServerQuery.snapshotKey, table.getDistinctSnapshotLength() != null
        ? (Object) table.getDistinctSnapshotLength() : Constants.PushServerQuery.snapshotOn);
    }
    put(params, Constants.PushServerQuery.dataAdapterKey, table.getDataAdapter());
    put(params, Constants.PushServerQuery.selectorKey, table.getSelector());
    put(params, Constants.PushServerQuery.tableStartKey, table.getStart());
    put(params, Constants.PushServerQuery.tableEndKey, table.getEnd());
    put(params, Constants.PushServerQuery.tableBufferSizeKey, table.getMaxBufferSize());
    // Unfiltered dispatching takes the place of any requested maximum frequency.
    put(params, Constants.PushServerQuery.tableFrequencyKey, table.isUnfiltered()
      ? (Object) Constants.PushServerQuery.unfilteredDispatching : table.getMaxFrequency());
    return params;
  }

  /**
   * Skips nulls, so unset settings are left out of the request.
   */
  private static void put(HashMap params, String key, Object value) {
    if (value != null) {
      params.put(key, value);
    }
  }

  private static String codes(SubscribedTableKey[] subscrKeys) {
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<subscrKeys.length; i++) {
      buf.append(i > 0 ? " " : "").append(subscrKeys[i].getKeyValue());
    }
    return buf.toString();
  }

  /**
   * Opens a session stream, replacing the previous one.
   */
  private InputStream open(String path, HashMap params) throws PhaseException, PushConnException {
    // Refuses to connect after dispose.
    check();
    InputStream in;
    try {
      in = new HttpProvider(info.pushServerUrl + path).doPost(params, true);
    } catch (IOException e) {
      // Checked again so that an I/O failure caused by dispose surfaces as PhaseException.
      check();
      throw new PushConnException(e);
    }
    InputStream old;
    boolean gone;
    // The new stream replaces the old one in the same lock as the flag read, pairing with dispose.
    synchronized (this) {
      old = streamIn;
      streamIn = in;
      gone = disposed;
    }
    try {
      // The stream of the previous session request is closed once the new one is current.
      if (old != null) {
        old.close();
      }
      // A dispose that came meanwhile did not see the new stream.
      if (gone) {
        in.close();
      }
    } catch (IOException e) {
    }
    // Throws PhaseException after the late close above, rather than handing out a closed stream.
    check();
    return in;
  }

  /**
   * Reads the answer to a session request.
   * @return the first line of the answer; if OK, the header was read too.
   */
  private String readHeader(InputStream in) throws PhaseException, PushConnException, PushServerException {
    BufferedReader reader;
    try {
      // The reader wraps the whole stream and is kept as stream afterwards, since it may already
      // hold buffered data lines past the header.
      reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    } catch (IOException e) {
      throw new PushConnException(e);
    }
    String line = readLine(reader);
    // An answer other than the ok command is returned with only its first line read, for the
    // caller to check.
    if (!line.equals(Constants.PushServerPage.okCommand)) {
      return line;
    }
    try {
      while ((line = readLine(reader)).length() > 0) {
        // The value is the text after the first colon, trimmed; a line without a colon yields the
        // whole line.
        String value = line.substring(line.indexOf(':')+1).trim();
        synchronized (this) {
          if (line.startsWith(Constants.PushServerPage.sessionId)) {
            sessionId = value;
          } else if (line.startsWith(Constants.PushServerPage.controlAddress) && info.pushServerControlUrl == null) {
            // Keeps the push URL's scheme up to :// and appends the Server's host and optional
            // port, dropping the push URL's own host and path.
            controlUrl = info.pushServerUrl.substring(0, info.pushServerUrl.indexOf("://")+3) + value;
          } else if (line.startsWith(Constants.PushServerPage.keepaliveMillis)) {
            keepaliveMillis = Long.parseLong(value);
          } else if (line.startsWith(Constants.PushServerPage.requestLimit)) {
            batchManager.setLimit(Integer.parseInt(value));
          } else if (line.startsWith(Constants.PushServerPage.maxBandwidth)) {
            sessionLogger.fine("Bandwidth granted: "+value);
          }
        }
      }
    } catch (NumberFormatException e) {
      // A non-numeric KeepaliveMillis or RequestLimit makes the answer unexpected, code 4.
      throw new PushServerException(4);
    }
    synchronized (this) {
      stream = reader;
    }
    sessionLogger.fine("Session "+sessionId+" bound");
    return Constants.PushServerPage.okCommand;
  }

  private String readLine(BufferedReader reader) throws PhaseException, PushConnException {
    String line;
    try {
      line = reader.readLine();
    } catch (IOException e) {
      // Checked first, so a read broken by dispose closing the stream reports PhaseException
      // instead of PushConnException.
      check();
      throw new PushConnException(e);
    }
    check();
    // Null means the Server closed the stream.
    if (line == null) {
      throw new PushConnException(new EOFException("Stream closed by the Server"));
    }
    synchronized (this) {
      // Adds two for the CRLF that readLine strips, e.g. a five-character line counts 7.
      totalBytes += line.length() + 2;
    }
    return line;
  }

  /**
   * Sends a control request, batched if a batch is given, and returns its answer line.
   */
  private String control(HashMap params, BatchMonitor batch) throws PhaseException, PushConnException, SubscrException {
    // Without a batch the request goes out alone through post.
    if (batch == null) {
      return post(Constants.pushServerControlCmd, params);
    }
    String url = prepare(Constants.pushServerControlCmd, params);
    try {
      // The BatchManager hands back this request's answer reader, and readAnswer takes its one
      // line.
      return readAnswer(batchManager.getAnswer(url, params, batch));
    } catch (IOException e) {
      throw new PushConnException(e);
    }
  }

  private String post(String path, HashMap params) throws PhaseException, PushConnException {
    String url = prepare(path, params);
    try {
      return readAnswer(batchManager.getNotBatchedAnswer(url, params));
    } catch (IOException e) {
      throw new PushConnException(e);
    }
  }

  private synchronized String prepare(String path, HashMap params) throws PhaseException {
    // Synchronized so the session id and control URL come from the same bind as readHeader wrote
    // them, with check made under the same lock.
    check();
    params.put(Constants.PushServerQuery.sessionIdKey, sessionId);
    return controlUrl + path;
  }

  private static String readAnswer(BufferedReader answer) throws IOException {
    try {
      // Only the first line is read, since a control answer has one line per request line.
      return answer.readLine();
    } finally {
      // For a batch, this hands the answer stream on to the next request.
      answer.close();
    }
  }

  private synchronized void check() throws PhaseException {
    if (disposed) {
      throw new PhaseException();
    }
  }

}
