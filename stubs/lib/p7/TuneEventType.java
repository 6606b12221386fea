package p7;

/** Stand-in for the Tune attribution SDK's event types (not the real SDK): the two the app sends. */
public enum TuneEventType {
    PURCHASE,
    COMPLETE_REGISTRATION
}
