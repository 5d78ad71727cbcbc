/*
 * Mutable holder pairing a start time and an end time as longs; both stay 0 until set.
 */
package com.talvidex.nonghe.chat.bean;

public class TimeInfo {

	private long startTime;
	private long endTime;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

}
