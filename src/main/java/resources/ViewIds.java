package resources;

import com.resortscasino.pro.R;

/**
 * The views of the SDK's video screen.
 */
public final class ViewIds {
    /** The media3 PlayerView. */
    public static final int media3PlayerView = R.id.media3_player_view;
    /** The ExoPlayer 2 PlayerView. */
    public static final int playerView = R.id.player_view;
    /** The close button. */
    public static final int closeButton = R.id.close_button;
    /** The loading spinner. */
    public static final int loadingIndicator = R.id.loading_indicator;

    private ViewIds() {
    }
}
