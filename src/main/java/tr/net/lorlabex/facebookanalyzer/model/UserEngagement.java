/*
 * One user's like and comment counts, with the username used only in the toString output.
 */
package tr.net.lorlabex.facebookanalyzer.model;

public class UserEngagement {
    private String username;
    private int likesCount;
    private int commentsCount;

    public void setUsername(String username) {
        this.username = username;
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

    @Override
    public String toString() {
        // For example, user a with 3 likes and 1 comment prints "Username: a, Likes Count: 3,
        // Comments Count: 1". An unset username prints as null.
        return "Username: " + username + ", Likes Count: " + likesCount + ", Comments Count: " + commentsCount;
    }
}
