package tr.net.lorlabex.facebookanalyzer.model;

/**
 * Holds the likers and comments cursors of one photo's feedback and the ids that address it;
 * any of them may be null.
 */
public class PagingInfo {
    public String likersCursor;
    public String commentsCursor;
    public String feedbackId;
    public String objectId;

    public PagingInfo(String likersCursor, String commentsCursor, String feedbackId, String objectId) {
        this.likersCursor = likersCursor;
        this.commentsCursor = commentsCursor;
        this.feedbackId = feedbackId;
        this.objectId = objectId;
    }

    /**
     * True when either cursor equals the literal marker string below.
     */
    public boolean hasInitialCursor() {
        return "initial-cursor".equals(likersCursor) || "initial-cursor".equals(commentsCursor);
    }
}
