package tr.net.lorlabex.facebookanalyzer.model;

import java.util.Date;

/**
 * Mutable holder for one user's friend counts, profile and engagement totals.
 */
public class FriendStats {
    private String name;
    private int count;
    private String subtitle;
    private String title;
    private UserProfile profile;
    private Date date;
    private boolean gained;
    private boolean lost;
    private boolean selected;
    private int commentsCount;
    private int likesCount;

    public void setSelected(boolean selected) {
        this.selected = selected;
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
     * Plain int sum, for example 12 likes plus 3 comments gives 15. Very large counts would wrap
     * around.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public boolean isLost() {
        return lost;
    }

    public void setLost(boolean lost) {
        this.lost = lost;
    }

    public boolean isGained() {
        return gained;
    }

    public void setGained(boolean gained) {
        this.gained = gained;
    }

    /**
     * Returns the profile's hometown field. It throws NullPointerException when no profile has
     * been set.
     */
    public String getProfileName(){
        return getProfile().getHometown();
    }
}
