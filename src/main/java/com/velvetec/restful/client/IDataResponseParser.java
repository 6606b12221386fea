package com.velvetec.restful.client;

import java.io.InputStream;

/**
 * 
 * HTTP Response parser to parse and handle HTTP response from HTTP client.
 * 
 */
public interface IDataResponseParser {
	/**
	 * Parse and handle an HTTP response from HTTP client.
	 * @param content InputStream
	 * @param errorCode Error
	 * @param exception String
	 * @return Object
	 */
	public Object parseData(InputStream content,com.velvetec.client.Error errorCode, String exception);
	
}
