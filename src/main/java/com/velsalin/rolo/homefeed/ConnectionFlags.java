/*
 * Payload that records whether a first and a second connection source are reachable, boxed from
 * the constructor's primitive flags.
 */
package com.velsalin.rolo.homefeed;

public class ConnectionFlags {
	Boolean firstReachable, secondReachable; 
	
	public ConnectionFlags(boolean firstReachable, boolean secondReachable) {
		this.firstReachable = firstReachable;
		this.secondReachable = secondReachable;
	}
	
	public Boolean getFirstReachable() {
		return this.firstReachable;
	}
	
	public Boolean getSecondReachable() {
		return this.secondReachable;
	}
}
