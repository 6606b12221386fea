/*
 * Turns a message and its metadata into a posted Android notification. showLocalNotification and
 * showGeoNotification each reduce their input to a text, a metadata Bundle, a hash and optional
 * extras, then call the private buildNotification. buildNotification sets text, title, action
 * buttons, color, icons, sound, style and the tap intent before posting. applySound serves only
 * buildNotification, and its result picks the value passed to setDefaults. All collaborators are
 * fixed at construction and no method changes them.
 */
package app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.prefs.PushPrefs;
import display.DefaultTitleProvider;
import display.PendingIntentFactory;
import logging.Logger;
import network.ApiClient;
import sdk.core.SdkOptions;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Builds and shows local and geo notifications, including their action buttons, sound and big picture style.
 */
public class LocalNotificationDisplayer {
	/**
	 * Used for the builder, every Intent, resource lookups and the package name in applySound.
	 */
	private Context context;
	/**
	 * Supplies the channel id, small icon, notification id, icon background color and large icon
	 * resource.
	 */
	private PushPrefs settings;
	/**
	 * Fetches the big-picture bitmap; an IOException from it only drops the picture.
	 */
	private ApiClient imageLoader;
	/**
	 * May be null, in which case the notification is logged as undeliverable instead of posted.
	 */
	private NotificationManager notificationManager;
	/**
	 * Builds only the tap content intent; the two action button intents come from
	 * TaskStackBuilder.
	 */
	private PendingIntentFactory pendingIntentFactory;
	private SdkOptions sdkOptions;
	/**
	 * Supplies the title whenever no message content is given, which is the case for both callers.
	 */
	private DefaultTitleProvider defaultTitleProvider;


	public LocalNotificationDisplayer(Context context, PushPrefs settings, ApiClient imageLoader, NotificationManager notificationManager, PendingIntentFactory pendingIntentFactory, SdkOptions sdkOptions, DefaultTitleProvider defaultTitleProvider) {
		this.context = context;
		this.settings = settings;
		this.imageLoader = imageLoader;
		this.notificationManager = notificationManager;
		this.pendingIntentFactory = pendingIntentFactory;
		this.sdkOptions = sdkOptions;
		this.defaultTitleProvider = defaultTitleProvider;
	}

	/**
	 * Builds and posts one notification. Only text and metadata are required; any other argument
	 * may be null, which skips the matching extra, button set or class lookup.
	 */
	private void buildNotification(
			@NonNull String text,
            String messageContent,
            @NonNull Bundle metadata,
            String phash,
			String notificationActivity,
			String notificationActionType,
            String eventJson1,
            String eventJson2,
			String deeplinkUrl1,
			String deeplinkUrl2,
			String deeplinkApp1,
			String deeplinkApp2,
			String streamId
	) {
		NotificationCompat.Builder builder = (new NotificationCompat.Builder(this.context, this.settings.getNotificationChannelId()))
				.setContentText(text)
				.setSmallIcon(this.settings.getAppIconRes())
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true);

		// One id serves as the notify id, the content intent's request code and the base of both
		// action request codes. Posting again with an id that is still shown replaces that
		// notification.
		final int notification_id = this.settings.getLastNotificationId();

		// The interstitial activity receives both action buttons and is also the default target of
		// the tap intent.
		Class onNotificationIntentTargetClass = this.sdkOptions.getInterstitialActivityClass();
		Intent onNotificationIntent = new Intent(context,onNotificationIntentTargetClass);

		// Event JSON is copied whenever it is non-null, even if empty. The deeplinks and stream id
		// below are copied only when non-empty.
		if (eventJson1 != null) onNotificationIntent.putExtra("ol_event_1",eventJson1);
		if (eventJson2 != null) onNotificationIntent.putExtra("ol_event_2",eventJson2);

		if (deeplinkUrl1!=null && !deeplinkUrl1.isEmpty()) onNotificationIntent.putExtra("ol_deeplink_url_1",deeplinkUrl1);
		if (deeplinkUrl2!=null && !deeplinkUrl2.isEmpty()) onNotificationIntent.putExtra("ol_deeplink_url_2",deeplinkUrl2);

		if (deeplinkApp1!=null && !deeplinkApp1.isEmpty()) onNotificationIntent.putExtra("ol_deeplink_app_1",deeplinkApp1);
		if (deeplinkApp2!=null && !deeplinkApp2.isEmpty()) onNotificationIntent.putExtra("ol_deeplink_app_2",deeplinkApp2);

		if (streamId!=null && !streamId.isEmpty()) onNotificationIntent.putExtra("ol_stream_id",streamId);

		// Marks the intent as accept. phash travels under the key p both here and in the tap
		// intent.
		onNotificationIntent.putExtra("notification_id",notification_id);
		onNotificationIntent.putExtra("NOTIFICATION_ACTION","1");
		onNotificationIntent.putExtra("p",phash);

