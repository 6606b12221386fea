package com.velvetec.client;

import android.content.Context;

import com.velvetec.core.Constants;
import com.velvetec.core.Resources;
import com.velvetec.restful.client.HttpRegGeoHelper;
import com.velvetec.util.FileUtils;
import com.velvetec.util.GCLogger;
import com.velvetec.util.WeakContext;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sits between the SDK and the app's listener. On each result it first starts a background log
 * push, then passes the callback on. A transaction's files are geocomplylog_<uuid> and
 * geocomplymetadata_<uuid> in the app's files directory.
 */
public class VelveTecClientListenerWrapper implements VelveTecClientListener {

	public static final String TAG 							= "VelveTecClientListenerWrapper";
	private static final int CONN_TIMEOUT 				= 30000;								// 30 sec
	private static final String LOG_ENDPOINT_DEFAULT 		= "https://logger.velvetec.net/logs";

	public static final String LOG_PREFIX					= "geocomplylog_";
	public static final String METADATA_PREFIX 			= "geocomplymetadata_";

	private static final int LOG_STATE_PUSHABLE 			= 1;
	private static final int MAX_FILES 					= 20;

	/**
	 * -1 while a transaction is open, set by storeMetadata; LOG_STATE_PUSHABLE once pushLog has
	 * run for it.
	 */
	int mLoggingState = -1;
	private VelveTecClientListener mVelveTecClientListener;


	private String mUUID;
	private String mConfigHost;
	private String mEngineHost;
	private String mLogEndpoint;
	/**
	 * Metadata layout: storeMetadata writes the first 7 entries (indices 0 to 6). A failed
	 * transaction appends its error code as entry 8 (ERR_CODE). A 7-entry file is uploaded with
	 * error code "0".
	 */
	private final int TOTAL_METADATA 					= 8;
	private final int DEV_UUID 							= 0;
	private final int USER_NAME 						= 1;
	private final int AKEY 								= 2;
	private final int SOL 								= 3;
	private final int TIME 								= 4;
	private final int CONFIG_HOST 						= 5;
	private final int ENGINE_HOST 						= 6;
	private final int ERR_CODE 							= 7;
	/**
	 * UUIDs of transactions that are still open; pushLog neither uploads nor deletes their files.
	 */
	List<String> mActiveLoggingTask = Collections.synchronizedList(new ArrayList<String>());

	/** 
	 * Set the event listener that receives the geolocation callbacks
	 * after this wrapper has handled the transaction logs.
	 * 
	 * @param clientListener
	 */
	public void setEventListener(VelveTecClientListener clientListener) {
		mVelveTecClientListener = clientListener;
	}

	public VelveTecClientListener getEventListener() {
		return mVelveTecClientListener;
	}


	/**
	 * Handle the logs of the finished transaction, then forward the result.
	 * Logs for each transaction are stored in a separate file.
	 */
	@Override
	public void onGeolocationAvailable(String data) {
		try {			
			// Any failure in log handling is caught here so the wrapped listener is always called.
			onGeoCallback(Error.NONE);
		}
		catch (Exception e) {
			GCLogger.erro(e.toString());
		}

		if (mVelveTecClientListener != null) {
			mVelveTecClientListener.onGeolocationAvailable(data);
		}		
	}

	/**
	 * Record the error code in this transaction and handle the logs.
	 * Logs for each transaction are stored in a separate file.
	 * 
	 * @param errorCode
	 * @param errorMessage
	 */
	@Override
	public void onGeolocationFailed(Error errorCode, String errorMessage) {

		try {
			onGeoCallback(errorCode);
		} 
		catch (Exception e) {
			GCLogger.erro(e.toString());
		}
		if (mVelveTecClientListener != null) {
			mVelveTecClientListener.onGeolocationFailed(errorCode, errorMessage);
		}
	}


