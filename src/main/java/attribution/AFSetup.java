package attribution;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkResult;

import org.greenrobot.eventbus.EventBus;

import afevents.AFParamsEvent;
import timber.log.Timber;

/** Takes the btag (af_sub4) from AppsFlyer's deep-link data, stores it and announces it. */
public class AFSetup {
    private static Context appContext;

    /** Gives the application context the stored attribution state lives in (CasinoApplication). */
    public static void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Subscribes to AppsFlyer's deep-link data. */
    public static void init() {
        AppsFlyerLib.getInstance().subscribeForDeepLink(AFSetup::onDeepLinking);
    }

    /**
     * Stores a new af_sub4 as the btag and posts it as a sticky AFParamsEvent, unless a btag was
     * already applied to the main page.
     */
    static void onDeepLinking(DeepLinkResult result) {
        if (result.getStatus() != DeepLinkResult.Status.FOUND || result.getDeepLink() == null) {
            Timber.tag("AppsFlyer").d("Deep link: %s", result.getStatus());
            return;
        }
        String afSub4 = result.getDeepLink().getAfSub4();
        if (TextUtils.isEmpty(afSub4) || appContext == null || AFUtils.isBtagLoaded(appContext)) {
            return;
        }
        AFUtils.saveBtag(appContext, afSub4);
        EventBus.getDefault().postSticky(new AFParamsEvent(afSub4));
    }
}
