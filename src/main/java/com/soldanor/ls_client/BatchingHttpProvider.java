/*
 * Gathers several control calls into one HTTP post and shares the single response among them in
 * order. addCall appends parameters through addLine and links one BufferedReaderMonitor per
 * accepted call. doPosts sends the request once and gives the response reader to the first
 * monitor. When a caller closes that reader, MyReader.close hands it to the next monitor instead
 * of closing the stream, so callers read their answers in turn and only the last close ends the
 * connection. abort, or a failed post, sets the error on every linked monitor.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Logger;

class BatchingHttpProvider extends HttpProvider {
  
  private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
  
  /**
   * Set by doPosts or abort; afterwards addCall throws, and a second doPosts returns without
   * posting.
   */
  private boolean consumed=false;
  
  private BufferedReaderMonitor firstReader;

  private BufferedReaderMonitor lastReader;

  private final int limit;
  
  public BatchingHttpProvider(String address, int limit) {
    super(address);
    this.limit=limit;
  }

  public synchronized BufferedReaderMonitor addCall(HashMap params) throws IOException, SubscrException { 
    if (consumed) {
      throw new SubscrException("Illegal use of a batch");
    }
    BufferedReaderMonitor newReader;
    // When addLine does not accept the parameters, null is returned and nothing is linked, so the
    // caller decides whether to post this batch or go unbatched.
    if (!addLine(params,limit)) {
      newReader=null;
    }
    else {
      newReader= new BufferedReaderMonitor();
      if (lastReader==null) {
        firstReader=newReader;
      }
      else {
        lastReader.setNext(newReader);
      }
      lastReader=newReader;
    }
    return newReader;
  }
  
  public synchronized boolean isEmpty() {
    return firstReader==null;
  }
  
  public void doPosts() {
    BufferedReaderMonitor myReaders;
    synchronized (this) {
      if (consumed) {
        return;
      }
      consumed = true;
      myReaders=firstReader;
    }
    // No call was ever added, so there is nothing to post.
    if (myReaders==null) { 
      return;
    }
    InputStream input;
    try {
      input = connectAndGetAnswer(false);
    }
    catch (IOException e) {
      streamLogger.severe("Error in batch operation: "+e.getMessage());
      abort(e);
      return;
    }
    myReaders.setReader(new MyReader(new InputStreamReader(input)));
  }

  public void abort(Throwable error) {
    BufferedReaderMonitor myReaders; 
    synchronized (this) {
      // Marking consumed here also stops later addCall calls from joining a batch that has already
      // failed.
      consumed = true;
      myReaders = firstReader;
    }
    if (myReaders != null) {
      myReaders.setError(error);
    }
  }
  
  public static class BufferedReaderMonitor {
    
    private MyReader answer;
    
    private BufferedReaderMonitor next;
    
    private Throwable error;
    
    private void setNext(BufferedReaderMonitor next) {
      this.next=next;
    }
    
    private synchronized void setReader(MyReader answer) {
      this.answer=answer;
      answer.setMaster(this);
      this.notify();
    }

    /**
     * The error is set on this monitor and then on each next one in turn, waking every caller
     * blocked in getReader.
     */
    private void setError(Throwable error) {
      synchronized (this) {
        this.error=error;
        notify();
      }
      if (next!=null) {
        next.setError(error);
      }
    }


    /**
     * Waits until a reader or an error arrives; an interrupt is ignored and the wait resumes.
     * IOException and SubscrException are rethrown as they are, and any other error is wrapped in
     * a SubscrException.
     */
    public synchronized BufferedReader getReader() throws IOException, SubscrException { 
      while (answer==null && error==null) {
        try {
          wait();
        }
        catch (InterruptedException e) { }
      }
      if (error!=null) {
        if (error instanceof IOException) {
          throw (IOException) error;
        }
        else if (error instanceof SubscrException) {
          throw (SubscrException) error;
        }
        else {
          throw new SubscrException("Unexpected "+error.getClass()+" :"+error.getMessage());
        }
      }
      return  answer;
    }
  
    // Passes the shared reader on to the next call of the batch, if any
    private boolean onReaderClose() {
      boolean handedOver;
      if (next != null) {
        next.setReader(answer);
        handedOver=true;
      } else {
        handedOver=false;
      }
      return handedOver;
    }
    
  }
  
  static class MyReader extends BufferedReader {
    
    public MyReader(InputStreamReader reader) {
      super(reader);
    }

    private BufferedReaderMonitor master;
    
    public void setMaster(BufferedReaderMonitor master) {
      this.master = master;
    }

    /**
     * Closing hands the shared stream on to the next call of the batch; only when no call follows
     * is the stream really closed.
     */
    public void close() throws IOException {
      if (!master.onReaderClose()) {
        streamLogger.finer("Closing control connection");
        super.close();
      }
    }
    
  
  }

}
