package placement;

/**
 * Where a permission interstitial is shown: the prompt or the settings screen, for notifications
 * or location.
 */
public enum Placement {
    PLACEMENT_NOTIFICATION_PROMPT,
    PLACEMENT_NOTIFICATION_SETTINGS,
    PLACEMENT_LOCATION_PROMPT,
    PLACEMENT_LOCATION_SETTINGS;

    /**
     * The rank of the placement when requests are ordered; lower comes first.
     *
     * @return the rank
     */
    public int order() {
        return ordinal();
    }
}
