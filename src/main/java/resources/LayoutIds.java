package resources;

import com.resortscasino.pro.R;

/**
 * The layouts of the SDK's video screen.
 */
public final class LayoutIds {
    /** The media3 player screen. */
    public static final int media3PlayerLayout = R.layout.media3_player_layout;
    /** The ExoPlayer 2 player screen. */
    public static final int legacyPlayerLayout = R.layout.legacy_player_layout;

    private LayoutIds() {
    }
}
