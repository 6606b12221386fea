/*
 * Value object carrying a message, button text, URL, sender and session key. The constructor sets
 * all five and only getters are offered.
 */
package events;

public class TaxEvent{

    private String message;
    private String buttonText;
    private String url;
    private String from;
    
    private String sessionKey;

    /**
     * Parameters arrive in the order message, buttonText, url, from, sessionKey; all are Strings,
     * so swapping two still compiles.
     */
    public TaxEvent(String message, String buttonText, String url, String from, String sessionKey) {
        this.message = message;
        this.buttonText = buttonText;
        this.url = url;
        this.from = from;
        this.sessionKey = sessionKey;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
    
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public String toString() {
        // Fields appear in a different order than the constructor takes them, and the session key
        // is labelled mSessionKey.
        return "TaxEvent{" +
                "message='" + message + '\'' +
                ", url='" + url + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", from='" + from + '\'' +
                ", mSessionKey='" + sessionKey + '\'' +
                '}';
    }
}
