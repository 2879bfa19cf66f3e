/*
 * Holds an optional maximum bandwidth for a connection, with a shallow clone and value equality in
 * which two null bandwidths count as equal.
 */
package com.soldanor.ls_client;

public class ConnectionConstraints implements Cloneable {

	public Double maxBandwidth=null;
	
	public String toString() {
		String strB=null;
		if (maxBandwidth!=null) {
			strB="BW = "+maxBandwidth;
		}
		return (strB!=null)?strB:"NO CONSTRAINTS";
	}
	
  public Object clone() {
    Object copy=null;
    try {
       copy= super.clone();
    } catch (CloneNotSupportedException e) {
    }
    return copy;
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
      ConnectionConstraints otherConstraints=(ConnectionConstraints) other;
      result=equals(otherConstraints.maxBandwidth,maxBandwidth);
    }
    return result;
  }

  /**
   * Returns true when both are null or equals holds, and false when only one is null.
   */
  private boolean equals(Object obj1, Object obj2) {
    return obj1==null && obj2==null?true:(obj1!=null && obj2!=null?obj1.equals(obj2):false);
  }

}
