/*
 * Holds one cell tower's identifiers and radio measurements as plain ints, with Integer.MAX_VALUE
 * meaning a value is unknown, and each hasX method reports whether its field differs from that
 * value. VelveTecCellTowersListener creates entries stamped with the current time in milliseconds
 * as ttl. It drops them once ttl plus its TTL period is in the past, and later fills in the signal
 * strength.
 */
package com.velvetec.location;

public class CellTower {
	/**
	 * Marks an unknown field. The hasX checks compare against Integer.MAX_VALUE directly, so this
	 * constant must keep that value.
	 */
	public static final int NOT_AVAIABLE = Integer.MAX_VALUE;
	
	/** Cell-ID.*/
	private int cellId;
	/** Location Area Code.*/
	private int locationAreaCode;
	/** Mobile Country Code.*/
	private int mobileCountryCode;
	/** Mobile Network Code.*/
	private int mobileNetworkCode;
	/** Cell Tower Entry Age*/
	private int age;
	
	/** Cell Tower Signal Strength, dBm*/
	private int signalStrength;
	
	/** Cell Tower Timing Advance*/
	private int timingAdvance;
	
	/**
	 * Creation timestamp in milliseconds as the listener uses it, not a duration; getTTL returns
	 * it unchanged.
	 */
	private long ttl;
	
	public CellTower(int cellId, int locationAreaCode, int mobileCountryCode,
			int mobileNetworkCode, int age, int signalStrength, int timingAdvance, long ttl) {
		super();
		this.cellId = cellId;
		this.locationAreaCode = locationAreaCode;
		this.mobileCountryCode = mobileCountryCode;
		this.mobileNetworkCode = mobileNetworkCode;
		this.age = age;
		this.signalStrength = signalStrength;
		this.timingAdvance = timingAdvance;
		this.ttl = ttl;
	}

	public long getTTL() {
		return ttl;
	}
	
	public boolean hasCellId() {
		return (Integer.MAX_VALUE != cellId);
	}

	public int getCellId() {
		return cellId;
	}
	
	public boolean hasLocationAreaCode() {
		return (Integer.MAX_VALUE != locationAreaCode);
	}

	public int getLocationAreaCode() {
		return locationAreaCode;
	}

	public boolean hasMobileCountryCode()
	{
		return (Integer.MAX_VALUE != mobileCountryCode);
	}
	
	public int getMobileCountryCode() {
		return mobileCountryCode;
	}

	public boolean hasMobileNetworkCode() {
		return (Integer.MAX_VALUE != mobileNetworkCode);
	}
	
	public int getMobileNetworkCode() {
		return mobileNetworkCode;
	}

	public boolean hasAge() {
		return (Integer.MAX_VALUE != age);
	}
	
	public int getAge() {
		return age;
	}

	public boolean hasSignalStrength() {
		return (Integer.MAX_VALUE != signalStrength);
	}
	
	public int getSignalStrength() {
		return signalStrength;
	}
	
	/**
	 * Signal strength is the only field that can change after construction; the listener writes
	 * dBm or NOT_AVAIABLE here.
	 */
	public void setSignalStrength(int value) {
		signalStrength = value;
	}

	public boolean hasTimingAdvance() {
		return (Integer.MAX_VALUE != timingAdvance);
	}

	public int getTimingAdvance() {
		return timingAdvance;
	}
}
