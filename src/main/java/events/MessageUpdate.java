/*
 * Holds a status code, message text, a changed flag and a URL. The constructor sets them once and
 * nothing reassigns them. The changed flag has no getter.
 */
package events;

public class MessageUpdate{
    private int code;
    private String message;
    private boolean changed;
    private String url;

    public MessageUpdate(int code, String message, boolean changed, String url){
        this.code = code;
        this.message = message;
        this.changed = changed;
        this.url = url;
    }

    public int getCode(){
        return code;
    }

    public String getMessage(){
        return message;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString(){
        // Puts message, changed and url on separate lines and ends with a period; code is not
        // included.
        return "message : " + message + ",\n" +
                "changed : " + changed + ",\n" +
                "url : " + url + ".";
    }
}
