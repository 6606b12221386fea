/*
 * Keeps one shared scheduler that, while the user is on a game page, polls the server for the
 * session start time and periodically shows a popup about session length. init must run before
 * getInstance. updateOnDemand decides from each visited URL whether the user is still in a game,
 * and resume or startInGameTimers registers a broadcast receiver and arms two AlarmManager alarms.
 * The repeating alarm leads to reconnect, which posts a session request on a background task and
 * hands the reply to observers or to the error handler. The one-shot alarm leads to
 * showTimeDialog, whose click handler schedules the next popup; onPause, pause and logOut cancel
 * the alarms and block the popup through allowExecute.
 */
package com.jalvatro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalvatro.helpers.HelperSessionKeyObservable;
import com.jalvatro.helpers.HelperSessionObservable;
import com.jalvatro.net.HttpRequestHelper;
import com.jalvatro.widgets.ReconnectDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDurationScheduler implements GameWebViewClient.UserLoginListener {

	private static final String ACTION_SHOW_DIALOG = "com.jalvatro.SessionDurationScheduler.ACTION_SHOW_DIALOG";
	private static final String ACTION_UPDATE_SESSION_DURATION = "com.jalvatro.SessionDurationScheduler.ACTION_UPDATE_SESSION_DURATION";
	private HelperSessionObservable helperSessionTime = new HelperSessionObservable();
	private HelperSessionKeyObservable helperSessionKeyObservable = new HelperSessionKeyObservable();
	/**
	 * Created by the first init and reused afterwards; later init calls only replace the activity
	 * and the callbacks.
	 */
	private static SessionDurationScheduler instance;
	public static final Logger logger = Logger.getLogger(SessionDurationScheduler.class);
	private FragmentActivity mActivity;
	private IShowPopUp mShowPopUpImpl;
	private INativeAppError nativeAppError;
	private ILoadUrl iLoadUrl;
	private boolean mIsInGame;
	private String mSessionKey;
	/**
	 * Session start in epoch milliseconds, taken from the launch time on resume or from the server
	 * reply.
	 */
	private long mStartSessionTime;
	/**
	 * Epoch milliseconds at which the next popup is due; 0 means nothing is pending, and
	 * scheduleNextDialogShow then picks a time 30 minutes ahead.
	 */
	private long mDialogLastScheduledTime;
	/**
	 * Gates the popup: while false, showTimeDialog shows nothing and scheduleNextDialogShow
	 * cancels the popup alarm.
	 */
	private boolean allowExecute;
	private View.OnClickListener listener;
	/**
	 * Sentinel value until the first server reply; after that it holds the last responseCode,
	 * which getResponseCode returns.
	 */
	private int lastResponseCode = Integer.MAX_VALUE - 1;
	private TimersResultReceiver mTimersResultReceiver;
	/**
	 * Once a reply has been handled, the background task skips the request; reconnect and logOut
	 * clear it so that the next poll asks the server again.
	 */
	private boolean isSessionReceived = false;

	public void setSessionKey(String sessionKey) {
		mSessionKey = sessionKey;
	}

	/**
	 * Throws NullPointerException when init has not run yet, and this applies to the broadcast
	 * receiver too.
	 */
	public static synchronized SessionDurationScheduler getInstance() {
		if (instance == null) {
			throw new NullPointerException("Instance should be init before calling");
		}
		return instance;
	}

	public static void init(FragmentActivity activity, INativeAppError nativeAppError, IShowPopUp showPopUpImpl, ILoadUrl loadUrl) {
		if (instance == null) {
			instance = new SessionDurationScheduler(activity, nativeAppError, showPopUpImpl, loadUrl);
		}
		instance.mActivity = activity;
		instance.nativeAppError = nativeAppError;
		instance.iLoadUrl = loadUrl;
		instance.mShowPopUpImpl = showPopUpImpl;
		CasinoApplication.clearAllLoggers();
	}

	private SessionDurationScheduler(FragmentActivity activity, INativeAppError nativeAppError, IShowPopUp showPopUpImpl, ILoadUrl loadUrl) {
		this.mActivity = activity;
		this.mShowPopUpImpl = showPopUpImpl;
		this.nativeAppError = nativeAppError;
		this.iLoadUrl = loadUrl;
	}

	public void reconnect() {
		isSessionReceived = false;
		if (mIsInGame) {
			retrieveCheckSessionDuration(mSessionKey);
			setAllowExecute(true);
		}
	}

	/**
	 * A trigger time of 0 lies in the past, so the first broadcast fires at once and then repeats
	 * every 300000 ms (five minutes). RTC alarms do not wake a sleeping device.
	 */
	private void startCheckSessionDuration() {
		PendingIntent pendingIntentAlarmSeassonDuration = getSessionDurationPendingIntent();
		AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		int interval = 300000;
		alarmManager.setRepeating(AlarmManager.RTC, 0, interval, pendingIntentAlarmSeassonDuration);
	}

	/**
	 * Both pending intents use request code 0 but differ by action, so they stay distinct and can
	 * be cancelled separately. FLAG_UPDATE_CURRENT reuses an existing intent instead of making a
	 * new one.
	 */
	public PendingIntent getSessionDurationPendingIntent() {
		Intent alarmIntent = new Intent(ACTION_UPDATE_SESSION_DURATION);
		return PendingIntent.getBroadcast(mActivity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getShowDialogPendingIntent() {
		Intent alarmIntent = new Intent(ACTION_SHOW_DIALOG);
		return PendingIntent.getBroadcast(mActivity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void onResume() {
		logger.info("SessionDuration - onResume()");
		if (mIsInGame) {
			resume();
		}
	}

	private void checkContextAndThrow() {
		if (mActivity == null) {
			String detailMessage = "GeoCheckScheduler null context";
			logger.error(detailMessage);
			throw new IllegalStateException(detailMessage);
		}
	}

	/**
	 * Unregisters any earlier receiver first, so repeated starts do not leave two receivers
	 * registered. The receiver is attached to the application context rather than to the activity.
	 */
	private void registerTimersResultReceiver() {
		checkContextAndThrow();
		unregisterTimersResultReceiver();
		if (mActivity != null) {
			mTimersResultReceiver = new TimersResultReceiver();
			IntentFilter intentFilter = new IntentFilter(ACTION_SHOW_DIALOG);
			intentFilter.addAction(ACTION_UPDATE_SESSION_DURATION);
			mActivity.getApplicationContext().registerReceiver(mTimersResultReceiver, intentFilter);
			logger.info("Registered timers result receiver");
		} else {
			logger.warn("Can't register timers result receiver, activity null");
		}
	}

	/**
	 * The field is set to null in every case, so a failed unregister is logged but not tried
	 * again.
	 */
	private void unregisterTimersResultReceiver() {
		try {
			if (mTimersResultReceiver != null && mActivity != null) {
				mActivity.getApplicationContext().unregisterReceiver(mTimersResultReceiver);
			}
		} catch (Exception e) {
			logger.error("Geo check receiver unregister failed", e);
		} finally {
			mTimersResultReceiver = null;
		}
	}

	public void resume() {
		// The session start falls back to the app launch time until a server reply replaces it.
		mStartSessionTime = MainActivity.LAUNCH_GAME_TIME;
		logger.debug("Session started, when app was launched: " + new Date(mStartSessionTime));
		if (mIsInGame) {
			startInGameTimers();
		}
	}

	/**
	 * The network call runs in doInBackground and the UI work in onPostExecute. A reply with
	 * responseCode 0 notifies both observables. A reply without responseCode gets -2 from optInt,
	 * which becomes -1 and is still handled as success. Any other code goes to showErrorOnWebSite
	 * together with the redirect URL.
	 */
	public void retrieveCheckSessionDuration(final String sessionKey) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private int mResponseCode;
			private String mRedirectUrl;

			@Override
			protected Void doInBackground(Void... params) {
				String url = "https://www.gaming-site.example/native/?nativeApp=true";
				if (isSessionReceived) {
					logger.debug("We received session before ");
				} else {
					if (mSessionKey == null) {
						logger.debug("User didn't make log in. No sense to receive session duration");
					}
					String response = new HttpRequestHelper().executePost(url, String.format("request=getSessionTime&sid=%s", Uri.encode(sessionKey)),
							mActivity.getApplicationContext());
					logger.debug("Received session duration from server : " + response);
					// A null reply falls back to the launch time and clears both client clocks.
					// mResponseCode keeps its default of 0, so onPostExecute still treats this as
					// success.
					if (response == null) {
						mStartSessionTime = MainActivity.LAUNCH_GAME_TIME;
						MainActivity.mClientTime = 0;
						MainActivity.mLocalTime = 0;
						isSessionReceived = true;
					} else {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String clientTime = jsonObject.optString("clientTime");
							if (!TextUtils.isEmpty(clientTime) && !clientTime.equals("null")) {
								// clientTime is parsed as Eastern time and sessionTime below as
								// UTC; in both cases the literal string "null" counts as absent.
								MainActivity.mClientTime = Utils.getMillisInDate(clientTime, "EST");
							} else {
								MainActivity.mClientTime = 0;
								Log.e("JSON", "json not mClientTime");
								logger.error("json does not contain field clientTime. "
										+ "The field set = " + MainActivity.mClientTime);
							}
							String sessionTime = jsonObject.optString("sessionTime");
							if (!sessionTime.equals("null") && !TextUtils.isEmpty(sessionTime)) {
								mStartSessionTime = Utils.getMillisInDate(sessionTime, "UTC");
							} else {
								mStartSessionTime = 0;
								logger.error("JSON does not contain field sessionTime. "
										+ "The field set = " + mStartSessionTime);
							}
							mResponseCode = jsonObject.optInt("responseCode", -2);
							if (mResponseCode == -2) {
								mResponseCode = -1;
								logger.error("JSON does not contain field responseCode. "
										+ "The field set = " + mResponseCode);
							}
							mRedirectUrl = jsonObject.optString("redirectUrl");
							if (!TextUtils.isEmpty(mRedirectUrl) && mRedirectUrl.equals("null")) {
								logger.error("JSON does not contain field redirectUrl.");
								mRedirectUrl = null;
							}
							// Records the device clock at the moment the server times were read.
							MainActivity.mLocalTime = System.currentTimeMillis();
							MainActivity.isAlreadyLoadData = true;
							isSessionReceived = true;
						} catch (JSONException e) {
							logger.error("JSONException", e);
							e.printStackTrace();
						} catch (ParseException e) {
							logger.error("ParseException", e);
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// A reconnect dialog that is showing gets the URL loader and the code so it can
				// react before it is dismissed at the end of this method.
				ReconnectDialog reconnectDialog = (ReconnectDialog) mActivity.getSupportFragmentManager().findFragmentByTag(ReconnectDialog.getTagValue());
				if (reconnectDialog != null) {
					reconnectDialog.setLoadUrl(iLoadUrl);
					reconnectDialog.checkResponseCode(mResponseCode);
				}
				if (mResponseCode == 0 || mResponseCode == -1) {
					helperSessionTime.setmStartSessionTime(mStartSessionTime);
					helperSessionTime.setmResponseCode(mResponseCode);
					helperSessionTime.setmClientTime(MainActivity.mClientTime);
					helperSessionTime.notifyObservers();
					helperSessionKeyObservable.setSessionKey(mSessionKey);
					helperSessionKeyObservable.notifyObservers();
				} else {
					logger.warn("Smth happen with session");
					nativeAppError.showErrorOnWebSite(mResponseCode, mRedirectUrl);
				}
				lastResponseCode = mResponseCode;
				mShowPopUpImpl.dismissReconnectDialog();
			}
		};
		task.execute();
	}

	/**
	 * Example: a first call at time T with no pending time sets T+1800000 and arms an alarm. A
	 * later call at T+1900000, with that time already past, shows the popup at once instead. From
	 * KITKAT on, setExact is used because set may be delayed there.
	 */
	public void scheduleNextDialogShow() {
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent showDialogIntent = getShowDialogPendingIntent();
		if (allowExecute) {
			if (mDialogLastScheduledTime > 0 && mDialogLastScheduledTime < System.currentTimeMillis()) {
				showTimeDialog();
			} else {
				if (mDialogLastScheduledTime == 0) {
					mDialogLastScheduledTime = System.currentTimeMillis() + 1800000L;
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					am.set(AlarmManager.RTC, mDialogLastScheduledTime, showDialogIntent);
				} else {
					am.setExact(AlarmManager.RTC, mDialogLastScheduledTime, showDialogIntent);
				}
				logger.info("Scheduled dialog show at: " + new Date(mDialogLastScheduledTime));
			}
		} else {
			logger.debug("Session duration dialog was canceled. Cancel TimerTask");
			am.cancel(showDialogIntent);
		}
	}

	public void showTimeDialog() {
		// Cleared first, so the next scheduleNextDialogShow, triggered by the popup's click,
		// starts a fresh 30-minute delay.
		mDialogLastScheduledTime = 0;
		if (allowExecute) {
			logger.debug("ShowingTimeDialog");
			// Posting to the UI thread lets callers on any thread show the popup.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mShowPopUpImpl.dismissPopUp();
							scheduleNextDialogShow();
						}
					};
					mShowPopUpImpl.showPopUp(listener, mStartSessionTime, mSessionKey);
				}
			});
		} else {
			logger.debug("Session duration dialog was canceled. Cancel TimerTask");
		}
	}

	/**
	 * Only drops the receiver and leaves the alarms set; onPause is the method that cancels them.
	 */
	public void onActivityPaused() {
		unregisterTimersResultReceiver();
	}

	/**
	 * Cancelling works because the getters rebuild pending intents with the same action and
	 * request code as the ones that were armed.
	 */
	public void onPause() {
		logger.debug("Attempt to pause session duration scheduler");
		setAllowExecute(false);
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getSessionDurationPendingIntent());
		am.cancel(getShowDialogPendingIntent());
	}

	private void pause() {
		mShowPopUpImpl.dismissPopUp();
		onPause();
	}

	/**
	 * Leaving a game page dismisses the popup and stops the timers. Entering a game only updates
	 * the flag and does not start any timers here.
	 */
	public void updateOnDemand(String url, String sessionKey) {
		logger.info("updateOnDemand: " + url + "; sessionKey: " + (sessionKey != null ? "<hidden>" : null)
				+ "; is in game: " + mIsInGame);
		if (isInGame(url)) {
			logger.info("User is in game casino game");
		} else {
			logger.info("User left casino game (or didn't visited it)");
			pause();
		}
	}

	// Leaving a game page for another page of the site stops the session timers.
	private boolean isInGame(String url) {
		// Only a site URL without a game path ends the game state, and a URL outside the site
		// leaves mIsInGame as it is. For example, a URL with "/play/real/" sets it to true, while
		// the site's home page sets it to false and cancels the timers.
		if (mIsInGame && url.startsWith("https://www.gaming-site.example/") && !isContainGamePrefix(url)) {
			onPause();
			mIsInGame = false;
			mDialogLastScheduledTime = 0;
		} else if (isContainGamePrefix(url)) {
			mIsInGame = true;
		}
		return mIsInGame;
	}

	private boolean isContainGamePrefix(String url) {
		// The "/play/real/" check needs the leading slash, but the "play/free/" check does not.
		return url.contains("/play/real/") || url.contains("play/free/");
	}

	/**
	 * Clearing isSessionReceived makes the next login fetch the session again; pause dismisses the
	 * popup and cancels both alarms before the receiver is dropped.
	 */
	public void logOut() {
		logger.debug("Session duration log out");
		isSessionReceived = false;
		pause();
		unregisterTimersResultReceiver();
	}

	public boolean isIsInGame() {
		return mIsInGame;
	}

	public HelperSessionKeyObservable getHelperSessionKeyObservable() {
		return helperSessionKeyObservable;
	}

	public HelperSessionObservable getHelperSessionTime() {
		return helperSessionTime;
	}

	public void setAllowExecute(boolean allowExecute) {
		logger.debug(allowExecute ? "Allow to show Session duration dialog" : "Forbidding to show session duration dialog");
		this.allowExecute = allowExecute;
	}

	/**
	 * Leaving a game also drops any pending popup time, so the next game starts with a fresh
	 * delay.
	 */
	public void setmIsInGame(boolean mIsInGame) {
		this.mIsInGame = mIsInGame;
		if (!mIsInGame) {
			mDialogLastScheduledTime = 0;
		}
	}

	/**
	 * The receiver is registered before the alarms are armed, so it catches the session broadcast
	 * that fires immediately.
	 */
	public void startInGameTimers() {
		logger.info("Session - startInGameTimers()");
		registerTimersResultReceiver();
		setAllowExecute(true);
		startCheckSessionDuration();
		scheduleNextDialogShow();
	}

	/**
	 * Declared static, so it holds no reference to a scheduler and reaches it through getInstance,
	 * which throws if init never ran. A duration broadcast is ignored unless a game is active.
	 */
	private static class TimersResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			logger.info("onReceiveIntent: " + intent);
			SessionDurationScheduler instance = SessionDurationScheduler.getInstance();
			if (ACTION_UPDATE_SESSION_DURATION.equals(intent.getAction())) {
				if (instance.mIsInGame) {
					instance.reconnect();
				}
			} else if (ACTION_SHOW_DIALOG.equals(intent.getAction())) {
				instance.showTimeDialog();
			}
		}
	}


	@Override
	public void onUserLoggedIn() {

	}

	@Override
	public void onUserLoggedOut() {
		logOut();
	}

	public GameWebViewClient.UserLoginListener getLoginListener() {
		return this;
	}

	public int getResponseCode() {
		return lastResponseCode;
	}

	private Date getTimeInUTC() throws ParseException {
		final String DATE_NO_EST_FORMAT = "yyyy-MMM-dd HH:mm:ss";
		SimpleDateFormat sdfTime = new SimpleDateFormat(DATE_NO_EST_FORMAT);
		sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = sdfTime.format(new Date());
		SimpleDateFormat format = new SimpleDateFormat(DATE_NO_EST_FORMAT);
		return format.parse(str);
	}
}
