/*
 * Plain data holder for one user's stored snapshot: picture, names, login profile, a date,
 * start-up flags, and like and comment totals. getTotalEngagements derives the sum of the two
 * counts, and getUserId reads through the attached profile.
 */
package tr.net.lorlabex.facebookanalyzer.model;

import java.util.Date;

public class FriendStats {
    private String pictureUrl;
    /**
     * A numeric id, separate from the string user id held in the profile.
     */
    private int id;
    private String fullName;
    private String username;
    private UserProfile profile;
    /**
     * Held by reference: the getter and setter neither copy nor check it, so changing the returned
     * Date changes this object.
     */
    private Date date;
    /**
     * Both flags default to false until set.
     */
    private boolean updateOnStart;
    private boolean firstLoginMade;
    private boolean showEngagementNotification;
    private int commentsCount;
    private int likesCount;

    public void setShowEngagementNotification(boolean showEngagementNotification) {
        this.showEngagementNotification = showEngagementNotification;
    }


    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    /**
     * Sum of likes and comments; for example, 12 likes and 5 comments give 17. The int addition
     * wraps past Integer.MAX_VALUE.
     */
    public int getTotalEngagements(){
        return likesCount + commentsCount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public boolean isFirstLoginMade() {
        return firstLoginMade;
    }

    public void setFirstLoginMade(boolean firstLoginMade) {
        this.firstLoginMade = firstLoginMade;
    }

    public boolean isUpdateOnStart() {
        return updateOnStart;
    }

    public void setUpdateOnStart(boolean updateOnStart) {
        this.updateOnStart = updateOnStart;
    }

    /**
     * Returns the profile's user id. It throws NullPointerException when no profile has
     * been set.
     */
    public String getUserId(){
        return getProfile().getUserId();
    }
}
