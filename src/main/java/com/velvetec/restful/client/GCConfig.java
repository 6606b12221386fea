package com.velvetec.restful.client;

/**
 * Global configuration for enabling debug
 *
 */
public class GCConfig {
	
	//flag to enable/disable log
	public static final boolean DEBUG = false;

}
