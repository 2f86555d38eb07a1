/*
 * Gson fills these private fields by reflection from JSON keys of the same names; with getters
 * only, parsing is their only source.
 */
package tr.net.lorlabex.facebookanalyzer.entitygson;

/**
 * A user row of an FQL answer, as Gson reads it.
 */
public class FacebookUser {
    private long uid;
    private String name;
    private String pic;
    private String username;

    public long getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public String getUsername() {
        return username;
    }
}
