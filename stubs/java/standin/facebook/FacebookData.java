/*
 * The Facebook stand-in's own small data set (users, friendships, albums, photos, likes and
 * comments) and the part of FQL the app sends: SELECT columns FROM table WHERE column = number, or
 * WHERE column IN (a nested SELECT of one column). Tests may change the data.
 */
package standin.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookData {
    public static final long OWNER = 100001L;
    public static final String OWNER_EMAIL = "ada@example.com";
    public static final String OWNER_PASSWORD = "analyze-me";
    /** The photo whose likers fill more than one page of 500. */
    public static final String POPULAR_PHOTO = "5002";

    private static final Pattern SELECT = Pattern.compile(
            "^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\s*(?:=\\s*(\\d+)|IN\\s*\\((.*)\\))\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Long> accounts = new HashMap<>();
    private final Map<String, List<JsonObject>> likers = new HashMap<>();
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    private int commentIds;

    FacebookData() {
        for (String table : Arrays.asList("user", "friend", "album", "photo")) {
            tables.put(table, new ArrayList<>());
        }
        addUser(OWNER, "Ada Lovelace", "ada", OWNER_EMAIL, OWNER_PASSWORD);
        String[][] friends = {{"Alan Turing", "alan"}, {"Grace Hopper", "grace"}, {"Edsger Dijkstra", "edsger"},
                {"Barbara Liskov", "barbara"}, {"Donald Knuth", "donald"}, {"Margaret Hamilton", "margaret"}};
        for (int i = 0; i < friends.length; i++) {
            addUser(OWNER + 1 + i, friends[i][0], friends[i][1], null, null);
            befriend(OWNER, OWNER + 1 + i);
        }
        addUser(100008L, "Ken Thompson", "ken", "ken@example.com", "unix-forever");

        row("album", "aid", "100001_1", "owner", OWNER);
        addPhoto("100001_1", "5001", "At the desk", 1500000000L);
        addPhoto("100001_1", POPULAR_PHOTO, "Analytical engine", 1500086400L);
        addPhoto("100001_1", "5003", "Notes", 1500172800L);

        for (long uid : new long[]{OWNER + 1, OWNER + 2, OWNER + 3, OWNER}) {
            addLike("5001", uid);
        }
        addComment("5001", OWNER + 1);
        addComment("5001", OWNER + 1);
        addComment("5001", OWNER + 2);
        addComment("5001", OWNER);
        addLike(POPULAR_PHOTO, OWNER + 2);
        for (int i = 0; i < 505; i++) {
            JsonObject fan = new JsonObject();
            fan.addProperty("id", String.valueOf(900000 + i));
            fan.addProperty("name", "Fan " + i);
            likers.get(POPULAR_PHOTO).add(fan);
        }
        addComment(POPULAR_PHOTO, OWNER + 3);
        addComment("5003", OWNER + 2);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    private void row(String table, Object... keyValues) {
        tables.get(table).add(map(keyValues));
    }

    public synchronized void addUser(long uid, String name, String username, String email, String password) {
        row("user", "uid", uid, "name", name, "pic", "https://graph.facebook.com/" + uid + "/picture", "username", username);
        if (email != null) {
            accounts.put(email, uid);
            passwords.put(email, password);
        }
    }

    public synchronized void setPicture(long uid, String pic) {
        for (Map<String, Object> user : tables.get("user")) {
            if (user.get("uid").equals(uid)) {
                user.put("pic", pic);
            }
        }
    }

    public synchronized void addPhoto(String aid, String objectId, String caption, long created) {
        row("photo", "pid", aid + "_" + objectId, "aid", aid,
                "src_small", "https://graph.facebook.com/photos/" + objectId + "_s.jpg",
                "src_big", "https://graph.facebook.com/photos/" + objectId + "_b.jpg",
                "link", "https://www.facebook.com/photo.php?fbid=" + objectId, "caption", caption,
                "created", created, "modified", created + 3600, "object_id", objectId);
        likers.put(objectId, new ArrayList<>());
        comments.put(objectId, new ArrayList<>());
    }

    public synchronized void befriend(long uid1, long uid2) {
        row("friend", "uid1", uid1, "uid2", uid2);
        row("friend", "uid1", uid2, "uid2", uid1);
    }

    public synchronized void unfriend(long uid1, long uid2) {
        tables.get("friend").removeIf(f -> (f.get("uid1").equals(uid1) && f.get("uid2").equals(uid2))
                || (f.get("uid1").equals(uid2) && f.get("uid2").equals(uid1)));
    }

    public synchronized void addLike(String objectId, long uid) {
        JsonObject liker = new JsonObject();
        liker.addProperty("id", String.valueOf(uid));
        liker.addProperty("name", nameOf(uid));
        likers.get(objectId).add(liker);
    }

    public synchronized void addComment(String objectId, long authorUid) {
        JsonObject author = new JsonObject();
        author.addProperty("id", String.valueOf(authorUid));
        author.addProperty("name", nameOf(authorUid));
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "comment_" + (++commentIds));
        comment.add("author", author);
        comments.get(objectId).add(comment);
    }

    public synchronized List<Long> friendsOf(long uid) {
        List<Long> friends = new ArrayList<>();
        for (Map<String, Object> f : tables.get("friend")) {
            if (f.get("uid1").equals(uid)) {
                friends.add((Long) f.get("uid2"));
            }
        }
        return friends;
    }

    private String nameOf(long uid) {
        for (Map<String, Object> user : tables.get("user")) {
            if (user.get("uid").equals(uid)) {
                return (String) user.get("name");
            }
        }
        return "User " + uid;
    }

    synchronized Long findAccount(String email, String password) {
        return password != null && password.equals(passwords.get(email)) ? accounts.get(email) : null;
    }

    synchronized boolean hasObject(String objectId) {
        return likers.containsKey(objectId);
    }

    synchronized List<JsonObject> likers(String objectId) {
        return new ArrayList<>(likers.get(objectId));
    }

    synchronized List<JsonObject> comments(String objectId) {
        return new ArrayList<>(comments.get(objectId));
    }

    /** Runs an FQL query; an answer is an array of rows, or an error object. */
    synchronized JsonElement query(String fql) {
        try {
            JsonArray answer = new JsonArray();
            for (Map<String, Object> row : select(fql)) {
                JsonObject item = new JsonObject();
                for (Map.Entry<String, Object> column : row.entrySet()) {
                    if (column.getValue() instanceof Number) {
                        item.addProperty(column.getKey(), (Number) column.getValue());
                    } else {
                        item.addProperty(column.getKey(), (String) column.getValue());
                    }
                }
                answer.add(item);
            }
            return answer;
        } catch (IllegalArgumentException e) {
            return FacebookStandIn.error(601, "Parser error: " + e.getMessage());
        }
    }

    private List<Map<String, Object>> select(String fql) {
        Matcher m = SELECT.matcher(fql);
        if (!m.matches() || !tables.containsKey(m.group(2).toLowerCase())) {
            throw new IllegalArgumentException("unexpected query " + fql);
        }
        List<String> columns = new ArrayList<>();
        for (String column : m.group(1).split(",")) {
            columns.add(column.trim());
        }
        List<String> allowed = new ArrayList<>();
        if (m.group(4) != null) {
            allowed.add(m.group(4));
        } else {
            for (Map<String, Object> inner : select(m.group(5))) {
                if (inner.size() != 1) {
                    throw new IllegalArgumentException("a nested query selects one column");
                }
                allowed.add(String.valueOf(inner.values().iterator().next()));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : tables.get(m.group(2).toLowerCase())) {
            if (!row.containsKey(m.group(3))) {
                throw new IllegalArgumentException("unknown column " + m.group(3));
            }
            if (allowed.contains(String.valueOf(row.get(m.group(3))))) {
                Map<String, Object> selected = new LinkedHashMap<>();
                for (String column : columns) {
                    if (!row.containsKey(column)) {
                        throw new IllegalArgumentException("unknown column " + column);
                    }
                    selected.put(column, row.get(column));
                }
                rows.add(selected);
            }
        }
        return rows;
    }
}
