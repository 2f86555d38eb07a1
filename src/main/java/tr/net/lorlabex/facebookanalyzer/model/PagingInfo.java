package tr.net.lorlabex.facebookanalyzer.model;

/**
 * Holds the cursors and page URLs of one paged result; any of them may be null.
 */
public class PagingInfo {
    public String startCursor;
    public String endCursor;
    public String nextUrl;
    public String previousUrl;

    public PagingInfo(String startCursor, String endCursor, String nextUrl, String previousUrl) {
        this.startCursor = startCursor;
        this.endCursor = endCursor;
        this.nextUrl = nextUrl;
        this.previousUrl = previousUrl;
    }

    /**
     * True when either cursor equals the literal marker string below.
     */
    public boolean hasInitialCursor() {
        return "intial-cursor".equals(startCursor) || "intial-cursor".equals(endCursor);
    }
}
