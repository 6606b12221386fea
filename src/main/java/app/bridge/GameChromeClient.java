package app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalvatro.MainActivity;

import timber.log.Timber;

/** The game WebView's chrome client: opens the system file chooser for the page's file inputs. */
public class GameChromeClient extends WebChromeClient {
    /** Request code MainActivity.onActivityResult answers the file chooser with. */
    private static final int FILE_CHOOSER_REQUEST = 100;
    private final Activity activity;

    /**
     * @param activity the activity that receives the chooser's result
     * @param webView  the WebView this client serves
     */
    public GameChromeClient(Activity activity, WebView webView) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (MainActivity.fileChooserCallback != null) {
            MainActivity.fileChooserCallback.onReceiveValue(null);
        }
        MainActivity.fileChooserCallback = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "No file chooser");
            MainActivity.fileChooserCallback = null;
            return false;
        }
        return true;
    }
}
