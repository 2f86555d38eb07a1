/*
 * Saves and loads PNG images in the app's internal files directory, keyed by a username or a post
 * id. Every path comes from getImagePath as the files directory, the name and .png. The suffixes
 * _profile_picture and _standard_resolution keep the two kinds of image apart. Loads return null
 * when the file is missing or unreadable, and saves print failures and return normally.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapStore {

    public static File getFilesDirectory(Context ctx) {
        return ctx.getFilesDir();
    }

    /**
     * For example, the name abc_profile_picture gives <filesDir>/abc_profile_picture.png. The name
     * is not escaped, so a slash in it points into a subdirectory.
     */
    public static String getImagePath(Context ctx, String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(getFilesDirectory(ctx).getAbsolutePath());
        sb.append("/");
        sb.append(fileName);
        sb.append(".png");
        return sb.toString();
    }

    public static Bitmap loadBitmap(String filePath) {
        try {
            File f = new File(filePath);
            // Checking existence first returns null for a missing file without decoding.
            // decodeFile also returns null for data it cannot decode.
            if (!f.exists()) { return null; }
            return BitmapFactory.decodeFile(filePath);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void saveBitmap(String filePath, Bitmap bmp) {
        try {

            // An existing file at this path is overwritten.
            FileOutputStream fos = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadProfilePicture(Context ctx, String username) {
        String filePath = getProfilePicturePath(ctx, username);
        return loadBitmap(filePath);
    }

    public static void saveProfilePicture(Context ctx, String username, Bitmap bmp) {
        String filePath = getProfilePicturePath(ctx, username);
        saveBitmap(filePath, bmp);
    }

    public static Bitmap loadStandardResolution(Context ctx, String postId) {
        String filePath = getStandardResolutionPath(ctx, postId);
        return loadBitmap(filePath);
    }

    public static void saveStandardResolution(Context ctx, String postId, Bitmap bmp) {
        String filePath = getStandardResolutionPath(ctx, postId);
        saveBitmap(filePath, bmp);
    }

    private static String getStandardResolutionPath(Context ctx, String postId) {
        return getImagePath(ctx, postId + "_standard_resolution");
    }

    private static String getProfilePicturePath(Context ctx, String username) {
        return getImagePath(ctx, username + "_profile_picture");
    }
}
