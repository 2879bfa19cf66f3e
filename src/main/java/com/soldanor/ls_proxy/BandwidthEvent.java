package com.soldanor.ls_proxy;

/**
 * Immutable snapshot built once per sample; the same instance is handed to every listener of that
 * sample.
 */
public class BandwidthEvent {
	
	/**
	 * bandwidth sample in bps.
	 */
	private double bandwidthSample;
	
	/**
	 * true = active streaming, false = other working mode
	 */
	private boolean pushing;
	
	/**
	 * Creates a new instance holding an updated value of the current client
	 * bandwidth.
	 * 
	 * @param pushing - true = active streaming, false = other working mode
	 * @param bandwidth sample in bps
	 */
	public BandwidthEvent(final boolean pushing, final double bandwidth) {
		this.pushing = pushing;
		this.bandwidthSample = bandwidth;
	}
	
	/**
	 * gets the bandwidth sample in bps
	 * 
	 * @return bandwidth sample in bps
	 */
	public double getBandwidth() {
		return bandwidthSample;
	}
	
	/**
	 * @return true = active streaming, false = other working mode
	 */
	public boolean isPushing() {
		return pushing;
	}
}
