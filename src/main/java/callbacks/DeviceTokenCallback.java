package callbacks;

/**
 * Told whether a device token registration reached the push platform.
 */
public interface DeviceTokenCallback {

    /**
     * Called once the registration request has finished.
     *
     * @param registered true when the push platform accepted the registration
     */
    void onComplete(boolean registered);
}
