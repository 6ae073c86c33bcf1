/*
 * Holds one blocked phone number and its display name as a mutable pair, reached only through
 * getters and setters.
 */
package com.evdenex.btphone.entity;

public class BlackList {
	
	private String blackNumber;
	private String blackName;
	
	public void setBlackNumber(String blackNumber) {
		this.blackNumber = blackNumber;
	}
	public String getBlackNumber() {
		return blackNumber;
	}
	public void setBlackName(String blackName) {
		this.blackName = blackName;
	}
	public String getBlackName() {
		return blackName;
	}
	
}
