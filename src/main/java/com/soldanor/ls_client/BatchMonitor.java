/*
 * Counts how many more control calls are expected in the current batch; expand with zero or less
 * makes the batch unlimited, so isFilled stays false until clear.
 */
package com.soldanor.ls_client;

class BatchMonitor {
  
  private boolean unlimitedBatch=false;
  
  private int pendingCalls=0;

  synchronized void expand(int batchSize) {
    if (batchSize<=0) {
      unlimitedBatch=true;
    }
    else if (!unlimitedBatch) {
      pendingCalls+=batchSize;
    } 
  }

  synchronized void useOne() {
    if (!unlimitedBatch && pendingCalls>0) {
      pendingCalls--;
    } 
  }

  synchronized boolean isFilled() {
    return unlimitedBatch?false:pendingCalls==0;
  }

  synchronized void clear() {
    unlimitedBatch=false;
    pendingCalls=0;
  }

}
