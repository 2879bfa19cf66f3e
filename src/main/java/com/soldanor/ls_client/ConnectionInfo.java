/*
 * Carries the public settings of a server connection together with their default values. clone
 * also copies the constraints object, and equals compares every field, returning false at the
 * first difference.
 */
package com.soldanor.ls_client;

public class ConnectionInfo implements Cloneable {

  public long probeTimeoutMillis = 15000;

  
  public long probeWarningMillis = 2000;

  public long keepaliveMillis = 0;

  public long reconnectionTimeoutMillis = 5000;

  public boolean enableStreamSense = true;

  public long streamingTimeoutMillis = 5000;

  public int contentLength = 50000000;

  public String pushServerUrl = null;

  public String pushServerControlUrl = null;

  public String user = null;

  public String password = null;

  public String adapter = null;

  public boolean isPolling = false;

  public long pollingMillis = 0; 
  
  public long pollingIdleMillis = 30000;

  public ConnectionConstraints constraints = new ConnectionConstraints();

  /**
   * A null adapter is reported as "DEFAULT", so equals treats a null adapter and an explicit
   * "DEFAULT" as the same.
   */
  String getAdapterSet() {
    return adapter != null ? adapter : "DEFAULT";
  }

  public String toString() {
    return pushServerUrl+" - "+constraints.toString();
  }

  public Object clone() {
    ConnectionInfo info=null;
    try {
       info= (ConnectionInfo) super.clone();
       // super.clone copies only the reference, so the constraints are cloned as well; without
       // this, changing the copy's bandwidth would change the original's.
       info.constraints=(ConnectionConstraints) info.constraints.clone();
    } catch (CloneNotSupportedException e) {
    }
    return info;
  }

  public boolean equals(Object other) {
    boolean result;
    if (other==this) {
      result=true;
    }
    else if (other==null) {
      result=false;
    }
    else {
      ConnectionInfo otherInfo=(ConnectionInfo) other;
      // The fields are checked one after another and the first difference yields false; the
      // constraints are compared last through ConnectionConstraints.equals.
      result=
        otherInfo.probeTimeoutMillis!=probeTimeoutMillis?false:
        otherInfo.probeWarningMillis!=probeWarningMillis?false:
        otherInfo.keepaliveMillis!=keepaliveMillis?false:
        otherInfo.reconnectionTimeoutMillis!=reconnectionTimeoutMillis?false:
        otherInfo.enableStreamSense!=enableStreamSense?false:
        otherInfo.streamingTimeoutMillis!=streamingTimeoutMillis?false:
        otherInfo.contentLength!=contentLength?false:
        otherInfo.isPolling!=isPolling?false:
        otherInfo.pollingMillis!=pollingMillis?false:
        otherInfo.pollingIdleMillis!=pollingIdleMillis?false:
        !equals(otherInfo.pushServerUrl,pushServerUrl)?false:
        !equals(otherInfo.pushServerControlUrl,pushServerControlUrl)?false:
        !equals(otherInfo.user,user)?false:
        !equals(otherInfo.password,password)?false:
        !equals(otherInfo.getAdapterSet(),getAdapterSet())?false:
        equals(otherInfo.constraints,constraints);
    }
    return result;
    
  }

  private boolean equals(Object obj1, Object obj2) {
    return obj1==null && obj2==null?true:(obj1!=null && obj2!=null?obj1.equals(obj2):false);
  }

}
