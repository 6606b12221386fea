package com.velvetec.location;

/**
 * 
 * This class contains principal data of a wireless local area network.
 * 
 *
 */
public class WifiData {

	/**
	 * hasMacAddress treats null and the empty string alike, so an empty MAC marks the point as
	 * unusable.
	 */
	private String macAddress = "";     // The unique identifier of an access point.
	private int signalStrength;  // A measure of the strength of the radio signal received from an access point.
	private long _age;  // The age of this information.
	/**
	 * This sentinel marks a field that was not measured, and every has method compares against it.
	 */
	final public static int  NOT_AVAIABLE = Integer.MAX_VALUE;
	private int signalToNoiseRatio;  //  A measure of the strength of the wireless signal relative to environmental noise.
	private int channel; // The Wi-Fi channel number used by the access point in the communication with the device.
	private int mFrequency; // wifi frequency
	private String mSSID; // SSID of access point 
	
	/**
	 * Creates a new WifiData object. Represents single Wi-Fi point data.
	 * @param macAddr A unique identifier of an access point.
	 * @param signStr A measure of the strength of the radio signal received from an access point.
	 * @param age The age of this information, in milliseconds.
	 * @param signalToNoise A measure of the strength of the wireless signal relative to environmental noise.
	 * @param ch The Wi-Fi channel number used by the access point in the communication with the device.
	 * @param frequency The Wi-Fi frequency.
	 * @param ssid The SSID of the access point.
	 */
	public WifiData(String macAddr, int signStr, long age, int signalToNoise, int ch, int frequency, String ssid) {
			// Values are stored as given with no checks. A null macAddr replaces the empty
			// default.
			this.macAddress = macAddr;
			this.signalStrength = signStr;
			this._age = age;
			this.signalToNoiseRatio = signalToNoise;
			this.channel = ch;
			this.mFrequency = frequency;
			this.mSSID = ssid;
	}

	/**
	 * There is no has check for frequency; callers get whatever value was passed in.
	 */
	public int getFrequency() {
		return mFrequency;
	}

	/**
	 * This may be null when the constructor received null.
	 */
	public String getSSID() {
		return mSSID;
	}

	/**
	 * Returns true when this object contains a MAC address.
	 * @return True when this object contains a MAC address.
	 */
	public boolean hasMacAddress() {
		return (null != macAddress && !"".equals(macAddress));
	}
	
	/**
	 * Returns a MAC address.
	 * @return A MAC address.
	 */
	public String getMacAddress() {
		return macAddress;
	}
	
	/**
	 * Returns true when this object contains a signal strength of an access point.
	 * @return true when this object contains a signal strength of an access point.
	 */
	public boolean hasSignalStrength() {
		return (NOT_AVAIABLE != signalStrength);
	}
	
	/**
	 * Returns a signal strength of an access point.
	 * @return A signal strength of an access point.
	 */
	public int getSignalStrength() {
		return signalStrength; 
	}
	
	/**
	 * Returns true when this object contains an age of this information.
	 * @return True when this object contains an age of this information.
	 */
	public boolean hasAge() {
		// The long age is compared with the int sentinel widened to long. Only an age of exactly
		// 2147483647 counts as missing, so Long.MAX_VALUE reports as present.
		return (NOT_AVAIABLE != _age);
	}
	
	/**
	 * Returns an age of this information, in milliseconds.
	 * @return An age of this information, in milliseconds.
	 */
	public long getAge() {
		return _age; 
	}
	
	/**
	 * Returns true when this object contains a signal-to-noise ratio of this information.
	 * @return True when this object contains a signal-to-noise ratio of this information.
	 */
	public boolean hasSignalToNoiseRatio() {
		return (NOT_AVAIABLE != signalToNoiseRatio);
	}
	
	/**
	 * Returns a signal-to-noise ratio.
	 * @return A signal-to-noise ratio.
	 */
	public int getSignalToNoiseRatio() {
		return signalToNoiseRatio; 
	}
	
	/**
	 * Returns true when this object contains a Wi-Fi channel number.
	 * @return True when this object contains a Wi-Fi channel number.
	 */
	public boolean hasChannel() {
		return (NOT_AVAIABLE != channel);
	}
	
	/**
	 * Returns a Wi-Fi channel number.
	 * @return A Wi-Fi channel number.
	 */
	public int getChannel() {
		return channel; 
	}
}