	/**
	 * The file list and mUUID are captured before the thread starts, so a new transaction begun
	 * meanwhile does not change what this push handles. Files created after this point wait for a
	 * later push.
	 */
	private void onGeoCallback(final Error errorCode) throws Exception {

		if (WeakContext.getContext() != null) {

			final File[] files = WeakContext.getContext().getFilesDir().listFiles();
			final String transUUID = mUUID;

			Thread threadPushLog = new Thread(
					new Runnable(){
						@Override
						public void run(){						
							try {
								pushLog(errorCode, files, transUUID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					);
			threadPushLog.start();
		}
	}


	private void onNoErr(Context context, String activeUUID) {
		// Geolocation success - the log of this transaction is not uploaded
		GCLogger.info("Reolocation success - Delete log file " + activeUUID);
		FileUtils.delete(context, LOG_PREFIX + activeUUID);
		FileUtils.delete(context, METADATA_PREFIX + activeUUID);
	}

	/**
	 * Probes are only logged into the transaction log; statusCode is not used afterwards. The
	 * engine host is preferred, the config host is the fallback, and null or empty targets are
	 * skipped. Each probe can take up to 30 s to connect plus 30 s to read.
	 */
	private void onServerCommErr(Context context, String activeUUID) {
		// Server/Network communication error
		String targets[] = new String[] {"https://www.google.com", "https://www.bing.com", 
				mEngineHost == null? mConfigHost : mEngineHost };

		int statusCode = -1;				
		for (String serverUrl : targets) {

			if (serverUrl != null && serverUrl.length() > 0) {

				GCLogger.info("Pinging " + serverUrl + " uuid: " + activeUUID);
				final HttpRequestBase method = new HttpHead(serverUrl);
				final HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setSoTimeout(httpParameters, CONN_TIMEOUT);
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);

				final HttpClient httpClient = new DefaultHttpClient(httpParameters);
				try {
					final HttpResponse resp = httpClient.execute(method);	
					final StatusLine  status = resp.getStatusLine();
					statusCode = status.getStatusCode();

					GCLogger.info(activeUUID, serverUrl + " - " + statusCode);
				}
				catch (ClientProtocolException ex) {
					GCLogger.info(activeUUID, serverUrl + " - " + ex.toString());						
				} catch (IOException ex) {
					GCLogger.info(activeUUID, serverUrl + " - " + ex.toString());										
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
			else {
				GCLogger.info("Both config and engine server are null in " + activeUUID);
			}
		}
	}


	/**
	 * Close the log of the finished transaction and upload the stored logs.
	 * 
	 * @param errorCode
	 * @param files
	 * @param activeUUID
	 */
	private synchronized void pushLog(Error errorCode, File[] files, String activeUUID) {

		// Synchronized so two pushes never walk and delete the same files at the same time.
		mLoggingState = LOG_STATE_PUSHABLE;		// Post log
		boolean isDeletedCurTrans = false;
		Context context = WeakContext.getContext();

		if (context != null) {			

			if (errorCode == Error.NONE) {
				// Geolocation success - the log of this transaction is not uploaded
				onNoErr(context, activeUUID);
				isDeletedCurTrans = true;
			}
			else  {			

				// UUID + geocomplymetadata_<activeUUID>
				GCLogger.info("Transaction error, add error code" + String.valueOf(errorCode.getCode()) + " to " + "geocomplymetadata_" + activeUUID );					
				// The error code becomes the 8th metadata entry before the log is closed below.
				FileUtils.append(context, METADATA_PREFIX + activeUUID, 
						new String[] {String.valueOf(errorCode.getCode())});		

				if (errorCode == Error.SERVER_COMMUNICATION) {
					// Server/Network communication error

					onServerCommErr(context, activeUUID);
				}
			}

			GCLogger.info("End transaction " + mUUID);
			// Must come after the last info line of this transaction and before the upload loop,
			// so the closed log is what gets read.
			GCLogger.triggerStoreLog(false, activeUUID);				// Close local log of this transaction, so we can post it

			if (mActiveLoggingTask.contains(activeUUID)) {
				// Leaving the open list makes this transaction's files eligible in the loop below.
				mActiveLoggingTask.remove(activeUUID);
			}

			// Starts at "now" and ends as the oldest last-modified time among the uploaded
			// candidates; delFile names that file.
			long deletedLogTimestamp = System.currentTimeMillis();
			String delFile = null;

			/*
			 *  Go through all the log files.
			 *  For every data file found that has a corresponding metadata file,
			 *  try to upload. If upload succeeds, delete all the files 
			 *  (data and metadata).
			 */
			for (int i = 0; i < files.length; i++) {

				String logFile = files[i].getName();

				if (logFile.contains(VelveTecClientListenerWrapper.LOG_PREFIX) == false) {
					continue;
				}
				String metadataFile = logFile.replace(VelveTecClientListenerWrapper.LOG_PREFIX, VelveTecClientListenerWrapper.METADATA_PREFIX);
				// Text after the first underscore. UUID.randomUUID() uses hyphens, so
				// "geocomplylog_<uuid>" yields the whole uuid.
				String uuid = logFile.split("_")[1];

				// Candidates need both files present and must not be an open transaction. The
				// current transaction's own files are skipped unless it succeeded, so a failed one
				// is uploaded by a later push.
				if (FileUtils.exists(context, metadataFile) && FileUtils.exists(context, logFile) == true && 
						(logFile.contains(activeUUID) && isDeletedCurTrans == false) == false && !mActiveLoggingTask.contains(uuid)) {

					long curFileTimestamp = FileUtils.lastModified(context, logFile);

					if (deletedLogTimestamp > curFileTimestamp) {
						deletedLogTimestamp = curFileTimestamp;
						delFile = logFile;
					}

					String[] message 		= FileUtils.readData(context, logFile);
					String[] metadata 	= FileUtils.readData(context, metadataFile);

					// Upload needs an endpoint and at least 7 metadata entries.
					if (mLogEndpoint != null && mLogEndpoint.length() > 0 && metadata != null && metadata.length >= TOTAL_METADATA  - 1) {
						HttpRegGeoHelper httpRegGeoHelper = new HttpRegGeoHelper(context, 
								new Observer() {

							@Override
							public void update(Observable observable, Object object) {
								// Files are deleted only when the reply parses as JSON with
								// message "OK". Any other reply keeps them for a later push.
								if (object != null)
								{	 
									try {
										JSONObject jobj = new JSONObject((String)object);	 
										String msg = null;		
										if (jobj.has("message")) {
											msg = jobj.getString("message");
										}

										// A successful post is answered with {"message" : "OK"}
										if (msg != null && msg.equals("OK")) {
											FileUtils.delete(context, logFile);
											FileUtils.delete(context, metadataFile);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (Exception e) {
										GCLogger.erro(e.toString());
									}							             
								}	
							}
						}
								);			

						// The "NA" engine-host placeholder is sent as an empty string.
						httpRegGeoHelper.pushLog(mLogEndpoint, 	
								metadata[DEV_UUID],		
								metadata[USER_NAME],	
								metadata[AKEY],				
								metadata[SOL], 				
								metadata[TIME], 			
								metadata[CONFIG_HOST], 		
								metadata[ENGINE_HOST].equals("NA")? "" : metadata[ENGINE_HOST],  
										metadata.length == TOTAL_METADATA ? metadata[ERR_CODE] : "0",
												message				
												);
					}
					else if (metadata == null || (metadata.length < TOTAL_METADATA - 1 && !mActiveLoggingTask.contains(metadata[DEV_UUID]))){

						// Remove log without metadata
						FileUtils.delete(context, logFile);
						FileUtils.delete(context, metadataFile);	
					}
				}
				else if (FileUtils.exists(context, metadataFile) == false && FileUtils.exists(context, logFile) == true ){

					// Data file and metadata file did not match. Remove the data file
					FileUtils.delete(context, logFile);
				}
				else if (FileUtils.exists(context, metadataFile) == true && FileUtils.exists(context, logFile) == false ){

					// Data file and metadata file did not match. Remove the metadata file
					FileUtils.delete(context, metadataFile);
				}
			}

			// Remove the one with the oldest last modified time
			if (files.length > MAX_FILES && delFile != null) {

				FileUtils.delete(context, delFile);
				FileUtils.delete(context, delFile.replace(LOG_PREFIX, METADATA_PREFIX));
			}
		}				
	}


	/**
	 * Save the metadata in the beginning of a transaction.
	 * 
	 * @param userName This is a unique identifier of end users. 
	 * @param akey This is the encrypted customer identifier.
	 * @param configHost This is the host of the Config Server
	 * @param logEndpoint This is the Geo Log Server, the default one is used when empty
	 * @throws Exception
	 */
	protected void storeMetadata(
			final String userName,
			final String akey,
			final String configHost,
			final String logEndpoint
			) throws Exception {

		// Last transaction, but did not post successfully
		if (mLoggingState != LOG_STATE_PUSHABLE && mUUID != null && mActiveLoggingTask.contains(mUUID)) {	
			// The previous transaction never reached pushLog. Dropping it from the open list lets
			// a later push upload or clean up its files.
			mActiveLoggingTask.remove(mUUID);
		}

		// Each call opens a new transaction: fresh UUID, state reset, and engine host unknown
		// until updateUrls.
		mLoggingState = -1;
		mUUID = UUID.randomUUID().toString();

		mConfigHost = configHost;
		mEngineHost = null;
		mLogEndpoint = logEndpoint; 

		// A null or empty endpoint falls back to LOG_ENDPOINT_DEFAULT.
		if (logEndpoint != null && logEndpoint.length() > 0) {
			mLogEndpoint = logEndpoint;
		}
		else {
			mLogEndpoint = LOG_ENDPOINT_DEFAULT;
		}

		// Marked open before logging starts, so a concurrent push leaves these files alone.
		mActiveLoggingTask.add(mUUID);

		GCLogger.triggerStoreLog(true, mUUID);
		GCLogger.info("Start transaction " + mUUID);
		// The thread writes this transaction's file, even once the next one has begun.
		final String transUUID = mUUID;

		Thread metadataThread = new Thread(
				new Runnable(){
					@Override
					public void run(){						

						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

						// Only 7 entries; the error code is appended later by pushLog on failure.
						String[] data = new String[TOTAL_METADATA - 1];
						data[DEV_UUID] 			= transUUID;
						data[USER_NAME]			= userName;
						data[AKEY] 				= akey;
						data[SOL] 				= Constants.PLATFORM_NAME + Resources.LIBRARY_SDK_VERSION;
						// Formatted as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
						data[TIME] 				= formatter.format(System.currentTimeMillis());
						data[CONFIG_HOST] 		= configHost;
						// "NA" is replaced in the file by updateUrls and sent as empty by pushLog.
						data[ENGINE_HOST] 		= mEngineHost == null? "NA" : mEngineHost;

						if (WeakContext.getContext() != null) {
							FileUtils.append(WeakContext.getContext(), METADATA_PREFIX + transUUID,	data);
						}
					}
				}
				);
		metadataThread.start();
	}


	/**
	 * Replace the engine host placeholder in the metadata of the current transaction.
	 * @param engineHost
	 */
	protected void updateUrls(String engineHost) throws Exception {

		GCLogger.info("updateUrls(): " + engineHost);
		// Has no effect until the current transaction's metadata file exists, since that file is
		// written on a background thread.
		if (FileUtils.exists(WeakContext.getContext(), METADATA_PREFIX + mUUID) == true) {

			mEngineHost = engineHost;

			if (WeakContext.getContext() != null) {
				Thread updateUrlThread = new Thread(
						new Runnable(){
							@Override
							public void run(){
								// Swaps the "NA" placeholder text for the engine host.
								FileUtils.replace(WeakContext.getContext(), METADATA_PREFIX + mUUID, "NA", mEngineHost );
							}
						}
						);
				updateUrlThread.start();
			}
		}
	}
}
