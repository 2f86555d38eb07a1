/*
 * Stores a friend analyzer's data in one SQLCipher database opened with the key held in ApiKeys.
 * Some tables are shared (accounts, parameters, change history and gain/loss totals), and others
 * are per account, with the account id at the end of their names. Friend lists, media and
 * statistics follow the same staging pattern: rows go into a temp table, then a commit or merge
 * step moves them into the tables the page readers query. updateFriendDiffs compares the CUR and
 * IN id lists to record changes in USER_HISTORY and TOTALS_DIF. Apart from schema creation, reads
 * and writes go through the two handles the singleton opens when it is built.
 */
package tr.net.lorlabex.facebookanalyzer.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import tr.net.lorlabex.facebookanalyzer.entitygson.FacebookUser;
import tr.net.lorlabex.facebookanalyzer.entitygson.Photo;
import tr.net.lorlabex.facebookanalyzer.model.FriendDifference;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.model.UserEngagement;
import tr.net.lorlabex.facebookanalyzer.model.UserProfile;
import tr.net.lorlabex.facebookanalyzer.util.ApiKeys;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

/**
 * Extends SQLCipher's SQLiteOpenHelper, so onCreate runs the first time a handle is opened on a
 * missing database file. That happens inside the private constructor.
 */
public class AnalyzerDatabase extends SQLiteOpenHelper {

    /**
     * This is the only schema version, and onUpgrade is empty, so raising this value would call it
     * without changing any table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "facebook_analyzer.db";
    private static final String APPLICATION_TBL = "APPLICATION";
    private static final String PARAMETERS_TBL = "PARAMETERS";
    /**
     * Prefixes ending in an underscore get the account id appended directly. For example,
     * ALL_USER_LISTS_ with id 42 gives ALL_USER_LISTS_42.
     */
    private static final String ALL_USER_LISTS_TBL = "ALL_USER_LISTS_";
    private static final String TBL_CUR_USER_LISTS_TBL = "TBL_CUR_USER_LISTS_";
    private static final String TBL_IN_USER_LISTS_TBL = "TBL_IN_USER_LISTS_";
    private static final String TBL_TMP_USER_LISTS_TBL = "TBL_TMP_USER_LISTS_";
    private static final String TEMP_MEDIA_LISTS_TBL = "TEMP_MEDIA_LISTS_";
    private static final String CUR_MEDIA_LISTS_TBL = "CUR_MEDIA_LISTS_";
    /**
     * TOTALS_DIF, USER_HISTORY, APPLICATION and PARAMETERS are single shared tables. Their rows
     * are told apart by the USER_ID or PARAMETER_NAME column, not by table name.
     */
    private static final String TOTALS_DIF_TBL = "TOTALS_DIF";
    private static final String USER_HISTORY_TBL = "USER_HISTORY";
    /**
     * The two statistics names take an extra "_" before the account id, giving for example
     * TMP_USER_STATISTICS_42, unlike the list and media prefixes above.
     */
    private static final String TMP_USER_STATISTICS = "TMP_USER_STATISTICS";
    private static final String CUR_USER_STATISTICS = "CUR_USER_STATISTICS";

    /**
     * Set on every getInstance call. ensureKey reads it through Utils.loadConfig, and onCreate's
     * per-account table creation reads it through AppPreferences, so it must be set before the
     * constructor runs, which getInstance does.
     */
    private static Context context;
    private static AnalyzerDatabase instance;

    /**
     * Both handles are opened in openDatabases with the same key. Every query checks readDatabase
     * for null first and then returns its empty or default result. Among the writers, only
     * saveStatistics and commitStatistics check writeDatabase.
     */
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;

    /**
     * Stores the context and rechecks the key on every call, but builds the helper only once. If
     * construction throws SQLiteException, the trace is printed, instance stays null and null is
     * returned, and the next call tries again.
     */
    public static synchronized AnalyzerDatabase getInstance(Context ctx) {
        context = ctx;
        // The key must be in place before the constructor opens the handles, since openDatabases
        // passes ApiKeys.databaseKey to both of them.
        ensureKey();
        if (instance == null) {
            try {
                // The native SQLCipher libraries are loaded only on first construction, before any
                // handle is opened.
                SQLiteDatabase.loadLibs(ctx);
                instance = new AnalyzerDatabase(ctx);
            } catch (SQLiteException e) {
                e.printStackTrace();

            }
        }
        return instance;
    }

