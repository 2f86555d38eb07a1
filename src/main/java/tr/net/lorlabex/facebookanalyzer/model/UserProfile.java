/*
 * Mutable bean of seven string fields, each with a getter and a setter. FriendStats.getUserId
 * reads the user id from here.
 */
package tr.net.lorlabex.facebookanalyzer.model;

/**
 * The session of a signed-in user. Every field is kept as a raw string. None is parsed or
 * validated here, including the e-mail.
 */
public class UserProfile{
    /**
     * Every field stays null until its setter is called, and each getter returns exactly what was
     * set.
     */
    private String sessionKey;
    private String secret;
    private String accessToken;
    private String machineId;
    private String userStorageKey;
    /**
     * A string, unlike the int id in FriendStats.
     */
    private String userId;
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getUserStorageKey() {
        return userStorageKey;
    }

    public void setUserStorageKey(String userStorageKey) {
        this.userStorageKey = userStorageKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
