package core;

/**
 * The text and campaign of a local notification, as the split test settled them.
 */
public class NotificationContent {
    private final String text;
    private final String campaign;

    public NotificationContent(String text, String campaign) {
        this.text = text;
        this.campaign = campaign;
    }

    /** The notification's text. */
    public String getText() {
        return text;
    }

    /** The campaign the notification belongs to. */
    public String getCampaign() {
        return campaign;
    }
}
