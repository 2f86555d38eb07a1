/*
 * Static helpers for signing requests, MD5 hex digests, and building signature strings and
 * URL-encoded queries from maps. Others format and parse dates, check the network, load the
 * encrypted config asset into ApiKeys, and resolve theme colors from AppPreferences. The rest show
 * a version dialog once per app version and open a profile. loadConfig must run before ApiClient
 * uses ApiKeys, and computeSignature needs SIGNATURE_KEY from it. Date helpers use the default
 * locale and, unless given a zone, the device zone; parse failures are printed and return null.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tr.net.lorlabex.facebookanalyzer.R;

public class Utils {

    private static String[] OS_VERSIONS = {"4.0.4", "4.3.1", "4.4.4", "5.1.1", "6.0.1"};
    private static String[] SCREEN_RESOLUTIONS = {"3840x2160", "1440x2560", "2560x1440", "1440x2560", "2560x1440", "1080x1920", "1080x1920", "1080x1920"};
    private static String[] DEVICE_CODES = {"801", "577", "576", "538", "515", "424", "401", "373"};

    /**
     * Appends key=value for every key in ascending order with no separators, then the secret. For
     * example, {b=2, a=1} with secret s gives a=1b=2s. A value that is not a String throws
     * ClassCastException, and a null value appends null.
     */
    public static String buildSignatureBase(Map params, String appSecret) {
        StringBuilder sb = new StringBuilder(256);
        for (String key : (List<String>) sortedKeys(params)) {
            sb.append(key);
            sb.append("=");
            sb.append((String) params.get(key));
        }
        sb.append(appSecret);
        return sb.toString();
    }

    /**
     * Each byte becomes two lowercase hex digits. The padding keeps 0x0a as 0a rather than a, so
     * the result always has 32 characters.
     */
    public static String md5(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        byte[] data = s.getBytes("UTF-8");
        digest.update(data, 0, data.length);
        byte[] md5sum = digest.digest();
        StringBuilder sb = new StringBuilder(md5sum.length * 2);
        for (int i = 0; i < md5sum.length; i += 1) {
            int b = 0xFF & md5sum[i];
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Returns a sorted copy and leaves the map untouched. Keys must be mutually comparable, such
     * as all Strings, or the sort throws.
     */
    protected static List sortedKeys(Map data) {
        Set keys = new HashSet(data.keySet());
        List sorted_keys = new ArrayList(keys);
        Collections.sort(sorted_keys);
        return sorted_keys;
    }

    /**
     * Pairs follow the map's iteration order and are joined by &. Each key and value is
     * URL-encoded as UTF-8, so {q=a b} gives q=a+b.
     */
    public static StringBuilder buildUrlEncodedQuery(Map params) {
        StringBuilder postData = new StringBuilder("");
        try {
            Iterator it = params.keySet().iterator();
            int i = 0;
            int count = params.keySet().size();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = (String) params.get(key);
                postData.append(URLEncoder.encode(key, "UTF-8"));
                postData.append("=");
                postData.append(URLEncoder.encode(value, "UTF-8"));
                // The counter stops a trailing & after the last pair.
                if (i < count - 1) {
                    postData.append("&");
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postData;
    }

    public static int getColorCompat(Context ctx, int colorId) {
        // Returns 0 without a context or resources, which the color getters below treat as unset.
        if (ctx == null || ctx.getResources() == null) { return 0; }
        return ContextCompat.getColor(ctx, colorId);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available, and no active network means
        // offline.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Decrypts the conf asset with AES and loads it as Properties, copying each entry into a
     * static ApiKeys field. A missing entry becomes null. Fields are assigned only after load
     * succeeds, so a failure there leaves them unchanged.
     */
    public static void loadConfig(Context ctx) {
        try {
            InputStream fis = ctx.getAssets().open("conf");
            ByteArrayOutputStream curFile = new ByteArrayOutputStream();
            byte[] key = ApiKeys.CONFIG_KEY.getBytes();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // SHA-256 already yields 32 bytes, so copyOf keeps the digest unchanged as a 256-bit
            // key.
            key = sha.digest(key);
            key = Arrays.copyOf(key, 32);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            CipherInputStream cipherInputStream = new CipherInputStream(fis, cipher);
            Properties p = new Properties();
            p.load(cipherInputStream);
            ApiKeys.CONFIG_S = p.getProperty("s");
            ApiKeys.CONFIG_V = p.getProperty("v");
            ApiKeys.CONFIG_I = p.getProperty("i");
            ApiKeys.CONFIG_D = p.getProperty("d");
            ApiKeys.CONFIG_SK = p.getProperty("sk");
            ApiKeys.CONFIG_AK = p.getProperty("ak");
            ApiKeys.CONFIG_DD = p.getProperty("dd");
            ApiKeys.CONFIG_IP = p.getProperty("ip");
            ApiKeys.OAUTH_CLIENT_ID = p.getProperty("oci");
            ApiKeys.OAUTH_CLIENT_SECRET = p.getProperty("ocs");
            ApiKeys.SIGNATURE_KEY = p.getProperty("la");
            ApiKeys.USERNAME = p.getProperty("us");
            ApiKeys.PASSWORD = p.getProperty("usp");
            cipherInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null date gives an empty string. An unrecognised zone id makes TimeZone.getTimeZone fall
     * back to GMT.
     */
    public static String formatDateInTimeZone(Date date, String dateTimeFormat, String timeZone) {
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
            return sdf.format(date);
        }
        return "";
    }

    public static String getCurrentDateTime() {
        return formatDateTime(new Date());
    }

    /**
     * Uses the device's default time zone.
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatDate(Date date, String dateTimeFormat) {
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
            return sdf.format(date);
        }
        return "";
    }

    /**
     * Returns null when the text does not match the pattern. A null string throws instead.
     */
    public static Date parseDate(String date, String dateTimeFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }

    public static Date parseDateTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }

    public static Date parseUtcDateTime(String date) {
        return parseDateInTimeZone(date, "yyyy-MM-dd HH:mm:ss", "UTC");
    }

    /**
     * The text is read as wall-clock time in the given zone, so UTC text converts to the matching
     * instant whatever the device zone.
     */
    public static Date parseDateInTimeZone(String date, String dateTimeFormat, String timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }

    /**
     * The dialog shows when the installed versionName differs from the stored one, except for
     * version 1.0.0. The version is stored after showing, so each new version shows it once.
     * Turkish devices get the Turkish asset page.
     */
    public static void showVersionInfoDialog(Activity act){
        try {
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            AppPreferences appPreferences = AppPreferences.getInstance(act);
            String currentVersion = pInfo.versionName;
            String versionOnDevice = appPreferences.getVersionName();
            if(!currentVersion.equals("1.0.0") && (versionOnDevice == null || !currentVersion.equals(versionOnDevice))){
                final Dialog dialog = new Dialog(act);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.version_info_dialog_layout);
                WebView webView = dialog.findViewById(R.id.wvVersionInfoDialog);
                final WebSettings webSettings = webView.getSettings();
                webSettings.setDefaultTextEncodingName("utf-8");
                String langCode = Locale.getDefault().getLanguage();
                if (langCode.equals("tr")) {
                    webView.loadUrl("file:///android_asset/version_info_tr.htm");
                } else {
                    webView.loadUrl("file:///android_asset/version_info.htm");
                }
                Button btnClose = dialog.findViewById(R.id.btnVersionInfoCloseDialog);
                btnClose.setTextColor(Utils.getPrimaryColor(act));
                btnClose.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                appPreferences.setVersionName(currentVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored primary color wins. 0 means unset and falls back to R.color.primary, so a stored
     * value of 0 cannot be kept.
     */
    public static int getPrimaryColor(Context activity) {
        int primaryColor = AppPreferences.getInstance(activity).getPrimaryColor();
        if(primaryColor == 0 && activity.getResources() != null){
            primaryColor = getColorCompat(activity, R.color.primary);
        }
        return primaryColor;
    }

    /**
     * Falls back to R.color.primary_dark the same way getPrimaryColor falls back to
     * R.color.primary.
     */
    public static int getPrimaryDarkColor(Activity activity) {
        int primaryDarkColor = AppPreferences.getInstance(activity).getPrimaryDarkColor();
        if(primaryDarkColor == 0 && activity.getResources() != null){
            primaryDarkColor = getColorCompat(activity, R.color.primary_dark);
        }
        return primaryDarkColor;
    }

    public static void openFacebookProfile(Context ctx, String userId) {
        try {
            // getPackageInfo throws when the native app package is absent, and the catch then
            // opens the web profile. Any failure of the first startActivity also falls back to the
            // web profile.
            ctx.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("fb://profile/" + userId)));
        } catch (Exception e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://www.facebook.com/" + userId)));
        }
    }

    public static long minutesBetween(Date d1, Date d2) {
        // The absolute difference makes argument order irrelevant, and integer division truncates,
        // so 119 seconds gives 1 minute.
        return (Math.abs(d2.getTime() - d1.getTime())) / 1000 / 60;
    }

    /**
     * Computes HMAC-SHA256 over three CRLF-separated lines, for time, nonce and version, with no
     * trailing CRLF. Only the first 16 of the 32 MAC bytes are kept. The known checked exceptions
     * give an empty string, while a null SIGNATURE_KEY throws NullPointerException.
     */
    public static String computeSignature(String callTime, String nonce) {
        final Charset ASCII = Charset.forName("US-ASCII");

        final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
        // This must equal the LAUVersion header value that ApiClient.buildHeaders sends.
        final String LAU_VERSION = "1.0";

        try {
            Mac hasher = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            // The key string is read as US-ASCII bytes.
            hasher.init(new SecretKeySpec(ApiKeys.SIGNATURE_KEY.getBytes(ASCII), HMAC_SHA256_ALGORITHM));
            StringBuilder sb = new StringBuilder(2048);
            sb.append("LAUCallTime:").append(Utils.removeWhitespace(callTime)).append("\r\n");
            sb.append("LAURequestNonce:").append(Utils.removeWhitespace(nonce)).append("\r\n");
            sb.append("LAUVersion:").append(LAU_VERSION);
            byte[] dec = hasher.doFinal(sb.toString().getBytes("UTF-8"));
            byte[] dst = new byte[16];
            System.arraycopy(dec, 0, dst, 0, 16);
            // NO_WRAP leaves out the line break, which a header value cannot hold: the 16 bytes
            // give 24 characters.
            byte[] enc = Base64.encode(dst, Base64.NO_WRAP);
            return new String(enc);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes all whitespace from the given string.
     *
     * @param str
     *            String, may be null.
     * @return String without whitespace, or null for null input.
     */
    public static String removeWhitespace(String str) {
        // The \s class already covers tab, newline and carriage return, so " a b\n" becomes ab.
        return (str == null ? null : str.replaceAll("[\\t\\n\\r\\s]+", ""));
    }
}
