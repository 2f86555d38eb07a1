/*
 * Holds this build's constant keys beside mutable static fields shared by the whole process.
 */
package tr.net.lorlabex.facebookanalyzer.util;

/**
 * Keys of this build, and the values Utils.loadConfig reads from the encrypted "conf" asset. The
 * loaded fields stay null until loadConfig succeeds.
 */
public class ApiKeys {
    /**
     * Compile-time constants: Java copies them into the classes that use them, so changing one
     * needs those classes recompiled.
     */
    public static final String API_KEY = "6fc210002e2ed26cb6c3defe27adf304";
    public static final String APP_SECRET = "c00e579731cb6e9701f7e44ff6903a66";
    public static final String CONFIG_KEY = "b7e2c9f4a1d6";
    public static final String defaultKey = "facebook_analyzer_default_key";

    // The database key; the default key until loadConfig gives another one.
    public static String databaseKey = defaultKey;

    /**
     * Public and static, so every class reads the same values; nothing in this class sets them.
     */
    public static String CONFIG_S;
    public static String CONFIG_V;
    public static String CONFIG_I;
    public static String CONFIG_D;
    public static String CONFIG_SK;
    public static String CONFIG_AK;
    public static String CONFIG_DD;
    public static String CONFIG_IP;
    public static String OAUTH_CLIENT_ID;
    public static String OAUTH_CLIENT_SECRET;
    public static String SIGNATURE_KEY;
    public static String USERNAME;
    public static String PASSWORD;
}
