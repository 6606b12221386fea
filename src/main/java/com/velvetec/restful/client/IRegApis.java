package com.velvetec.restful.client;

/*
 * This class is used for sending request to the wi-fi / gsm locator.
 */

public interface IRegApis {
	public static final String SERVER_NAME = "logger.service.example:443";
	public static final String URL = "https://"+SERVER_NAME;
	/**
	 * Get wifi gsm location
	 * 
	 * @param rawData
	 *            request body
	 */
	public void getWifiGsmLoc(String URI, int timeOut, String rawData);

	/**
	 * Push log to server.
	 * 
	 * @param String[]
	 *            log
	 */
	public void pushLog(String URI, String UUID, String username, String apiKey, String solution, String date,
			String configurationHost, String engineHost, String errorCode,
			String[] log);
	
	/**
	 * Get configuration from server.
	 * 
	 * @param reqXML
	 *            request body
	 */
	public void getConfigService(IDataResponseParser parser,String URI,  int timeOut, String reqXML);
}
