package p7;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Stand-in for the Tune attribution SDK's event builder (not the real SDK, which is not served):
 * collects what it is given and, on send, logs the event instead of reporting it.
 */
public class TuneEventBuilder {
    private final TuneEventType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** @param type the event type */
    public TuneEventBuilder(TuneEventType type) {
        this.type = type;
    }

    /** @param currencyCode ISO 4217 code of the revenue */
    public TuneEventBuilder setCurrencyCode(String currencyCode) {
        values.put("currencyCode", currencyCode);
        return this;
    }

    /** @param revenue the event's revenue */
    public TuneEventBuilder setRevenue(double revenue) {
        values.put("revenue", revenue);
        return this;
    }

    /** Adds a custom parameter. */
    public TuneEventBuilder addParam(String name, String value) {
        values.put(name, value);
        return this;
    }

    /** @param userId the user the event belongs to */
    public TuneEventBuilder setUserId(String userId) {
        values.put("userId", userId);
        return this;
    }

    /** @param description a description of the event */
    public TuneEventBuilder setDescription(String description) {
        values.put("description", description);
        return this;
    }

    /** Logs the event with everything it was given. */
    public void send(Context context) {
        Timber.tag("Tune").i("send %s %s", type, values);
    }
}
