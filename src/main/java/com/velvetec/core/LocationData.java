/*
 * Holds one location fix with its provider, elapsed time, request and response text and error
 * code, plus a history list of each record merged into it.
 */
package com.velvetec.core;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationData {
	private Location location;
	private String locationProvider;
	
	private long mTimeElapsed;
	private String mRequestStr;
	private String mResponseStr;
	private int mErrCode;
	
	/**
	 * Either constructor adds the object itself here, so the list holds one entry from the start.
	 */
	List<LocationData> mReceivedLocs = new ArrayList<LocationData>();
	
	public LocationData(String provider, Location loc, long timeElapsed)
	{
		location = loc;
		locationProvider = provider;
		mTimeElapsed = timeElapsed;
		mReceivedLocs.add(this);
	}
	
	public LocationData(String provider, Location loc, long timeElapsed, String request, String response, int errCode) {
		
		location = loc;
		locationProvider = provider;
		mTimeElapsed = timeElapsed;
		mResponseStr = response;
		mErrCode = errCode;
		mRequestStr = request;
		mReceivedLocs.add(this);
	}
	
	public void updateLocationData(LocationData locData) {
		
		location = locData.getLocation();
		locationProvider = locData.getLocationProvider();
		mTimeElapsed = locData.getElapsedTime();
		mRequestStr = locData.getRequest();
		mResponseStr = locData.getResponse();
		mErrCode = locData.getErrCode();
		// Copies every field from locData, then appends it; after one update the list has two
		// entries, and entry 0, being this object, now shows the same values as entry 1.
		mReceivedLocs.add(locData);
	}
	
	/**
	 * Changes only this field; unlike updateLocationData, it adds nothing to the history.
	 */
	public void setLocation(Location loc)
	{
		location = loc;
	}
	
	public void setLocationProvider(String provider)
	{
		locationProvider = provider;
	}

	public Location getLocation()
	{
		return location;
	}
	
	public String getLocationProvider()
	{
		return locationProvider;
	}
	
	public long getElapsedTime()
	{
		return mTimeElapsed;
	}
	
	public String getRequest()
	{
		return mRequestStr;
	}
	
	public String getResponse()
	{
		return mResponseStr;
	}
	
	public int getErrCode()
	{
		return mErrCode;
	}
	
	public List<LocationData> getAllLocationData()
	{
		// Returns the live list, not a copy, so changes the caller makes to it show here.
		return mReceivedLocs;
	}
}