		// accept and decline wrap the same Intent. Request codes 2*id and 2*id+1 keep them apart,
		// and from the buttons of other notifications.
		PendingIntent accept = TaskStackBuilder
				.create(this.context)
				.addNextIntentWithParentStack(onNotificationIntent)
				.getPendingIntent(2 * notification_id, 167772160);

		// Changed only after accept was requested, so accept carries action 1 and decline carries
		// action 2. Moving this line earlier would give both buttons action 2.
		onNotificationIntent.putExtra("NOTIFICATION_ACTION","2");

		// For notification_id 7 the accept code is 14 and the decline code is 15, while
		// notification 8 starts at 16, so no codes overlap.
		PendingIntent decline = TaskStackBuilder
				.create(this.context)
				.addNextIntentWithParentStack(onNotificationIntent)
				.getPendingIntent(2 * notification_id + 1, 167772160);

		// The action type picks the button labels. A null or unmatched type, as in every geo
		// notification, adds no buttons, and Objects.equals keeps the null case from throwing.
		if(Objects.equals(notificationActionType,"ACCEPT")){

			// Every branch adds accept first with the overlay icon and decline second with the
			// clear-all icon; only the labels differ.
			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Accept", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Decline", decline);

		}else if(Objects.equals(notificationActionType,"YES")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Yes", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "No", decline);


		}else if(Objects.equals(notificationActionType,"MORE")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "More", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "No Thanks", decline);

		}else if(Objects.equals(notificationActionType,"REDEEM")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Redeem now", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Later", decline);

		}else if(Objects.equals(notificationActionType,"SPIN")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Spin Now", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Later", decline);

		}else if(Objects.equals(notificationActionType,"OPT_IN")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Opt-In", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}else if(Objects.equals(notificationActionType,"TAKE_ME")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Take Me There", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}else if(Objects.equals(notificationActionType,"PLAY")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Play Now", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Remind Me Later", decline);

		}else if(Objects.equals(notificationActionType,"TICKETS")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Tickets", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Remind Me Later", decline);

		}else if(Objects.equals(notificationActionType,"LEARN_MORE")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Learn More", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}else if(Objects.equals(notificationActionType,"LIKE")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Like", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Dislike", decline);

		}else if(Objects.equals(notificationActionType,"REMIND")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Remind Me", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Don’t Remind Me", decline);

		}else if(Objects.equals(notificationActionType,"SHOW")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Show Me", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}else if(Objects.equals(notificationActionType,"ADD")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Add", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "No Thanks", decline);

		}else if(Objects.equals(notificationActionType,"ODDS")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Odds", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "No Thanks", decline);

		}else if(Objects.equals(notificationActionType,"RACE")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Race", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}else if(Objects.equals(notificationActionType,"MATCH")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Match", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}else if(Objects.equals(notificationActionType,"MY_BETS")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Bets", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}else if(Objects.equals(notificationActionType,"MY_WAGERS")){

			builder
					.addAction(android.R.drawable.ic_notification_overlay, "Wagers", accept)
					.addAction(android.R.drawable.ic_notification_clear_all, "Not Now", decline);

		}


		String contentTitle = messageContent;
		if (contentTitle == null || contentTitle.isEmpty()) {
			contentTitle = this.defaultTitleProvider.getDefaultTitle();
		}

		// BigTextStyle shows the full text when expanded. A big picture loaded below replaces this
		// style, because the builder keeps only the last style set.
		builder
				.setContentTitle(contentTitle)
				.setStyle((new NotificationCompat.BigTextStyle()).setBigContentTitle(contentTitle).bigText(text));

		// A value of -1 skips setColor; any other value, including 0, is applied.
		int iconBackgroundColor = this.settings.getIconBackgroundColor();
		if (iconBackgroundColor != -1) {
			builder.setColor(iconBackgroundColor);
		}

		// The icon cache is read as a drawable resource id, and -1 skips it. A resource that fails
		// to decode leaves the large icon out.
		if (this.settings.getIconCache() != -1) {
			Bitmap largeIcon = BitmapFactory.decodeResource(this.context.getResources(), this.settings.getIconCache());
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);
			}
		}

		// applySound must run first, because its result picks the value passed to setDefaults.
		boolean soundSet = this.applySound(builder, metadata);
		builder.setDefaults(!soundSet ? 7 : 6);

		// An IOException while fetching keeps the big-text style and still posts the notification.
		// Any other exception propagates and nothing is posted.
		String bigPictureUrl = metadata.getString("big_picture");
		if (bigPictureUrl != null && !bigPictureUrl.isEmpty()) {
			try {
				Bitmap bigPicture = this.imageLoader.fetchBitmap(bigPictureUrl);
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
				bigPictureStyle.setBigContentTitle(contentTitle);
				bigPictureStyle.bigPicture(bigPicture);
				bigPictureStyle.setSummaryText(text);
				builder.setStyle(bigPictureStyle);
			} catch (IOException e) {
				Logger.error("Failed to load image for BigPicture style notification", e);
			}
		}

		// Defaults to the interstitial class. A name that does not resolve is logged and the
		// default is kept, so a bad name never stops posting.
		Class<?> clazz = onNotificationIntentTargetClass;
		if (notificationActivity != null) {
			try {
				clazz = Class.forName(notificationActivity);
			} catch (ClassNotFoundException e) {
				Logger.error("Could not find class " + notificationActivity + " that was provided as the notification activity. Using default class " + clazz + " instead.", e);
			}
		}

		Intent intent = new Intent(this.context, clazz);
		intent.putExtra("p", phash);
		// Metadata extras are added after p, so a metadata entry named p replaces the phash.
		intent.putExtras(metadata);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code is the notification id itself, so each id keeps its own tap intent.
		PendingIntent contentIntent = this.pendingIntentFactory.create(this.context, notification_id, intent, 1107296256);
		builder.setContentIntent(contentIntent);

		if (this.notificationManager != null) {
			Notification notification = builder.build();
			// Assigns rather than ORs, so the flags field holds FLAG_AUTO_CANCEL alone after this
			// line.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(notification_id, notification);
		} else {
			Logger.warning("Could not deliver notification because the NotificationManager was null!");
		}

	}

	/**
	 * Returns true only when the metadata names a sound that resolves to a raw resource and its
	 * URI was set on the builder. A missing or empty name, or an unknown resource, returns false.
	 */
	private boolean applySound(NotificationCompat.Builder builder, Bundle metadata) {

		String sound = metadata.getString("sound");
		if (sound != null && !sound.isEmpty()) {
			Resources resources = this.context.getResources();
			// getIdentifier returns 0 for a name with no raw resource, which the check below
			// treats as not found.
			int soundId = resources.getIdentifier(sound, "raw", this.context.getPackageName());
			if (soundId <= 0) {
				Logger.warning("Could not find notification sound resource with name: " + sound);
				return false;
			} else {
				// The URI is assembled from the resolved id: scheme android.resource, the owning
				// package as authority, then the type and entry name. A raw resource named chime
				// therefore ends in the path raw/chime.
				Uri soundResourceUri = (new Uri.Builder()).scheme("android.resource").authority(resources.getResourcePackageName(soundId)).appendPath(resources.getResourceTypeName(soundId)).appendPath(resources.getResourceEntryName(soundId)).build();
				Logger.debug("Setting notification sound resource URI: " + soundResourceUri);
				builder.setSound(soundResourceUri);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * activityClassName is passed on as the notification activity class name, and message becomes the
	 * notification text. The metadata's ol_action_type names the two action buttons, and its
	 * ol_event_*, ol_deeplink_* and ol_stream_id go with them.
	 */
	public void showLocalNotification(@NonNull String message, @NonNull Map<String, String> metadata, String phash, String activityClassName) {
		// A null map still yields an empty Bundle. The metadata lookups below then return null,
		// and the notification gets no buttons, events or deeplinks.
		Bundle metadataBundle = BundleUtils.mapToBundle(metadata);
		Logger.debug("Displaying local notification with text:\n" + message + "\nMetadata: " + metadataBundle + "\nphash: " + phash + "\nNotification Activity: " + activityClassName);
		// messageContent is always null here, so the title comes from the default title provider.
		this.buildNotification(message,null,metadataBundle,phash,activityClassName,metadataBundle.getString("ol_action_type"),metadataBundle.getString("ol_event_1"),metadataBundle.getString("ol_event_2"),metadataBundle.getString("ol_deeplink_url_1"),metadataBundle.getString("ol_deeplink_url_2"),metadataBundle.getString("ol_deeplink_app_1"),metadataBundle.getString("ol_deeplink_app_2"),metadataBundle.getString("ol_stream_id"));

	}

	public void showGeoNotification(JSONObject notificationMessageContent) {
		Logger.debug("Displaying geo notification JSON payload:\n" + notificationMessageContent);
		// optString yields an empty string for missing keys, so a payload without pushtext still
		// posts, with empty text.
		String title = notificationMessageContent.optString("pushtext");
		String phash = notificationMessageContent.optString("phash");
		// messagecontent is URL-decoded and parsed as JSON into the metadata. An empty value gives
		// an empty Bundle, while malformed JSON escapes from this method unchecked.
		Bundle bundle = BundleUtils.jsonToBundle(Uri.decode(notificationMessageContent.optString("messagecontent")));
		// Geo notifications pass no title, activity, action type or extras, so they open the
		// interstitial activity and show no buttons.
		this.buildNotification(title, null, bundle, phash,null,null,null,null,null,null,null,null,null);

	}

}
