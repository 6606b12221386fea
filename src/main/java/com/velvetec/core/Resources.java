package com.velvetec.core;

/**
 * Interface used only as a holder for user-facing texts and fixed names.
 */
public interface Resources {
	
		/** Wait dialog text */
		
		public static final String WAIT_DIALOG_TEXT = "Geolocating...";
		
		
		/** Wi-Fi is off dialog messages */
		
		public static final String WIFI_OFF_ERROR_TITLE = "WiFi Is Off";
		/**
		 * Shown to the user as is; there is no localization here.
		 */
		public static final String WIFI_OFF_ERROR_MESSAGE = 
			"WiFi must be turned on. Please turn on WiFi to continue.";
		
			
		/** Link re-establishing dialog messages */
		
		public static final String NETWORK_ERROR_TITLE 			= "Connection failed";
		public static final String NETWORK_ERROR_MESSAGE 		= "No internet connection. " +
																	"Please turn on your WiFi or try again later.";
		public static final String LOCATION_PROMPT_GPS = "To determine your location, go to " +
				"Settings->Location Services and allow \"GPS location\". Tap OK when done.";
		
		public static final String LOCATION_PROMPT_WIRELESS = "To determine your location, go to " +
				"Settings->Location Services and allow \"Wireless network location\". Tap OK when done.";
		
		public static final String LOCATION_PROMPT_WIRELESS_GPS = "To determine your location, go to " +
				"Settings->Location Services and allow \"Wireless network location\" and \"GPS location\". " +
				"Tap OK when done.";
		
		/**
		 * Location Providers error message
		 */
		
		public static final String LOC_PROVIDERS_ERR = "Your location is not available, please " +
				"turn on GPS and network sevices and try again.";
		
		/**
		 * OK and NO buttons text
		 */
		
		public static final String OK_BUTTON_TEXT = "OK";
		public static final String NO_BUTTON_TEXT = "NO";
		
		/**
		 * Error text.
		 */
		
		public static final String WARNING_TITLE = "Warning";
		public static final String BAD_SERVER_ANSWER = "Unknown server response. Verification failed.";
		
		
		/**
		 * SDK origin platform name
		 */
		
		public static final String SDK_OWN = "android";
		/**
		 * PLATFORM always equals SDK_OWN.
		 */
		public static final String PLATFORM = SDK_OWN;
		
		public static final String LIBRARY_SDK_VERSION 	= "2.2.1.9"; 
	
		/*
		 * Package Name of Remote desktop applications 
		 */
		
		public static final String[] PACKAGE_NAMES = {
				"com.bomgar.thinrep.android",//ThinRep
        	"com.graphon.goglobal",//GoGlobal (graphon.com)
        	"com.ericom.accesstogobyericom",//Access to Go (Ericom)
        	"com.citrixonline.gotomypc",//GoToMyPC Remote Control		
        	"com.logmein.ignitionpro.android",//Ignition Pro	
        	"com.xtralogic.android.rdpclient",//Remote RDP client (rdp client)
        	"com.elsitech.screenconnect.androidclient",//ScreenConnect Client
        	"com.splashtop.remote",//Splashtop Remote Desktop HD
        	"com.teamviewer.teamviewer.market.mobile",//TeamViewer for Remote Control			
        	"com.tux.client",//Tux Client
        	"com.realvnc.viewer.android",//VNC Viewer from REALVNC LTD
        	"com.toremote.vncpro",//VNC to Remote
        	"com.wyse.pocketcloudfull",//Wyse Pocket Cloud
        	"com.wyse.pocketcloudfree",//Wyse Pocket Cloud Free Edition
        	"com.iiordanov.freebVNC",//VNC free
        	"com.nulana.android.remotix_lite",//Remotix RDP VNC SSH
        	"com.p5sys.android.jump",//Jump Desktop Remote Desktop RDP
        	"com.toremote.vncmanager"//VNC File Transfer
		};
}