    /**
     * Opening the handles here runs onCreate at once on a new file. The per-account tables for the
     * account AppPreferences reports as current therefore exist as soon as the instance does.
     */
    private AnalyzerDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        openDatabases();
    }

    /**
     * Public, so both handles can be reopened later; each call replaces the stored handles with
     * what the helper returns for the current key.
     */
    public void openDatabases() {
        readDatabase = getReadableDatabase(ApiKeys.databaseKey);
        writeDatabase = getWritableDatabase(ApiKeys.databaseKey);
    }

    // Loads the database key when it is missing or still the default one.
    private static void ensureKey() {
        if (ApiKeys.databaseKey == null || ApiKeys.databaseKey.isEmpty() || ApiKeys.databaseKey.equals(ApiKeys.defaultKey)) {
            Utils.loadConfig(context);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // APPLICATION holds the account rows, one per USER_ID through the update-then-insert
        // writers below, though USER_ID itself has no unique constraint. The DEFAULT 0 and 1 on
        // the two flag columns apply only to rows inserted without those columns.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + APPLICATION_TBL + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", USER_ID TEXT" +
                ", FIRST_LOGIN_MADE INTEGER" +
                ", PROCESSED_MEDIA_COUNT INTEGER" +
                ", EMAIL TEXT" +
                ", FULL_NAME TEXT" +
                ", USERNAME TEXT" +
                ", PROFILE_URL TEXT" +
                ", UPDATE_FROM_INSTAGRAM_ON_START INTEGER DEFAULT 0" +
                ", SHOW_USER_ENGAGEMENTS_NOTIF INTEGER DEFAULT 1" +
                ", CREATION_TIME DATE" +
                ", SESSION_KEY TEXT" +
                ", SECRET TEXT" +
                ", ACCESS_TOKEN TEXT" +
                ", MACHINE_ID TEXT" +
                ", USER_STORAGE_KEY TEXT)");

        // saveTotalsDif's update-then-insert keeps one row per USER_ID and LIST_TYPE, holding the
        // latest pair of counts.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TOTALS_DIF_TBL + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", USER_ID TEXT" +
                ", GAINED_DIF INTEGER" +
                ", LOST_DIF INTEGER" +
                ", LIST_TYPE TEXT" +
                ", CREATION_TIME DATE)");

        // The shared tables come first. Per-account tables are then made only for the account
        // AppPreferences names as current; createUserData makes the same set for other accounts
        // later.
        createParametersTable(sqLiteDatabase);
        createUserTables(sqLiteDatabase);
        // The empty suffix yields the plain USER_HISTORY table, which every history query reads.
        createUserHistoryTable(sqLiteDatabase, "");
        createUserMediaTables(sqLiteDatabase);

    }

    /**
     * PARAMETERS is a name/value store: getParameter reads it and saveParameter writes it.
     */
    private void createParametersTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + PARAMETERS_TBL + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", PARAMETER_NAME TEST" +
                ", PARAMETER_VALUE TEXT)");
    }

    /**
     * tableSuffix is appended to the table name, and null counts as empty. That gives the shared
     * USER_HISTORY table, whose rows are told apart by USER_ID.
     */
    private void createUserHistoryTable(SQLiteDatabase sqLiteDatabase, String tableSuffix) {
        if (tableSuffix == null) {
            tableSuffix = "";
        }
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + USER_HISTORY_TBL + tableSuffix + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", USER_ID TEXT" +
                ", FK_USER_ID TEXT" +
                ", STATUS INTEGER" +
                ", TYPE TEXT" +
                ", CREATION_TIME DATE)");

    }

    /**
     * A null current account id is concatenated as the text null, so tables such as
     * ALL_USER_LISTS_null would be created.
     */
    private void createUserTables(SQLiteDatabase sqLiteDatabase) {
        String currentUserId = AppPreferences.getInstance(context).getCurrentUserId();
        createListTables(sqLiteDatabase, currentUserId);
    }

    /**
     * Creates four list tables for one account. IN and CUR hold only friend ids, while ALL and TMP
     * also keep username, full name, picture URL and creation time.
     */
    private void createListTables(SQLiteDatabase sqLiteDatabase, String currentUserId) {
        createUserListTable(sqLiteDatabase, currentUserId, 0);
        createUserListTable(sqLiteDatabase, currentUserId, 1);


        // ALL_USER_LISTS_<id> is the lookup that every page query joins on FK_USER_ID to get
        // display names.
        String userLists = ALL_USER_LISTS_TBL + currentUserId;
        String tmpIndex = "INX_CUR_USER_" + currentUserId;
        createAllUserListTable(sqLiteDatabase, userLists, tmpIndex);
        String curTableName = TBL_TMP_USER_LISTS_TBL + currentUserId;
        String curIdxName = "INX_TMP_USER_" + currentUserId;
        createAllUserListTable(sqLiteDatabase, curTableName, curIdxName);
    }


    /**
     * listType 0 picks the IN table and any other value picks the CUR table, through tableName and
     * indexName. Both indexes cover FK_USER_ID, which the join and NOT IN queries below filter on.
     */
    private synchronized void createUserListTable(SQLiteDatabase sqLiteDatabase, String currentUserId, int listType) {
        String tblName = tableName(currentUserId, listType);
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tblName + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", FK_USER_ID TEXT)");
        String idxName = indexName(currentUserId, listType);
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + idxName + "_1 ON " + tblName + " (ID,FK_USER_ID)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + idxName + "_2 ON " + tblName + " (FK_USER_ID)");
    }

    /**
     * Creates another account's list tables on the write handle. Every statement uses IF NOT
     * EXISTS, so repeated calls leave existing tables and rows alone.
     */
    public void createUserLists(String currentUserId) {
        createListTables(writeDatabase, currentUserId);
    }

    /**
     * Creates the lists, media and statistics tables for any account; onCreate does this only for
     * the account that is current when the file is created.
     */
    public void createUserData(String currentUserId) {
        createUserLists(currentUserId);
        createMediaTables(currentUserId);
        createStatistics(currentUserId);
    }


    /**
     * Shared by the ALL and TMP tables so both have the same columns, which mergeTmpUsers copies
     * between by name.
     */
    private void createAllUserListTable(SQLiteDatabase sqLiteDatabase, String tblName, String tmpIndex) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tblName + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", FK_USER_ID TEXT" +
                ", USERNAME TEXT" +
                ", FULL_NAME TEXT" +
                ", PROFILE_URL TEXT" +
                ", CREATION_TIME DATE)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + tmpIndex + "_1 ON " + tblName + " (FK_USER_ID)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + tmpIndex + " ON " + tblName + " (ID,FK_USER_ID)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + tmpIndex + "_2 ON " + tblName + " (USERNAME)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + tmpIndex + "_3 ON " + tblName + " (USERNAME,FULL_NAME)");
    }

    /**
     * Dropping and recreating empties the TMP table before a fresh batch from insertTmpUsers. The
     * index prefix matches the one createListTables uses for the same table.
     */
    public synchronized void recreateTmpUserList(String currentUserId) {
        String userListTableName = TBL_TMP_USER_LISTS_TBL + currentUserId;
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + userListTableName);
        String tmpIndex = "INX_TMP_USER_" + currentUserId;
        createAllUserListTable(writeDatabase, userListTableName, tmpIndex);
    }

    /**
     * Paired with tableName: 0 maps to the IN names, and any other value (1 in this class) maps to
     * the CUR names.
     */
    private String indexName(String currentUserId, int listType) {
        String tmpIndex;
        if (listType == 0) {
            tmpIndex = "INX_IN_USER_" + currentUserId;
        } else {
            tmpIndex = "INX_CUR_USER_" + currentUserId;
        }
        return tmpIndex;
    }

    /**
     * The IN and CUR list tables share one layout, so listType alone decides which name is
     * returned.
     */
    private String tableName(String currentUserId, int listType) {
        String tblName;
        if (listType == 0) {
            tblName = TBL_IN_USER_LISTS_TBL + currentUserId;
        } else {
            tblName = TBL_CUR_USER_LISTS_TBL + currentUserId;
        }
        return tblName;
    }

    /**
     * Uses the same current-account lookup as createUserTables, here for the CUR and TEMP media
     * tables.
     */
    private void createUserMediaTables(SQLiteDatabase sqLiteDatabase) {
        String currentUserId = AppPreferences.getInstance(context).getCurrentUserId();

        createCurMediaTable(sqLiteDatabase, currentUserId);
        createTempMediaTable(sqLiteDatabase, currentUserId);
    }


    /**
     * Empties the TEMP media table by dropping and recreating it, ready for a new insertMedia
     * batch.
     */
    public void recreateTempMediaList(String currentUserId) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + TEMP_MEDIA_LISTS_TBL + currentUserId);
        createTempMediaTable(writeDatabase, currentUserId);
    }

    /**
     * Private; commitTempMedia calls it to clear CUR before copying TEMP into it.
     */
    private void recreateCurMediaList(String currentUserId) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + CUR_MEDIA_LISTS_TBL + currentUserId);
        createCurMediaTable(writeDatabase, currentUserId);
    }

    /**
     * The TEMP and CUR media tables have identical columns, so commitTempMedia can copy them
     * through a fixed column list. A column change has to be made in both, in insertMedia, in
     * readPhoto and in the three photo queries.
     */
    private void createTempMediaTable(SQLiteDatabase sqLiteDatabase, String currentUserId) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TEMP_MEDIA_LISTS_TBL + currentUserId + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", MEDIA_ID TEXT" +
                ", ALBUM_ID TEXT" +
                ", OBJECT_ID TEXT" +
                ", LINK TEXT" +
                ", CAPTION TEXT" +
                ", CREATION_TIME DATE" +
                ", MODIFIED_TIME DATE" +
                ", LIKES_COUNT INTEGER" +
                ", COMMENTS_COUNT INTEGER" +
                ", STANDARD_RESOLUTION TEXT" +
                ", LOW_RESOLUTION TEXT)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS INX_TMP_MEDIA_LIST_MD ON " + TEMP_MEDIA_LISTS_TBL + currentUserId + " (MEDIA_ID)");
    }

    /**
     * Creates media tables for another account on the write handle; both creates use IF NOT
     * EXISTS.
     */
    public void createMediaTables(String currentUserId) {
        createCurMediaTable(writeDatabase, currentUserId);
        createTempMediaTable(writeDatabase, currentUserId);
    }

    /**
     * Public and takes its handle as a parameter, so onCreate can pass the one it is given. The
     * index name carries the account id.
     */
    public void createCurMediaTable(SQLiteDatabase sqLiteDatabase, String currentUserId) {
        String curMediaLists = CUR_MEDIA_LISTS_TBL + currentUserId;
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + curMediaLists + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", MEDIA_ID TEXT" +
                ", ALBUM_ID TEXT" +
                ", OBJECT_ID TEXT" +
                ", LINK TEXT" +
                ", CAPTION TEXT" +
                ", CREATION_TIME DATE" +
                ", MODIFIED_TIME DATE" +
                ", LIKES_COUNT INTEGER" +
                ", COMMENTS_COUNT INTEGER" +
                ", STANDARD_RESOLUTION TEXT" +
                ", LOW_RESOLUTION TEXT)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS INX_CUR_MEDIA_LIST_MD_" + currentUserId + " ON " + curMediaLists + " (MEDIA_ID)");
    }

    /**
     * Creates both statistics tables for an account on the write handle; repeated calls keep
     * existing rows.
     */
    public void createStatistics(String currentUserId) {
        createStatisticsTables(writeDatabase, currentUserId);
    }

    /**
     * Builds CUR_USER_STATISTICS_<id> and TMP_USER_STATISTICS_<id> through the same builder, so
     * they stay identical.
     */
    private void createStatisticsTables(SQLiteDatabase sqLiteDatabase, String currentUserId) {
        String tblName = CUR_USER_STATISTICS;
        createStatisticsTable(sqLiteDatabase, tblName, currentUserId);
        tblName = TMP_USER_STATISTICS;
        createStatisticsTable(sqLiteDatabase, tblName, currentUserId);


    }

    /**
     * tblName is the base name without the account id, for example CUR_USER_STATISTICS; the "_"
     * and the id are added here and in createStatisticsTable.
     */
    public synchronized void recreateStatisticsTable(String currentUserId, String tblName) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tblName + "_" + currentUserId);
        createStatisticsTable(writeDatabase, tblName, currentUserId);
    }


    private void createStatisticsTable(SQLiteDatabase sqLiteDatabase, String tblName, String currentUserId) {
        String statsTblName = tblName + "_" + currentUserId;
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + statsTblName + " (ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", USERNAME TEXT" +
                ", LIKES_COUNT INTEGER DEFAULT 0" +
                ", COMMENTS_COUNT INTEGER DEFAULT 0)");

        String tmpIndex;
        // The index prefix is chosen by comparing tblName to the literal CUR name, so any other
        // base name gets the TEMP prefix.
        if (tblName.equals("CUR_USER_STATISTICS")) {
            tmpIndex = "INX_CUR_STATS";
        } else {
            tmpIndex = "INX_TEMP_STATS";
        }
        // Because of the unique index on USERNAME, inserting a USERNAME the table already holds
        // fails; saveStatistics shows what that does to a batch.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + tmpIndex + "_" + currentUserId + "_1 ON " + statsTblName + " (USERNAME)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + tmpIndex + "_" + currentUserId + "_2 ON " + statsTblName + " (ID,USERNAME)");

    }


    /**
     * Upsert keyed by getUserId(), which is stored in USER_ID. Each profile field goes into the
     * column of its name, and readUser reads them back through the same mapping, so the two must
     * change together. CREATION_TIME is set only on insert.
     */
    public synchronized void saveUser(FriendStats user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("EMAIL", user.getProfile().getEmail());
        contentValues.put("SESSION_KEY", user.getProfile().getSessionKey());
        contentValues.put("SECRET", user.getProfile().getSecret());
        contentValues.put("ACCESS_TOKEN", user.getProfile().getAccessToken());
        contentValues.put("MACHINE_ID", user.getProfile().getMachineId());
        contentValues.put("USER_STORAGE_KEY", user.getProfile().getUserStorageKey());

        contentValues.put("FULL_NAME", user.getFullName());
        contentValues.put("USERNAME", user.getUsername());
        contentValues.put("PROFILE_URL", user.getPictureUrl());

        int i = writeDatabase.update(APPLICATION_TBL, contentValues, "USER_ID=?",
                new String[]{String.valueOf(user.getUserId())});
        if (i <= 0) {
            contentValues.put("USER_ID", user.getUserId());
            contentValues.put("CREATION_TIME", Utils.getCurrentDateTime());
            writeDatabase.insert(APPLICATION_TBL, null, contentValues);
        }
    }


    /**
     * Returns only accounts with a stored session key. Rows created only by setFirstLoginMade,
     * setUserColumn or resetUserFlags have no SESSION_KEY and are left out.
     */
    public List<FriendStats> getLoggedInUsers() {
        synchronized (this) {
            List<FriendStats> lineItems = new ArrayList<>();
            String[] accountTblColumns = getUserColumns();
            StringBuilder whereTxt = new StringBuilder();
            whereTxt.append("SESSION_KEY").append(" IS NOT NULL");
            if (readDatabase != null) {
                Cursor rs = readDatabase.query(APPLICATION_TBL, accountTblColumns, whereTxt.toString(),
                        null, null, null, null);
                while (rs != null && rs.moveToNext()) {
                    lineItems.add(readUser(rs));
                }

                if (rs != null) {
                    rs.close();
                }
            }
            return lineItems;
        }
    }

    /**
     * readUser looks up each of these columns by name, so every column it reads must be listed
     * here; getUser and getUserMap use the same list.
     */
    private String[] getUserColumns() {
        return new String[]{
                "USER_ID"
                , "FIRST_LOGIN_MADE"
                , "CREATION_TIME"
                , "SESSION_KEY"
                , "SECRET"
                , "ACCESS_TOKEN"
                , "MACHINE_ID"
                , "USER_STORAGE_KEY"
                , "EMAIL"
                , "USERNAME"
                , "FULL_NAME"
                , "PROFILE_URL"
                , "SHOW_USER_ENGAGEMENTS_NOTIF"
                , "UPDATE_FROM_INSTAGRAM_ON_START"};
    }

    /**
     * Integer flags become booleans through != 0, so any nonzero value reads as true.
     * CREATION_TIME is passed to Utils.parseDateTime even when it is null, unlike in readListUser.
     */
    private FriendStats readUser(Cursor rs) {
        FriendStats user = new FriendStats();
        UserProfile profile = new UserProfile();
        profile.setSessionKey(rs.getString(rs.getColumnIndex("SESSION_KEY")));
        profile.setUserId(rs.getString(rs.getColumnIndex("USER_ID")));
        profile.setSecret(rs.getString(rs.getColumnIndex("SECRET")));
        profile.setAccessToken(rs.getString(rs.getColumnIndex("ACCESS_TOKEN")));
        profile.setMachineId(rs.getString(rs.getColumnIndex("MACHINE_ID")));
        profile.setUserStorageKey(rs.getString(rs.getColumnIndex("USER_STORAGE_KEY")));
        profile.setEmail(rs.getString(rs.getColumnIndex("EMAIL")));
        user.setDate(Utils.parseDateTime(rs.getString(rs.getColumnIndex("CREATION_TIME"))));
        user.setProfile(profile);
        user.setFirstLoginMade(rs.getInt(rs.getColumnIndex("FIRST_LOGIN_MADE")) != 0);
        user.setUpdateOnStart(rs.getInt(rs.getColumnIndex("UPDATE_FROM_INSTAGRAM_ON_START")) != 0);
        user.setShowEngagementNotification(rs.getInt(rs.getColumnIndex("SHOW_USER_ENGAGEMENTS_NOTIF")) != 0);
        user.setUsername(rs.getString(rs.getColumnIndex("USERNAME")));
        user.setFullName(rs.getString(rs.getColumnIndex("FULL_NAME")));
        user.setPictureUrl(rs.getString(rs.getColumnIndex("PROFILE_URL")));
        return user;
    }

    /**
     * Looks up one account whether or not it has a session key. Returns null when no row matches
     * or the read handle is null, and the first row when USER_ID repeats.
     */
    public synchronized FriendStats getUser(String userId) {

        FriendStats user = null;
        String[] accountTblColumns = getUserColumns();
        StringBuilder whereTxt = new StringBuilder();
        whereTxt.append("USER_ID=?");
        if (readDatabase != null) {
            Cursor rs = readDatabase.query(APPLICATION_TBL, accountTblColumns, whereTxt.toString(),
                    new String[]{String.valueOf(userId)}, null, null, null);
            if (rs != null && rs.moveToFirst()) {
                user = readUser(rs);
            }

            if (rs != null) {
                rs.close();
            }
        }
        return user;
    }


    /**
     * Returns null for an unknown name; when a name repeats, the first row the query yields wins.
     */
    public synchronized String getParameter(String parameterName) {
        String value = null;
        String[] accountTblColumns = new String[]{"PARAMETER_VALUE"};
        StringBuilder whereTxt = new StringBuilder();
        whereTxt.append("PARAMETER_NAME").append("=?");

        if (readDatabase != null) {
            Cursor rs = readDatabase.query(PARAMETERS_TBL, accountTblColumns, whereTxt.toString(),
                    new String[]{parameterName}, null, null, null);
            if (rs != null && rs.moveToFirst()) {
                value = rs.getString(rs.getColumnIndex("PARAMETER_VALUE"));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return value;
    }

    /**
     * Update-then-insert on PARAMETER_NAME keeps one row per name, and an update changes every row
     * with that name.
     */
    public synchronized void saveParameter(String parameterName, String parameterValue) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("PARAMETER_VALUE", parameterValue);

        int i = writeDatabase.update(PARAMETERS_TBL, contentValues, "PARAMETER_NAME=?",
                new String[]{String.valueOf(parameterName)});
        if (i <= 0) {
            contentValues.put("PARAMETER_NAME", parameterName);
            writeDatabase.insert(PARAMETERS_TBL, null, contentValues);
        }

    }

    /**
     * Pages down through one account's history rows for a type and status, newest ID first. For
     * the first page pass a value above every ID, then pass the smallest id returned. For example,
     * rows 9, 8, 7 with rowCount 3 lead to a next call with lastItemId 7, which returns 6 and
     * below.
     */
    public List<FriendStats> getHistoryUsers(String currentUserId, String type, int eventType,
                                             int lastItemId, int rowCount, String searchTerm,
                                             boolean showDate) {

        // A null or empty term turns the LIKE filter off, and getSearchArgs then returns no
        // arguments, matching the missing placeholders.
        boolean searchEnabled = isNotEmpty(searchTerm);

        List<FriendStats> lineItems = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        // The query text is built in full first; only the search arguments are bound separately.
        appendHistoryColumns(currentUserId, type, eventType, lastItemId, rowCount, searchEnabled, query);
        if (readDatabase != null) {
            String[] likeQryArgs = getSearchArgs(searchEnabled, searchTerm);
            Cursor rs = readDatabase.rawQuery(query.toString(), likeQryArgs);
            while (rs != null && rs.moveToNext()) {
                lineItems.add(readListUser(currentUserId, rs, showDate));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return lineItems;
    }


    /**
     * Expects ID, FK_USER_ID, USERNAME, FULL_NAME, PROFILE_URL and CREATION_TIME in the row, which
     * every list query in this class selects. Extra columns, such as the statistics counts, are
     * read by the caller.
     */
    private FriendStats readListUser(String currentUserId, Cursor rs, boolean showDate) {
        FriendStats user = new FriendStats();
        UserProfile profile = new UserProfile();
        profile.setUserId(rs.getString(rs.getColumnIndex("FK_USER_ID")));
        user.setProfile(profile);
        user.setUsername(rs.getString(rs.getColumnIndex("USERNAME")));
        user.setFullName(rs.getString(rs.getColumnIndex("FULL_NAME")));
        user.setPictureUrl(rs.getString(rs.getColumnIndex("PROFILE_URL")));
        // The row ID is returned as id so the caller can pass it as lastItemId for the next
        // page. For history pages it is the USER_HISTORY ID, for list pages the CUR list ID, and
        // for statistics the statistics row ID.
        user.setId(rs.getInt(rs.getColumnIndex("ID")));
        // A null CREATION_TIME leaves the date unset instead of parsing null.
        String creationDate = rs.getString(rs.getColumnIndex("CREATION_TIME"));
        if (creationDate != null) {
            user.setDate(Utils.parseDateTime(creationDate));
        }
        return user;
    }


    /**
     * Builds the select list for a history page; appendHistoryFrom adds the FROM, filters, order
     * and limit with countquery false.
     */
    private void appendHistoryColumns(String currentUserId, String type, int eventType, int lastItemId,
                                      int rowCount, boolean searchEnabled, StringBuilder query) {

        query.append("SELECT A.");
        query.append("ID");

        query.append(",A.");
        query.append("CREATION_TIME");

        query.append(",A.");
        query.append("FK_USER_ID");

        query.append(",A.");
        query.append("CREATION_TIME");

        query.append(",B.");
        query.append("USERNAME");

        query.append(",B.");
        query.append("FULL_NAME");

        query.append(",B.");
        query.append("PROFILE_URL");

        appendHistoryFrom(currentUserId, type, eventType, lastItemId, rowCount, searchEnabled, false, query);
    }


    /**
     * Shared by the page query and countUsersFiltered. A is USER_HISTORY and B is the account's
     * ALL list, joined on FK_USER_ID, so only ids with a stored profile are returned or counted.
     * currentUserId and type are quoted into the SQL text, while the search term goes in as two
     * bound arguments.
     */
    private void appendHistoryFrom(String currentUserId, String type, int eventType, int lastItemId,
                                   int rowCount, boolean searchEnabled, boolean countquery, StringBuilder query) {
        query.append(" FROM ");
        query.append(USER_HISTORY_TBL);
        query.append(" A, ");
        query.append(ALL_USER_LISTS_TBL + currentUserId);
        query.append(" B WHERE A.");
        query.append("FK_USER_ID");
        query.append("=B.");
        query.append("FK_USER_ID");

        query.append(" AND A.");
        query.append("USER_ID");
        query.append("='");
        query.append(currentUserId);
        query.append("' AND A.");

        query.append("TYPE");
        query.append("='");
        query.append(type);
        query.append("' AND A.");

        query.append("STATUS");
        query.append("=");
        query.append(eventType);

        // Pages use A.ID < lastItemId. Counts pass countquery true with Integer.MAX_VALUE, which
        // turns the test into <= MAX_VALUE so every row passes. A page query ends like AND
        // A.STATUS=1 AND A.ID < 50 ORDER BY A.ID DESC LIMIT 20.
        query.append(" AND A.ID <");
        if (countquery) {
            query.append("=");
        }
        query.append(" ");

        query.append(lastItemId);
        if (searchEnabled) {
            appendSearchFilter(query, "B");
        }
        // In count queries the LIMIT applies to the single aggregate row, so it never cuts the
        // count.
        query.append(" ORDER BY A.ID DESC LIMIT ");
        query.append(rowCount);

    }


    private boolean isNotEmpty(String searchTerm) {
        return searchTerm != null && !searchTerm.isEmpty();
    }

    /**
     * Appends exactly two ? placeholders, which match the two arguments getSearchArgs builds. The
     * filter matches the term in either the username or the full name of the row under tableAlias.
     */
    private void appendSearchFilter(StringBuilder query, String tableAlias) {

        query.append(" AND (");
        query.append(tableAlias);
        query.append(".");
        query.append("USERNAME");
        query.append(" LIKE ?");

        query.append(" OR ");

        query.append(tableAlias);
        query.append(".");
        query.append("FULL_NAME");
        query.append(" LIKE ?");

        query.append(")");

    }

    /**
     * For example, the term ann gives {"%ann%", "%ann%"}, which matches Joanna by username or full
     * name. A % or _ inside the term is not escaped and acts as a wildcard.
     */
    private String[] getSearchArgs(boolean searchEnabled, String searchTerm) {
        String[] likeQryArgs = new String[]{};
        if (searchEnabled) {
            likeQryArgs = new String[]{"%" + searchTerm + "%", "%" + searchTerm + "%"};
        }
        return likeQryArgs;
    }


    /**
     * Pages up through the CUR list by A.ID: pass 0 for the first page, then the largest id
     * returned. Names and CREATION_TIME come from the ALL list, so the date is when mergeTmpUsers
     * first added that friend.
     */
    public List<FriendStats> getUserListPage(String currentUserId, int lastItemId,
                                             int rowCount, String searchTerm, boolean showDate) {
        synchronized (this) {
            boolean searchEnabled = isNotEmpty(searchTerm);

            List<FriendStats> lineItems = new ArrayList<>();
            StringBuilder query = new StringBuilder();

            query.append("SELECT A.");
            query.append("ID");

            query.append(",A.");
            query.append("FK_USER_ID");

            query.append(",B.");
            query.append("CREATION_TIME");


            query.append(",B.");
            query.append("USERNAME");

            query.append(",B.");
            query.append("FULL_NAME");

            query.append(",B.");
            query.append("PROFILE_URL");

            // Only ids present in both CUR and ALL appear; a CUR id without an ALL row is skipped.
            appendCurrentListFrom(currentUserId, lastItemId, rowCount, searchEnabled, false, query);

            if (readDatabase != null) {
                String[] likeQryArgs = getSearchArgs(searchEnabled, searchTerm);
                Cursor rs = readDatabase.rawQuery(query.toString(), likeQryArgs);
                while (rs != null && rs.moveToNext()) {
                    lineItems.add(readListUser(currentUserId, rs, showDate));
                }

                if (rs != null) {
                    rs.close();
                }
            }
            return lineItems;
        }
    }

    /**
     * Counts CUR entries that have an ALL row and match the search. COUNT(A.FK_USER_ID) skips rows
     * whose id is NULL.
     */
    public synchronized int countCurrentUsers(String currentUserId, String searchTerm) {

        boolean searchEnabled = isNotEmpty(searchTerm);
        int count = 0;
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(A.");
        query.append("FK_USER_ID");
        query.append(") AS CNT");
        // lastItemId 0 with countquery true becomes A.ID >= 0, which every AUTOINCREMENT ID
        // passes.
        appendCurrentListFrom(currentUserId, 0, Integer.MAX_VALUE, searchEnabled, true, query);
        if (readDatabase != null) {
            Cursor rs = readDatabase.rawQuery(query.toString(), getSearchArgs(searchEnabled, searchTerm));
            if (rs != null && rs.moveToFirst()) {
                count = rs.getInt(rs.getColumnIndex("CNT"));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return count;
    }

    /**
     * A is the CUR list and B the ALL list. The > comparison pairs with ascending order, the
     * reverse of appendHistoryFrom.
     */
    private void appendCurrentListFrom(String currentUserId, int lastItemId, int rowCount, boolean searchEnabled, boolean countquery, StringBuilder query) {

        String curUserListTblName = TBL_CUR_USER_LISTS_TBL + currentUserId;
        query.append(" FROM ");
        query.append(curUserListTblName);
        query.append(" A, ");
        query.append(ALL_USER_LISTS_TBL + currentUserId);
        query.append(" B WHERE A.");
        query.append("FK_USER_ID");
        query.append("=B.");
        query.append("FK_USER_ID");
        query.append(" AND A.ID >");
        if (countquery) {
            query.append("=");
        }
        query.append(" ");

        query.append(lastItemId);
        if (searchEnabled) {
            appendSearchFilter(query, "B");
        }
        query.append(" ORDER BY A.ID LIMIT ");
        query.append(rowCount);
    }


    /**
     * Stages one fetched batch into TBL_TMP_USER_LISTS_<id> in one transaction. Any exception is
     * printed and, since setTransactionSuccessful is then skipped, none of the batch is kept. The
     * table is not cleared here; recreateTmpUserList does that.
     */
    public synchronized void insertTmpUsers(FacebookUser[] lineItems, String currentUserId) {
        String fTable = TBL_TMP_USER_LISTS_TBL + currentUserId;
        StringBuilder insertQuery = new StringBuilder();
        insertQuery.append("INSERT INTO ");
        insertQuery.append(fTable);
        insertQuery.append(" (");

        insertQuery.append("FK_USER_ID");

        insertQuery.append(",");
        insertQuery.append("USERNAME");

        insertQuery.append(",");
        insertQuery.append("FULL_NAME");

        insertQuery.append(",");
        insertQuery.append("PROFILE_URL");

        insertQuery.append(",");
        insertQuery.append("CREATION_TIME");


        insertQuery.append(") VALUES (");
        insertQuery.append("?, ?, ?, ?, ?)");


        try {
            writeDatabase.beginTransaction();
            SQLiteStatement insertStmt = writeDatabase.compileStatement(insertQuery.toString());

            for (FacebookUser friend : lineItems) {
                // The uid is stored as text, since FK_USER_ID is compared as TEXT in every join.
                insertStmt.bindString(1, String.valueOf(friend.getUid()));
                // A missing username or picture stays unbound, so it is stored as NULL and the
                // merge keeps the stored value.
                if (friend.getUsername() != null) insertStmt.bindString(2, friend.getUsername());
                // A null name is stored as an empty string rather than NULL, so COALESCE in
                // mergeTmpUsers always takes the staged full name over the stored one, even when
                // it is empty.
                String name = friend.getName();
                if (name == null) {
                    name = "";
                }
                insertStmt.bindString(3, name);
                if (friend.getPic() != null) insertStmt.bindString(4, friend.getPic());
                insertStmt.bindString(5, Utils.getCurrentDateTime());
                insertStmt.execute();
                // The one compiled statement is reused for every row; without clearing, a username
                // or picture left unbound would keep the previous friend's value.
                insertStmt.clearBindings();
            }
            insertStmt.close();

            // Reached only after every row executed, so endTransaction commits the whole batch or
            // nothing.
            writeDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeDatabase.endTransaction();
        }

    }


    /**
     * Drops and recreates the IN table (0) or the CUR table (other values) with its indexes,
     * leaving it empty.
     */
    public synchronized void recreateUserListTable(String currentUserId, int listType) {
        String tblName = tableName(currentUserId, listType);
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tblName);
        createUserListTable(writeDatabase, currentUserId, listType);
    }


    /**
     * Appends ids and keeps the target's existing rows; commitUserList empties its target first.
     * ORDER BY ID DESC gives the last staged row the smallest new ID, so ascending pages over the
     * target show it first.
     */
    public synchronized void copyUserIds(String tblName, String tmpUserListsTblName) {
        String insertList = "INSERT INTO " + tblName + " (FK_USER_ID) SELECT FK_USER_ID FROM " + tmpUserListsTblName + " ORDER BY ID DESC";
        writeDatabase.execSQL(insertList, new String[]{});
    }


    public HashMap<String, FriendStats> getUserMap() {
        synchronized (this) {
            HashMap<String, FriendStats> sfMap = new HashMap<>();
            String[] fbSessionTblColumns = getUserColumns();
            StringBuilder whereTxt = new StringBuilder();
            whereTxt.append("SESSION_KEY").append(" IS NOT NULL");
            if (readDatabase != null) {
                Cursor rs = readDatabase.query(APPLICATION_TBL, fbSessionTblColumns, whereTxt.toString(),
                        null, null, null, null);
                while (rs != null && rs.moveToNext()) {
                    FriendStats acc = readUser(rs);
                    // Keyed by USER_ID, which readUser puts into the profile's user id. A repeated
                    // USER_ID keeps the last row read.
                    sfMap.put(acc.getProfile().getUserId(), acc);
                }

                if (rs != null) {
                    rs.close();
                }
            }
            return sfMap;
        }
    }

    /**
     * One row per USER_ID and LIST_TYPE: update first, and insert only when nothing matched. The
     * difference's list type is stored as LIST_TYPE. insertOrThrow raises an exception on
     * failure instead of returning -1.
     */
    public synchronized void saveTotalsDif(String currentUserId, FriendDifference gainLossDif) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("USER_ID", currentUserId);

        contentValues.put("LOST_DIF", gainLossDif.getLostDif());
        contentValues.put("LIST_TYPE", gainLossDif.getListType());
        contentValues.put("GAINED_DIF", gainLossDif.getGainedDif());
        contentValues.put("CREATION_TIME", Utils.getCurrentDateTime());
        String listType = gainLossDif.getListType();
        int i = writeDatabase.update(TOTALS_DIF_TBL, contentValues, "USER_ID=? AND LIST_TYPE=?",
                new String[]{String.valueOf(currentUserId), String.valueOf(listType)});
        if (i <= 0) {
            writeDatabase.insertOrThrow(TOTALS_DIF_TBL, null, contentValues);
        }

    }

    /**
     * With no stored row, the counts keep FriendDifference's starting values. listType is set as
     * its list type only when the database is open.
     */
    public synchronized FriendDifference getTotalsDif(String userId, String listType) {

        FriendDifference gainLossDif = new FriendDifference();
        String[] accountTblColumns = {"LOST_DIF", "GAINED_DIF"};
        StringBuilder whereTxt = new StringBuilder();
        whereTxt.append("USER_ID").append("=? AND ");
        whereTxt.append("LIST_TYPE").append("=?");
        if (readDatabase != null) {
            Cursor rs = readDatabase.query(TOTALS_DIF_TBL, accountTblColumns, whereTxt.toString(),
                    new String[]{String.valueOf(userId), String.valueOf(listType)}, null, null, null);
            if (rs != null && rs.moveToFirst()) {
                gainLossDif.setGainedDif(rs.getInt(rs.getColumnIndex("GAINED_DIF")));
                gainLossDif.setLostDif(rs.getInt(rs.getColumnIndex("LOST_DIF")));
            }
            gainLossDif.setListType(listType);
            if (rs != null) {
                rs.close();
            }
        }
        return gainLossDif;
    }

    /**
     * Counts every history row for the account, type and status that has an ALL profile, with no
     * search filter.
     */
    public synchronized int countUsers(String currentUserId, String type, int eventType) {
        return countUsersFiltered(currentUserId, type, eventType, null);
    }

    /**
     * Passes Integer.MAX_VALUE as lastItemId so that the <= bound in appendHistoryFrom lets every
     * ID through.
     */
    public synchronized int countUsersFiltered(String currentUserId, String type, int eventType, String searchTerm) {
        int count = 0;
        boolean searchEnabled = isNotEmpty(searchTerm);
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(A.");
        query.append("FK_USER_ID");
        query.append(") AS CNT");
        appendHistoryFrom(currentUserId, type, eventType, Integer.MAX_VALUE, Integer.MAX_VALUE, searchEnabled, true, query);
        if (readDatabase != null) {
            Cursor rs = readDatabase.rawQuery(query.toString(), getSearchArgs(searchEnabled, searchTerm));
            if (rs != null && rs.moveToFirst()) {
                count = rs.getInt(rs.getColumnIndex("CNT"));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return count;
    }

    /**
     * Upserts the staged TMP rows into ALL_USER_LISTS_<id> in one statement. The LEFT JOIN finds
     * each staged id's stored row. When one exists, its ID is reused, so INSERT OR REPLACE
     * overwrites that row in place, keeping its ID and CREATION_TIME while non-null staged values
     * win. Otherwise OLD.ID is NULL and the row gets a fresh ID and the current time. For example,
     * stored row 5 for id 77 with username a, staged with a NULL username, stays row 5 with
     * username a.
     */
    public void mergeTmpUsers(String currentUserId, String tmpUserListTable) {
        StringBuilder query =
                new StringBuilder()
                        .append("INSERT OR REPLACE INTO ")
                        .append(ALL_USER_LISTS_TBL + currentUserId)

                        .append(" ")


                        .append("(")
                        .append("ID")

                        .append(",")
                        .append("FK_USER_ID")

                        .append(",")
                        .append("USERNAME")

                        .append(",")
                        .append("FULL_NAME")

                        .append(",")
                        .append("PROFILE_URL")

                        .append(",")
                        .append("CREATION_TIME")

                        .append(")")


                        .append(" ")

                        .append("SELECT OLD.ID, ")

                        .append("COALESCE(NEW.FK_USER_ID, OLD.FK_USER_ID), ")


                        .append("COALESCE(NEW.USERNAME, OLD.USERNAME), ")

                        .append("COALESCE(NEW.FULL_NAME, OLD.FULL_NAME), ")

                        .append("COALESCE(NEW.PROFILE_URL, OLD.PROFILE_URL), ")

                        .append("COALESCE(OLD.CREATION_TIME, '")
                        .append(Utils.getCurrentDateTime())
                        .append("')")

                        .append(" ")

                        .append("FROM ")
                        .append(tmpUserListTable)
                        .append(" ")
                        .append("NEW ")
                        .append("LEFT JOIN ")
                        .append(ALL_USER_LISTS_TBL + currentUserId)
                        .append(" ")
                        .append("AS ")
                        .append("OLD ")
                        .append("ON ")
                        .append("NEW")
                        .append(".")
                        .append("FK_USER_ID")
                        .append("=")
                        .append("OLD")
                        .append(".")
                        .append("FK_USER_ID");
        // Runs with no bound arguments; the current time is already written into the SQL text as
        // one quoted literal for the whole batch.
        writeDatabase.execSQL(query.toString(), new Object[]{});
    }

    /**
     * Replaces the IN list with the ids staged in TMP, then marks the account's first login as
     * done. Each of the three calls takes the lock on its own.
     */
    public void commitUserList(String currentUserId) {
        String tmpUserListsTblName = TBL_TMP_USER_LISTS_TBL + currentUserId;

        recreateUserListTable(currentUserId, 0);
        String tblName = TBL_IN_USER_LISTS_TBL + currentUserId;
        copyUserIds(tblName, tmpUserListsTblName);
        setFirstLoginMade(currentUserId, true);
    }

    /**
     * Update-then-insert. A missing account row is created with only this flag, USER_ID and
     * CREATION_TIME, and insertOrThrow passes a failed insert up to the caller.
     */
    public synchronized void setFirstLoginMade(String currentUserId, boolean flag) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("FIRST_LOGIN_MADE", flag ? 1 : 0);
        int i = writeDatabase.update(APPLICATION_TBL, contentValues, "USER_ID=?",
                new String[]{String.valueOf(currentUserId)});
        if (i <= 0) {
            contentValues.put("USER_ID", currentUserId);
            contentValues.put("CREATION_TIME", Utils.getCurrentDateTime());
            writeDatabase.insertOrThrow(APPLICATION_TBL, null, contentValues);
        }

    }

    /**
     * Records changes between the CUR and IN id lists as they stand. Status 1 rows are for ids in
     * CUR but not IN, status 0 rows for ids in IN but not CUR, and an id already recorded with
     * that status is not added again. For example, IN {a,b} and CUR {b,c} with empty history add c
     * with status 1 and a with status 0.
     */
    public synchronized void updateFriendDiffs(String currentUserId) {

        String type = "friend";

        int cntIns = insertHistory(currentUserId, type, 1);
        int cntDel = insertHistory(currentUserId, type, 0);
        // The deletes run after the inserts and cannot remove rows just added: deleteHistory with
        // status 1 removes ids no longer in CUR, while new status 1 ids are in CUR; deleteHistory
        // with status 0 removes ids now in CUR, while new status 0 ids are not.
        deleteHistory(currentUserId, type, 1);
        deleteHistory(currentUserId, type, 0);
        // Both counts are the numbers of rows just inserted, for status 0 and then status 1.
        // saveTotalsDif stores them as the latest totals for list type friend.
        saveTotalsDif(currentUserId, new FriendDifference(cntDel, cntIns, type));
    }


    /**
     * Deletes, in one transaction, the history rows findHistoryIds returns, with one bound DELETE
     * per id, and returns how many ids were found. No catch is present, so an exception rolls the
     * deletes back and reaches the caller.
     */
    private int deleteHistory(String currentUserId, String type, int status) {
        synchronized (this) {
            List<String> lst = findHistoryIds(currentUserId, type, status);
            StringBuilder delHistoryQry = new StringBuilder();

            delHistoryQry.append("DELETE FROM ");
            delHistoryQry.append(USER_HISTORY_TBL);

            delHistoryQry.append(" WHERE ");

            delHistoryQry.append("USER_ID");
            delHistoryQry.append("=?");

            delHistoryQry.append(" AND ");
            delHistoryQry.append("TYPE");
            delHistoryQry.append("=?");


            delHistoryQry.append(" AND ");
            delHistoryQry.append("STATUS");
            delHistoryQry.append("=?");

            delHistoryQry.append(" AND ");
            delHistoryQry.append("FK_USER_ID");
            delHistoryQry.append("=?");

            try {
                writeDatabase.beginTransaction();
                SQLiteStatement delHistoryStmt = writeDatabase.compileStatement(delHistoryQry.toString());
                for (String id : lst) {
                    delHistoryStmt.bindString(1, currentUserId);
                    delHistoryStmt.bindString(2, type);
                    delHistoryStmt.bindLong(3, status);
                    delHistoryStmt.bindString(4, id);
                    delHistoryStmt.execute();
                    delHistoryStmt.clearBindings();
                }
                delHistoryStmt.close();
                writeDatabase.setTransactionSuccessful();
            } finally {
                writeDatabase.endTransaction();
            }
            return lst.size();
        }
    }


    /**
     * Left-joins USER_HISTORY with the CUR list on FK_USER_ID and returns matching history ids for
     * the type and status; type is quoted into the SQL text.
     */
    private List<String> findHistoryIds(String currentUserId, String type, int status) {
        synchronized (this) {
            List<String> lineItems = new ArrayList<>();
            // For status 1 it keeps history ids with no CUR match (B.FK_USER_ID IS NULL); for
            // status 0 it keeps those still present in CUR.
            String inOpt = status == 1 ? " IS NULL " : " IS NOT NULL ";
            StringBuilder findHistoryQry = new StringBuilder();
            findHistoryQry.append("SELECT A.").append("FK_USER_ID").append(" FROM ")
                    .append(USER_HISTORY_TBL).append(" A LEFT JOIN ")
                    .append(TBL_CUR_USER_LISTS_TBL + currentUserId).append(" B ON A.")
                    .append("FK_USER_ID").append("=B.")
                    .append("FK_USER_ID").append(" WHERE B.FK_USER_ID ").append(inOpt)
                    .append(" AND A.").append("TYPE").append("='").append(type).append("' AND A.")
                    .append("STATUS").append("=").append(status);
            if (readDatabase != null) {
                Cursor rs = readDatabase.rawQuery(findHistoryQry.toString(), new String[]{});
                while (rs != null && rs.moveToNext()) {
                    lineItems.add(rs.getString(rs.getColumnIndex("FK_USER_ID")));
                }

                if (rs != null) {
                    rs.close();
                }
            }
            return lineItems;
        }
    }

    /**
     * Inserts one USER_HISTORY row per id from findHistoryNotInOtherStatusIds, each stamped with
     * the current time, and returns the number inserted. An exception rolls all of them back and
     * reaches the caller.
     */
    private int insertHistory(String currentUserId, String type, int status) {
        synchronized (this) {
            // existChecked true selects only ids not yet recorded with this status, so repeating
            // the call with unchanged lists adds nothing.
            List<String> ids = findHistoryNotInOtherStatusIds(currentUserId, type, status, true);
            StringBuilder addHistoryQry = new StringBuilder();

            addHistoryQry.append("INSERT INTO ");
            addHistoryQry.append(USER_HISTORY_TBL);
            addHistoryQry.append(" (");
            addHistoryQry.append("USER_ID");
            addHistoryQry.append(",");

            addHistoryQry.append("FK_USER_ID");
            addHistoryQry.append(",");

            addHistoryQry.append("STATUS");
            addHistoryQry.append(",");

            addHistoryQry.append("TYPE");
            addHistoryQry.append(",");

            addHistoryQry.append("CREATION_TIME");
            addHistoryQry.append(") VALUES (");

            addHistoryQry.append("?, ?, ?, ?, ?)");
            try {
                writeDatabase.beginTransaction();
                SQLiteStatement addHistoryStmt = writeDatabase.compileStatement(addHistoryQry.toString());
                for (String id : ids) {
                    addHistoryStmt.bindString(1, currentUserId);
                    addHistoryStmt.bindString(2, id);
                    addHistoryStmt.bindLong(3, status);
                    addHistoryStmt.bindString(4, type);
                    addHistoryStmt.bindString(5, Utils.getCurrentDateTime());
                    addHistoryStmt.execute();
                    addHistoryStmt.clearBindings();
                }
                addHistoryStmt.close();
                writeDatabase.setTransactionSuccessful();
            } finally {
                writeDatabase.endTransaction();
            }
            return ids.size();
        }
    }


    /**
     * Runs the built query and returns its FK_USER_ID column as strings; an empty list when the
     * read handle is null or nothing matches.
     */
    private List<String> findHistoryNotInOtherStatusIds(String currentUserId, String type, int status, boolean existChecked) {
        List<String> lst = new ArrayList<>();
        StringBuilder findHistoryQry = buildHistoryQuery(currentUserId, type, status, "", "", existChecked);
        if (readDatabase != null) {
            Cursor rs = readDatabase.rawQuery(findHistoryQry.toString(), new String[]{});
            while (rs != null && rs.moveToNext()) {
                lst.add(rs.getString(rs.getColumnIndex("FK_USER_ID")));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return lst;
    }


    /**
     * Builds the query that lists ids for one status. Example for status 1 with existChecked true:
     * ids in TBL_CUR_USER_LISTS_<id> that have no match in TBL_IN_USER_LISTS_<id> and are not yet
     * in USER_HISTORY for this user, type and status 1. Setting existChecked to false turns the
     * last test into IN. columnPrefix and columnSuffix are written just before and just after
     * A.FK_USER_ID, so they can wrap that column in an expression. The only caller passes empty
     * strings and reads the column back as FK_USER_ID.
     */
    private StringBuilder buildHistoryQuery(String currentUserId, String type, int status, String columnPrefix, String columnSuffix, boolean existChecked) {
        // The table pair swaps with status: 1 reads from CUR and excludes ids in IN, 0 reads from
        // IN and excludes ids in CUR.
        String otherListTable;
        String actValueListTable;
        if (status == 1) {
            actValueListTable = TBL_CUR_USER_LISTS_TBL;
            otherListTable = TBL_IN_USER_LISTS_TBL;
        } else {
            actValueListTable = TBL_IN_USER_LISTS_TBL;
            otherListTable = TBL_CUR_USER_LISTS_TBL;
        }

        String actListName = actValueListTable + currentUserId;
        String otherListName = otherListTable + currentUserId;
        String inOpt = " NOT IN";
        if (!existChecked) {
            inOpt = " IN";
        }
        // For example, status 0, type friend and account 42 give: SELECT A.FK_USER_ID FROM
        // TBL_IN_USER_LISTS_42 A LEFT JOIN TBL_CUR_USER_LISTS_42 B ON A.FK_USER_ID=B.FK_USER_ID
        // WHERE B.FK_USER_ID IS NULL AND A.FK_USER_ID NOT IN (SELECT FK_USER_ID FROM USER_HISTORY
        // WHERE USER_ID='42' AND TYPE='friend' AND STATUS=0).
        StringBuilder findHistoryQry = new StringBuilder()
                .append("SELECT ").append(columnPrefix).append("A.")
                .append("FK_USER_ID").append(columnSuffix).append(" FROM ")
                .append(actListName).append(" A LEFT JOIN ")
                .append(otherListName).append(" B ON A.")
                .append("FK_USER_ID").append("=B.")
                .append("FK_USER_ID").append(" WHERE B.FK_USER_ID IS NULL AND A.")
                .append("FK_USER_ID")
                .append(inOpt)
                .append(" (SELECT ")
                .append("FK_USER_ID").append(" FROM ")
                .append(USER_HISTORY_TBL).append(" WHERE ")
                .append("USER_ID").append("='").append(currentUserId)
                .append("' AND ")
                .append("TYPE").append("='").append(type).append("' AND ")
                .append("STATUS").append("=").append(status).append(")");
        return findHistoryQry;
    }


    /**
     * Counts the rows of any table by its full name, including any account suffix the caller adds.
     * Returns 0 when the read handle is null.
     */
    public synchronized int countRows(String tblName) {
        int count = 0;
        StringBuilder query = new StringBuilder();

        query.append("SELECT COUNT(A.");
        query.append("ID");
        query.append(") AS CNT FROM ");
        query.append(tblName);
        query.append(" A");

        if (readDatabase != null) {
            Cursor rs = readDatabase.rawQuery(query.toString(), new String[]{});
            if (rs != null && rs.moveToFirst()) {
                count = rs.getInt(rs.getColumnIndex("CNT"));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return count;

    }

    /**
     * Removes only the APPLICATION row. The account's list, media, history and statistics rows
     * stay; deleteUserData clears those.
     */
    public synchronized void deleteUser(String userId) {
        writeDatabase.delete(APPLICATION_TBL, "USER_ID=?", new String[]{String.valueOf(userId)});
    }


    /**
     * Stages photos into TEMP_MEDIA_LISTS_<id> in one transaction; on any exception the trace is
     * printed and the batch is rolled back. TEMP is not cleared here; recreateTempMediaList does
     * that.
     */
    public synchronized void insertMedia(Photo[] lineItems, String currentUserId) {
        String fTable = TEMP_MEDIA_LISTS_TBL + currentUserId;
        StringBuilder insertQuery = new StringBuilder();
        insertQuery.append("INSERT INTO ");
        insertQuery.append(fTable);
        insertQuery.append(" (");

        insertQuery.append("MEDIA_ID");

        insertQuery.append(",");
        insertQuery.append("ALBUM_ID");

        insertQuery.append(",");
        insertQuery.append("OBJECT_ID");

        insertQuery.append(",");
        insertQuery.append("LINK");

        insertQuery.append(",");
        insertQuery.append("CAPTION");


        insertQuery.append(",");
        insertQuery.append("CREATION_TIME");


        insertQuery.append(",");
        insertQuery.append("MODIFIED_TIME");

        insertQuery.append(",");
        insertQuery.append("LIKES_COUNT");

        insertQuery.append(",");
        insertQuery.append("COMMENTS_COUNT");

        insertQuery.append(",");
        insertQuery.append("STANDARD_RESOLUTION");

        insertQuery.append(",");
        insertQuery.append("LOW_RESOLUTION");


        insertQuery.append(") VALUES (");
        insertQuery.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");


        try {
            writeDatabase.beginTransaction();
            SQLiteStatement insertStmt = writeDatabase.compileStatement(insertQuery.toString());

            for (Photo lineItem : lineItems) {
                insertStmt.bindString(1, lineItem.getPid());
                // bindString throws on null; a value left unbound is stored as NULL, since the
                // bindings are cleared after each row.
                if (lineItem.getAid() != null) insertStmt.bindString(2, lineItem.getAid());
                insertStmt.bindString(3, String.valueOf(lineItem.getObject_id()));
                if (lineItem.getLink() != null) insertStmt.bindString(4, lineItem.getLink());
                if (lineItem.getCaption() != null) insertStmt.bindString(5, lineItem.getCaption());
                // The created and modified values are multiplied by 1000L to turn seconds into the
                // milliseconds Date expects. The L makes the product a long, so 3,000,000 seconds
                // gives 3,000,000,000 ms without leaving the long range.
                insertStmt.bindString(6, Utils.formatDateTime(new Date(lineItem.getCreated() * 1000L)));
                insertStmt.bindString(7, Utils.formatDateTime(new Date(lineItem.getModified() * 1000L)));
                insertStmt.bindLong(8, lineItem.getLikesCount());
                insertStmt.bindLong(9, lineItem.getCommentsCount());
                // Both resolution URLs go to bindString without a null check, so a photo lacking
                // either one throws and the whole batch is rolled back.
                insertStmt.bindString(10, lineItem.getSrc_big());
                insertStmt.bindString(11, lineItem.getSrc_small());
                insertStmt.execute();
                insertStmt.clearBindings();
            }
            insertStmt.close();

            writeDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeDatabase.endTransaction();
        }

    }


    /**
     * Replaces CUR media with the TEMP rows. Copying ORDER BY ID keeps the staged order in the new
     * IDs, which getPhotos pages by. Values set on CUR through updateMediaColumn are replaced by
     * TEMP's values.
     */
    public void commitTempMedia(String currentUserId) {
        recreateCurMediaList(currentUserId);
        String tblName = CUR_MEDIA_LISTS_TBL + currentUserId;
        String insertList = "INSERT INTO " + tblName + " (MEDIA_ID,ALBUM_ID,OBJECT_ID,LINK,CAPTION,CREATION_TIME,MODIFIED_TIME,LIKES_COUNT,COMMENTS_COUNT,STANDARD_RESOLUTION,LOW_RESOLUTION) SELECT MEDIA_ID,ALBUM_ID,OBJECT_ID,LINK,CAPTION,CREATION_TIME,MODIFIED_TIME,LIKES_COUNT,COMMENTS_COUNT,STANDARD_RESOLUTION,LOW_RESOLUTION FROM " + TEMP_MEDIA_LISTS_TBL + currentUserId + " ORDER BY ID";
        writeDatabase.execSQL(insertList, new String[]{});
    }

    /**
     * Returns the standard-resolution URL of the CUR photo with the greatest MODIFIED_TIME, or
     * null when the table is empty. MODIFIED_TIME holds text from Utils.formatDateTime, so the
     * order compares those strings.
     */
    public String getLatestStandardResolution(String currentUserId) {
        StringBuilder query =
                new StringBuilder()
                        .append("SELECT ")
                        .append("STANDARD_RESOLUTION")
                        .append(" FROM ")
                        .append(CUR_MEDIA_LISTS_TBL + currentUserId)
                        .append(" ")
                        .append("ORDER BY ")
                        .append("MODIFIED_TIME")
                        .append(" DESC LIMIT 1");

        String standardResolution = null;
        if (readDatabase != null) {
            Cursor rs = readDatabase.rawQuery(query.toString(), new String[]{});
            if (rs != null && rs.moveToNext()) {
                standardResolution = rs.getString(rs.getColumnIndex("STANDARD_RESOLUTION"));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return standardResolution;

    }

    /**
     * Sets one integer column on the account row, creating the row if it is missing. USER_ID is in
     * the values as well, so an update rewrites it with the same id. A null val stores NULL.
     */
    public synchronized void setUserColumn(String currentUserId, Integer val, String colName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("USER_ID", currentUserId);
        contentValues.put(colName, val);
        int i = writeDatabase.update(APPLICATION_TBL, contentValues, "USER_ID=?",
                new String[]{String.valueOf(currentUserId)});
        if (i <= 0) {
            contentValues.put("CREATION_TIME", Utils.getCurrentDateTime());
            writeDatabase.insert(APPLICATION_TBL, null, contentValues);
        }

    }

    /**
     * True only when the column holds exactly 1. A missing row, 0, or a value such as 2 gives
     * false, whereas readUser treats any nonzero value as true.
     */
    public synchronized boolean getUserFlag(String userId, String colName) {
        boolean flag = false;

        String[] userTblColumns = new String[]{"USER_ID", colName};
        StringBuilder whereTxt = new StringBuilder();
        whereTxt.append("USER_ID").append("=?");
        if (readDatabase != null) {
            Cursor rs = readDatabase.query(APPLICATION_TBL, userTblColumns, whereTxt.toString(),
                    new String[]{String.valueOf(userId)}, null, null, null);
            if (rs != null && rs.moveToFirst()) {
                flag = rs.getInt(rs.getColumnIndex(colName)) == 1;
            }

            if (rs != null) {
                rs.close();
            }
        }
        return flag;
    }

    /**
     * Returns 0 when no row matches or the read handle is null.
     */
    public synchronized int getUserInt(String userId, String colName) {
        int val = 0;
        StringBuilder whereTxt = new StringBuilder();
        whereTxt.append("USER_ID").append("=?");
        String[] userTblColumns = new String[]{"USER_ID", colName};
        if (readDatabase != null) {
            Cursor rs = readDatabase.query(APPLICATION_TBL, userTblColumns, whereTxt.toString(),
                    new String[]{String.valueOf(userId)}, null, null, null);
            if (rs != null && rs.moveToFirst()) {
                val = rs.getInt(rs.getColumnIndex(colName));
            }
            if (rs != null) {
                rs.close();
            }
        }
        return val;
    }

    /**
     * Reads the TMP statistics table, not CUR, into a map keyed by USERNAME. The unique USERNAME
     * index gives each key a single row.
     */
    public HashMap<String, UserEngagement> getStatistics(String currentUserId) {
        HashMap<String, UserEngagement> lineItems = new HashMap<>();
        StringBuilder query =

                new StringBuilder()
                        .append("SELECT ")
                        .append("USERNAME")
                        .append(",")
                        .append("LIKES_COUNT")
                        .append(",")
                        .append("COMMENTS_COUNT")
                        .append(" FROM ")
                        .append(TMP_USER_STATISTICS)
                        .append("_")
                        .append(currentUserId);


        if (readDatabase != null) {
            Cursor rs = readDatabase.rawQuery(query.toString(), new String[]{});
            while (rs != null && rs.moveToNext()) {
                UserEngagement engagement = new UserEngagement();
                String userName = rs.getString(rs.getColumnIndex("USERNAME"));
                engagement.setUsername(userName);
                engagement.setLikesCount(rs.getInt(rs.getColumnIndex("LIKES_COUNT")));
                engagement.setCommentsCount(rs.getInt(rs.getColumnIndex("COMMENTS_COUNT")));
                lineItems.put(userName, engagement);

            }

            if (rs != null) {
                rs.close();
            }
        }
        return lineItems;

    }

    /**
     * Reads from CUR only. If several rows share the MEDIA_ID, the loop keeps the last one; null
     * is returned when none match.
     */
    public Photo getPhoto(String currentUserId, String photoId) {
        synchronized (this) {
            Photo photo = null;

            StringBuilder query =
                    new StringBuilder()
                            .append("SELECT ")

                            .append("ID")
                            .append(", ")

                            .append("MEDIA_ID")

                            .append(",")
                            .append("ALBUM_ID")

                            .append(",")
                            .append("OBJECT_ID")

                            .append(",")
                            .append("LINK")

                            .append(",")
                            .append("CAPTION")

                            .append(",")
                            .append("CREATION_TIME")

                            .append(",")
                            .append("MODIFIED_TIME")

                            .append(",")
                            .append("LIKES_COUNT")

                            .append(",")
                            .append("COMMENTS_COUNT")

                            .append(",")
                            .append("STANDARD_RESOLUTION")


                            .append(",")
                            .append("LOW_RESOLUTION")


                            .append(" FROM ")
                            .append(CUR_MEDIA_LISTS_TBL + currentUserId)
                            .append(" WHERE ")
                            .append("MEDIA_ID")
                            .append("=?");

            if (readDatabase != null) {
                Cursor rs = readDatabase.rawQuery(query.toString(), new String[]{photoId});
                while (rs != null && rs.moveToNext()) {
                    photo = readPhoto(rs);

                }

                if (rs != null) {
                    rs.close();
                }
            }
            return photo;

        }

    }

    /**
     * Offset paging with the highest ID first; for example, startIndex 20 with rowCount 10 returns
     * the 21st to 30th rows by descending ID.
     */
    public List<Photo> getPhotos(String currentUserId, int startIndex, int rowCount) {
        synchronized (this) {
            List<Photo> lineItems = new ArrayList<>();

            StringBuilder query =
                    new StringBuilder()
                            .append("SELECT ")

                            .append("ID")
                            .append(", ")

                            .append("MEDIA_ID")

                            .append(",")
                            .append("ALBUM_ID")

                            .append(",")
                            .append("OBJECT_ID")

                            .append(",")
                            .append("LINK")

                            .append(",")
                            .append("CAPTION")

                            .append(",")
                            .append("CREATION_TIME")

                            .append(",")
                            .append("MODIFIED_TIME")

                            .append(",")
                            .append("LIKES_COUNT")

                            .append(",")
                            .append("COMMENTS_COUNT")

                            .append(",")
                            .append("STANDARD_RESOLUTION")


                            .append(",")
                            .append("LOW_RESOLUTION")


                            .append(" FROM ")
                            .append(CUR_MEDIA_LISTS_TBL + currentUserId)
                            .append(" ORDER BY ")
                            .append("ID DESC")
                            .append(" LIMIT ")
                            .append(rowCount)
                            .append(" OFFSET ")
                            .append(startIndex)
            ;

            if (readDatabase != null) {
                Cursor rs = readDatabase.rawQuery(query.toString(), new String[]{});
                while (rs != null && rs.moveToNext()) {
                    lineItems.add(readPhoto(rs));
                }

                if (rs != null) {
                    rs.close();
                }
            }
            return lineItems;

        }
    }

    /**
     * Expects the eleven data columns in the row. The ID column that callers select is not copied
     * into the Photo.
     */
    private Photo readPhoto(Cursor rs) {
        Photo photo = new Photo();
        photo.setPid(rs.getString(rs.getColumnIndex("MEDIA_ID")));
        photo.setAid(rs.getString(rs.getColumnIndex("ALBUM_ID")));
        photo.setObject_id(rs.getString(rs.getColumnIndex("OBJECT_ID")));

        photo.setLink(rs.getString(rs.getColumnIndex("LINK")));
        photo.setCaption(rs.getString(rs.getColumnIndex("CAPTION")));
        photo.setCreatedDate(Utils.parseDateTime(rs.getString(rs.getColumnIndex("CREATION_TIME"))));
        photo.setModifiedDate(Utils.parseDateTime(rs.getString(rs.getColumnIndex("MODIFIED_TIME"))));
        photo.setSrc_small(rs.getString(rs.getColumnIndex("LOW_RESOLUTION")));
        photo.setSrc_big(rs.getString(rs.getColumnIndex("STANDARD_RESOLUTION")));
        photo.setLikesCount(rs.getInt(rs.getColumnIndex("LIKES_COUNT")));
        photo.setCommentsCount(rs.getInt(rs.getColumnIndex("COMMENTS_COUNT")));
        return photo;
    }

    /**
     * Inserts one row per map entry into TMP_USER_STATISTICS_<id> in one transaction, using the
     * map key as USERNAME. Because USERNAME has a unique index, a key already in the table throws;
     * the finally block rolls back the whole batch and the exception reaches the caller. A null
     * writeDatabase skips the insert without notice.
     */
    public void saveStatistics(String currentUserId, HashMap<String, UserEngagement> userMap) {
        synchronized (this) {
            StringBuilder query = new StringBuilder();
            query.append("INSERT INTO ");
            query.append(TMP_USER_STATISTICS + "_" + currentUserId);
            query.append("(");


            query.append("USERNAME");

            query.append(",");
            query.append("LIKES_COUNT");

            query.append(",");
            query.append("COMMENTS_COUNT");


            query.append(") VALUES (?, ?, ?)");

            if (writeDatabase != null) {
                try {
                    writeDatabase.beginTransaction();

                    SQLiteStatement insertStmt = writeDatabase.compileStatement(query.toString());
                    // HashMap iteration order is unspecified, so the IDs given to rows, which
                    // later break ties in getStatisticUsers, follow no set order.
                    for (String key : userMap.keySet()) {
                        UserEngagement engagement = userMap.get(key);
                        insertStmt.bindString(1, key);
                        insertStmt.bindLong(2, engagement.getLikesCount());
                        insertStmt.bindLong(3, engagement.getCommentsCount());
                        insertStmt.execute();
                        insertStmt.clearBindings();
                    }
                    insertStmt.close();
                    writeDatabase.setTransactionSuccessful();
                } finally {
                    writeDatabase.endTransaction();
                }

            }

        }
    }

    /**
     * Replaces CUR statistics with TMP's rows. recreateStatisticsTable takes the same lock again,
     * which Java's reentrant monitors allow.
     */
    public synchronized void commitStatistics(String currentUserId) {
        recreateStatisticsTable(currentUserId, CUR_USER_STATISTICS);
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ");
        query.append(CUR_USER_STATISTICS + "_" + currentUserId);
        query.append(" (");


        query.append("USERNAME");

        query.append(",");
        query.append("LIKES_COUNT");

        query.append(",");
        query.append("COMMENTS_COUNT");

        query.append(") SELECT ");


        query.append("USERNAME");

        query.append(",");
        query.append("LIKES_COUNT");

        query.append(",");
        query.append("COMMENTS_COUNT");

        query.append(" FROM ");
        query.append(TMP_USER_STATISTICS + "_" + currentUserId);

        query.append(" ORDER BY ");
        // Copying ORDER BY ID keeps TMP's insertion order in the new CUR IDs, which
        // getStatisticUsers uses as the final sort key.
        query.append("ID");


        if (writeDatabase != null) {
            writeDatabase.execSQL(query.toString(), new String[]{});
        }

    }

    /**
     * Sets one integer column on the CUR media row with this MEDIA_ID. Nothing is inserted when no
     * row matches, and TEMP is not changed, so the next commitTempMedia replaces the value.
     */
    public void updateMediaColumn(String currentUserId, String mediaId, int val, String colName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(colName, val);
        writeDatabase.update(CUR_MEDIA_LISTS_TBL + currentUserId, contentValues, "MEDIA_ID=?",
                new String[]{String.valueOf(mediaId)});

    }

    /**
     * sort 1 orders by likes, 2 by comments, and any other value except 99 by their sum; ID
     * ascending is always the final key. With 99, asc is ignored and photos come lowest ID first,
     * the reverse of getPhotos.
     */
    public List<Photo> getSortedPhotos(String currentUserId, int startIndex, int rowCount, boolean asc, int sort) {
        synchronized (this) {
            List<Photo> lineItems = new ArrayList<>();
            StringBuilder query = new StringBuilder();


            query.append("SELECT ");

            query.append("ID");
            query.append(", ");

            query.append("MEDIA_ID");

            query.append(",");
            query.append("ALBUM_ID");

            query.append(",");
            query.append("OBJECT_ID");

            query.append(",");
            query.append("LINK");

            query.append(",");
            query.append("CAPTION");

            query.append(",");
            query.append("CREATION_TIME");

            query.append(",");
            query.append("MODIFIED_TIME");

            query.append(",");
            query.append("LIKES_COUNT");

            query.append(",");
            query.append("COMMENTS_COUNT");

            query.append(",");
            query.append("STANDARD_RESOLUTION");


            query.append(",");
            query.append("LOW_RESOLUTION");


            query.append(" FROM ");
            query.append(CUR_MEDIA_LISTS_TBL + currentUserId);

            query.append(" ORDER BY ");
            // 99 means the default order by ID only
            if (sort != 99) {

                // For example, sort 0, asc false, startIndex 0 and rowCount 10 give ORDER BY
                // (LIKES_COUNT+COMMENTS_COUNT) DESC ,ID ASC LIMIT 10 OFFSET 0.
                String order = asc ? "ASC" : "DESC";
                String columnName = "(LIKES_COUNT+COMMENTS_COUNT)";
                if (sort == 1) {
                    columnName = "LIKES_COUNT";
                } else if (sort == 2) {
                    columnName = "COMMENTS_COUNT";
                }
                query.append(columnName).append(" ").append(order).append(" ,");
            }
            query.append("ID").append(" ").append("ASC");
            query.append(" LIMIT ");
            query.append(rowCount);
            query.append(" OFFSET ");
            query.append(startIndex);

            if (readDatabase != null) {
                Cursor rs = readDatabase.rawQuery(query.toString(), new String[]{});
                while (rs != null && rs.moveToNext()) {
                    lineItems.add(readPhoto(rs));
                }

                if (rs != null) {
                    rs.close();
                }
            }
            return lineItems;

        }
    }


    /**
     * Reads CUR statistics when postStatistics is true, otherwise TMP. The join matches the
     * statistics USERNAME column against FK_USER_ID in the ALL list, so only rows whose USERNAME
     * holds a stored friend id appear. sortType 1 or 2 also drops rows whose chosen count is 0.
     * Any other sortType sorts by the sum with no filter. Ties fall back to the statistics ID,
     * ascending.
     */
    public List<FriendStats> getStatisticUsers(String currentUserId, int startIndex, int rowCount,
                                               int sortType, boolean asc, boolean postStatistics) {
        synchronized (this) {
            List<FriendStats> lst = new ArrayList<>();

            String statsTblName = postStatistics ? CUR_USER_STATISTICS : TMP_USER_STATISTICS;
            StringBuilder filterQueryBuilder = new StringBuilder();
            if (sortType == 1) {
                filterQueryBuilder.append(" AND ").append("LIKES_COUNT").append("<>0");
            } else if (sortType == 2) {
                filterQueryBuilder.append(" AND ").append("COMMENTS_COUNT").append("<>0");
            }

            String query =

                    new StringBuilder()
                            .append("SELECT A.")
                            .append("ID")
                            .append(",A.")
                            .append("LIKES_COUNT")
                            .append(",A.")
                            .append("COMMENTS_COUNT")
                            .append(",B.")
                            .append("CREATION_TIME")
                            .append(",B.")
                            .append("FK_USER_ID")
                            .append(",B.")
                            .append("USERNAME")
                            .append(",B.")
                            .append("FULL_NAME")
                            .append(",B.")
                            .append("PROFILE_URL")
                            .append(" FROM ")
                            .append(statsTblName + "_" + currentUserId)
                            .append(" A, ")
                            .append(ALL_USER_LISTS_TBL + currentUserId)
                            .append(" B WHERE A.")
                            .append("USERNAME")
                            .append("=B.")
                            .append("FK_USER_ID")
                            .append(filterQueryBuilder)
                            .append(" ORDER BY ")
                            .append(sortType == 1 ? "LIKES_COUNT"
                                    : sortType == 2 ? "COMMENTS_COUNT" : "(LIKES_COUNT+COMMENTS_COUNT)")
                            .append(" ")
                            .append(asc ? "ASC" : "DESC")
                            .append(" ,")
                            .append("A.ID")
                            .append(" ")
                            .append("ASC")

                            .append(" LIMIT ")
                            .append(rowCount)
                            .append(" OFFSET ")
                            .append(startIndex)

                            .toString();

            if (readDatabase != null) {
                Cursor rs = readDatabase.rawQuery(query, new String[]{});
                while (rs != null && rs.moveToNext()) {
                    // readListUser takes name, picture and date from the ALL row and the id from
                    // the statistics row ID. The two counts are added here because readListUser
                    // does not read them.
                    FriendStats friendStats = readListUser(currentUserId, rs, true);
                    int likesCount = rs.getInt(rs.getColumnIndex("LIKES_COUNT"));
                    int commentsCount = rs.getInt(rs.getColumnIndex("COMMENTS_COUNT"));
                    friendStats.setLikesCount(likesCount);
                    friendStats.setCommentsCount(commentsCount);
                    lst.add(friendStats);
                }

                if (rs != null) {
                    rs.close();
                }
            }
            return lst;
        }
    }


    /**
     * Pages up through the CUR list by ID, returning friends who have an ALL profile but no row in
     * CUR_USER_STATISTICS_<id>. Pass 0 first, then the largest id returned.
     */
    public List<FriendStats> getUsersWithoutStatistics(String currentUserId, int lastItemId, int rowCount, String searchTerm) {
        boolean searchEnabled = isNotEmpty(searchTerm);

        List<FriendStats> lineItems = new ArrayList<>();
        StringBuilder query = new StringBuilder();

        appendUsersWithoutStatsColumns(currentUserId, lastItemId, rowCount, searchEnabled, false, query);

        if (readDatabase != null) {
            String[] likeQryArgs = getSearchArgs(searchEnabled, searchTerm);
            Cursor rs = readDatabase.rawQuery(query.toString(), likeQryArgs);
            while (rs != null && rs.moveToNext()) {
                lineItems.add(readListUser(currentUserId, rs, true));
            }

            if (rs != null) {
                rs.close();
            }
        }
        return lineItems;

    }


    private void appendUsersWithoutStatsColumns(String currentUserId, int lastItemId, int rowCount, boolean searchEnabled, boolean countquery, StringBuilder query) {
        query.append("SELECT A.");
        query.append("ID");

        query.append(",A.");
        query.append("FK_USER_ID");

        query.append(",B.");
        query.append("CREATION_TIME");

        query.append(",B.");
        query.append("USERNAME");

        query.append(",B.");
        query.append("FULL_NAME");

        query.append(",B.");
        query.append("PROFILE_URL");

        appendUsersWithoutStatsFrom(currentUserId, lastItemId, rowCount, searchEnabled, countquery, query);
    }


    /**
     * The inner join with ALL keeps only friends with a profile. The LEFT JOIN with C.USERNAME IS
     * NULL keeps only those without a statistics row. With countquery true the bound becomes >=,
     * as in the other list builders.
     */
    private void appendUsersWithoutStatsFrom(String currentUserId, int lastItemId, int rowCount, boolean searchEnabled, boolean countquery, StringBuilder query) {

        query.append(" FROM ");
        query.append(TBL_CUR_USER_LISTS_TBL + currentUserId);

        query.append(" A JOIN ");
        query.append(ALL_USER_LISTS_TBL + currentUserId);
        query.append(" B ON A.");
        query.append("FK_USER_ID");
        query.append("=B.");
        query.append("FK_USER_ID");

        query.append(" LEFT JOIN ");
        query.append(CUR_USER_STATISTICS);
        query.append("_");
        query.append(currentUserId);
        query.append(" C ON B.");
        query.append("FK_USER_ID");
        query.append("=C.");
        query.append("USERNAME");

        query.append(" WHERE C.");
        query.append("USERNAME");

        query.append(" IS NULL ");

        query.append(" AND A.ID >");
        if (countquery) {
            query.append("=");
        }
        query.append(" ");

        query.append(lastItemId);
        if (searchEnabled) {
            appendSearchFilter(query, "B");
        }

        query.append(" ORDER BY A.ID LIMIT ");
        query.append(rowCount);
    }

    /**
     * Empties every per-account table but keeps the tables, so later writes need no
     * createUserData. The APPLICATION row stays with its flags reset, and the shared history and
     * totals rows for this USER_ID are deleted. The statements run one by one without a
     * transaction, so an exception partway leaves the earlier tables already emptied.
     */
    public void deleteUserData(String currentUserId) {
        writeDatabase.execSQL("DELETE FROM " + TBL_IN_USER_LISTS_TBL + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + TBL_CUR_USER_LISTS_TBL + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + TBL_TMP_USER_LISTS_TBL + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + ALL_USER_LISTS_TBL + currentUserId);
        resetUserFlags(currentUserId);
        writeDatabase.execSQL("DELETE FROM " + USER_HISTORY_TBL + " WHERE " + "USER_ID" + "=?",
                new Object[]{String.valueOf(currentUserId)});
        writeDatabase.execSQL("DELETE FROM " + TOTALS_DIF_TBL + " WHERE " + "USER_ID" + "=?",
                new Object[]{String.valueOf(currentUserId)});
        writeDatabase.execSQL("DELETE FROM " + CUR_MEDIA_LISTS_TBL + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + TEMP_MEDIA_LISTS_TBL + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + CUR_USER_STATISTICS + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + TMP_USER_STATISTICS + "_" + currentUserId);

    }

    /**
     * After a reset, FIRST_LOGIN_MADE is 0 and both other flags are 1. readUser then reports
     * firstLoginMade as false and updateOnStart and showEngagementNotification as true. The row
     * is created if it is missing.
     */
    private synchronized void resetUserFlags(String currentUserId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("FIRST_LOGIN_MADE", 0);
        contentValues.put("UPDATE_FROM_INSTAGRAM_ON_START", 1);
        contentValues.put("SHOW_USER_ENGAGEMENTS_NOTIF", 1);
        int i = writeDatabase.update(APPLICATION_TBL, contentValues, "USER_ID=?",
                new String[]{String.valueOf(currentUserId)});
        if (i <= 0) {
            contentValues.put("USER_ID", currentUserId);
            contentValues.put("CREATION_TIME", Utils.getCurrentDateTime());
            writeDatabase.insert(APPLICATION_TBL, null, contentValues);
        }

    }

    /**
     * Empty: with DATABASE_VERSION at 1, SQLiteOpenHelper has no older version to upgrade from, so
     * this runs only if that constant is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
