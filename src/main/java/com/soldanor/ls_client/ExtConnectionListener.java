/*
 * Wraps a ConnectionListener so that its callbacks run later, in order, on one daemon thread, and
 * lets a caller wait for the outcome of a streaming attempt. The constructor queues a task that
 * blocks on flushLock, so every callback queued after it waits until flushAndStart or abort opens
 * that gate. streamingLock is released by onStreamingReturned, onEnd, onConnectTimeout,
 * onConnectException and both onFailure methods, which ends the wait in
 * waitStreamingTimeoutAnswer.
 */
package com.soldanor.ls_client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

class ExtConnectionListener implements ConnectionListener {

  /**
   * Set only by onConnectTimeout and returned by waitStreamingTimeoutAnswer.
   */
  private boolean streamingAppended=false;
  /**
   * Its cause is the exception that waitStreamingTimeoutAnswer rethrows.
   */
  private Exception incapsulatedConnFailure=null;
  private final Semaphore streamingLock=new Semaphore(0);
  private final Semaphore flushLock=new Semaphore(0);
  private final ExecutorService myCallbackSender = Executors.newSingleThreadExecutor(
      new ThreadFactory() {

        public Thread newThread(Runnable runnable) {
          Thread t = new Thread(runnable,"Stream-sense queue");
          t.setDaemon(true);
          return t;
        }

      }
    );

  private final ConnectionListener target;

  public ExtConnectionListener(ConnectionListener target) {
    this.target=target;
    // Holds back the queued callbacks until flushAndStart or abort is called
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        try {
          flushLock.acquire();
        }
        catch (InterruptedException e) {
        }
      }
    });
  }
  
  public void flushAndStart() {
    flushLock.release();
  }

  /**
   * shutdownNow drops the queued callbacks and interrupts the gate task; the release also opens
   * the gate in case the task has not started yet.
   */
  public void abort() {
    myCallbackSender.shutdownNow();
    flushLock.release();
  }
  
  /**
   * Waits for one release of streamingLock, and an interrupt ends the wait early. A stored
   * connection failure first drops the queued callbacks, then its cause is rethrown by type, with
   * any other cause wrapped in a RuntimeException.
   */
  public boolean waitStreamingTimeoutAnswer() throws PushConnException, PushServerException, com.soldanor.ls_client.PushUserException {
    try {
      streamingLock.acquire();
    }
    catch (InterruptedException e) {
    }
    if (incapsulatedConnFailure!=null) {
      abort();
      Throwable e=incapsulatedConnFailure.getCause();
      if (e instanceof PushConnException) {
        throw (PushConnException) e;
      }
      else if (e instanceof PushServerException) {
        throw (PushServerException) e;
      }
      else if (e instanceof PushUserException) {
        throw (PushUserException) e;
      }
      else {
        throw new RuntimeException(e);
      }
    }
    else {
      return streamingAppended;
    }
  }

  public void onConnectionEstablished() {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onConnectionEstablished();
      }
    });
  }

  public void onSessionStarted(final boolean isPolling) {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onSessionStarted(isPolling);
      }
    });
  }

  /**
   * Only wakes the waiter; nothing is queued for the target.
   */
  public void onStreamingReturned() {
    streamingLock.release();
  }

  public void onNewBytes(final long bytes) {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onNewBytes(bytes);
      }
    });
  }

  public void onDataError(final PushServerException e) {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onDataError(e);
      }
    });
  }

  public void onActivityWarning(final boolean warningOn) {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onActivityWarning(warningOn);
      }
    });
  }

  /**
   * shutdown comes after queueing, so onClose still reaches the target; any later execute throws
   * RejectedExecutionException.
   */
  public void onClose() {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onClose();
      }
    });
    myCallbackSender.shutdown();
  }

  public void onEnd(final int cause) {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onEnd(cause);
      }
    });
    streamingLock.release();
  }

  /**
   * The timeout reaches the target as onFailure, and the flag makes waitStreamingTimeoutAnswer
   * return true.
   */
  public void onConnectTimeout(final PushServerException e) {
    streamingAppended=true;
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onFailure(e);
      }
    });
    streamingLock.release();
  }

  /**
   * Nothing is queued for the target; the exception is kept for the waiting thread to rethrow.
   */
  public void onConnectException(Exception incapsulatingExc) {
    incapsulatedConnFailure=incapsulatingExc;
    streamingLock.release();
  }
  
  public void onFailure(final PushServerException e) {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onFailure(e);
      }
    });
    streamingLock.release();
  }

  public void onFailure(final PushConnException e) {
    myCallbackSender.execute(new Runnable() {
      
      public void run() {
        target.onFailure(e);
      }
    });
    streamingLock.release();
  }

}
