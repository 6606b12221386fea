package afevents;

/** Bus event: AppsFlyer's conversion data arrived with its af_sub4 (btag) value. */
public class AFParamsEvent {
    private final String afSub4;

    /** @param afSub4 the af_sub4 value of the conversion data, may be null */
    public AFParamsEvent(String afSub4) {
        this.afSub4 = afSub4;
    }

    /** @return the af_sub4 value */
    public String getAfSub4() {
        return afSub4;
    }
}
