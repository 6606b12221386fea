/*
 * Holds the fields of one push message; the two flags are parsed from text by their setters, and
 * the other fields are stored as given.
 */
package push;

public class PushMessage {
    private Boolean alwaysDisplay;
    private Boolean external;
    private String payloadId;
    private String message;
    private String title;
    private String url;


    /**
     * Both Boolean getters return null until their setter has run; after that the value is never
     * null.
     */
    public Boolean getAlwaysDisplay() {
        return this.alwaysDisplay;
    }

    public Boolean getExternal() {
        return this.external;
    }

    public String getPayloadId() {
        return this.payloadId;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * The match ignores case, so "TRUE" or "Yes" give true. null, "1" or any other text gives
     * false, because equalsIgnoreCase called on a literal returns false for null.
     */
    public void setAlwaysDisplay(String alwaysDisplay) {
        this.alwaysDisplay = "true".equalsIgnoreCase(alwaysDisplay) || "yes".equalsIgnoreCase(alwaysDisplay);
    }

    public void setExternal(String external) {
        this.external = "true".equalsIgnoreCase(external) || "yes".equalsIgnoreCase(external);
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {this.url = url;}

    @Override
    public String toString() {
        return "\npayload : payload\nurl : " + this.url + "\nalwaysDisplay : " + this.alwaysDisplay + "\np : " + this.payloadId + "\nexternal : " + this.external + "push_title : " + this.title;
    }
}
