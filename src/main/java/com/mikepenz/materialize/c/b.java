package com.mikepenz.materialize.c;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.mikepenz.materialize.R;

/**
 * Suppresses lint warnings about framework constants newer than the minimum API; the methods that
 * need them check the API level at run time.
 */
@SuppressLint("InlinedApi")
public class b {

    /**
     * resolves the given theme attribute to its data value, or 0 if it is not set
     */
    public static int a(Context ctx, int attrRes) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = ctx.getTheme();
        // resolveRefs is true, so references are followed to the final value. A missing attribute
        // returns false and yields 0, and a color that really resolves to 0 cannot be told apart
        // from an unset attribute.
        if (theme.resolveAttribute(attrRes, typedValue, true)) {
            return typedValue.data;
        } else {
            return 0;
        }
    }

    /**
     * Falls back whenever the theme value is 0, which includes a fully transparent black
     * (0x00000000), not only an unset attribute.
     */
    public static int a(Context context, int attr, int fallbackColorResId) {
        int color = a(context, attr);
        return color != 0
            ? color
            : ResourcesCompat.getColor(context.getResources(), fallbackColorResId, context.getTheme());
    }

    /**
     * helper method to set the background of a view
     */
    @Deprecated
    @SuppressLint("NewApi")
    public static void a(View v, Drawable drawable) {
        ViewCompat.setBackground(v, drawable);
    }

    public static void a(View view, int resourceId) {
        ViewCompat.setBackground(view, ContextCompat.getDrawable(view.getContext(), resourceId));
    }

    /**
     * helper to get the attribute dimension depending on the given theme
     */
    public static int b(Context ctx, int attr) {
        // Declared outside the try so the finally block can recycle it, even when
        // getDimensionPixelSize throws.
        TypedArray actionbarSizeTypedArray = null;
        try {
            actionbarSizeTypedArray = ctx
                    .getTheme()
                    .obtainStyledAttributes(new int[]{
                            attr
                    });
            // Index 0 is the only attribute requested. 0 is returned when the theme does not set
            // it.
            return actionbarSizeTypedArray.getDimensionPixelSize(0, 0);
        } finally {
            if (actionbarSizeTypedArray != null) {
                actionbarSizeTypedArray.recycle();
            }
        }
    }

    /**
     * getIdentifier returns 0 when the framework has no such dimen, so this returns 0 on those
     * devices. The orientation picks the portrait or landscape name.
     */
    public static int a(Context activity) {
        Resources resources = activity.getResources();
        int resourceId;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        } else {
            resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        }
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * @return the (real) height of the action bar depending on the current theme
     */
    public static int b(Context context) {
        int actionBarHeight = b(context, R.attr.actionBarSize);
        // A theme without actionBarSize yields 0 here, so the library default height is used
        // instead.
        if (actionBarHeight == 0) {
            actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        }
        return actionBarHeight;
    }

    /**
     * @return the top paddings of the tool bar depending on the current theme
     */
    public static int c(Context ctx) {
        return a(ctx, false);
    }

    /**
     * @return the top paddings of the tool bar depending on the current theme
     */
    public static int a(Context ctx, boolean force) {
        // Returns 0 only when tool_bar_top_padding is 0 and force is false. Otherwise it prefers
        // the status bar height, falling back to the padding when the status bar dimen is absent
        // or 0.
        int statusBarHeight = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = ctx.getResources().getDimensionPixelSize(resourceId);
        }

        int toolbarTopPadding = ctx.getResources().getDimensionPixelSize(R.dimen.tool_bar_top_padding);
        if (toolbarTopPadding == 0 && !force) {
            return 0;
        } else {
            return statusBarHeight != 0 ? statusBarHeight : toolbarTopPadding;
        }
    }

    /**
     * converts DP to PX
     */
    public static float a(float dp, Context c) {
        // 160 dpi is the baseline density. For example, 16 dp at 480 dpi gives 16 * (480 / 160) =
        // 48 px. Division is in float, so fractional densities are kept.
        float dpi = 160;
        DisplayMetrics density = c.getResources().getDisplayMetrics();
        return dp * (density.densityDpi / dpi);
    }

    /**
     * Enable tranlucent statusbar for activity if the current build version >= 19
     */
    public static void a(Activity activity, boolean on) {
        // Below API 19 nothing is changed.
        if (Build.VERSION.SDK_INT >= 19) {
            a(activity, 67108864, on);
        }
    }

    /**
     * Enable tranlucent navigation bar for activity, if the current build version >= KITKAT.
     */
    public static void b(Activity activity, boolean on) {
        if (Build.VERSION.SDK_INT >= 19) {
            a(activity, 134217728, on);
        }
    }

    /**
     * OR sets only the given bits, and AND with the complement clears only them. For example,
     * flags 0b101 with bits 0b100 turned off gives 0b001. The change takes effect only through
     * setAttributes.
     */
    public static void a(Activity activity, int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public static StateListDrawable a(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first matching entry. The empty state set matches
        // everything, so it must stay last or the selected drawable would never show.
        drawable.addState(new int[]{android.R.attr.state_selected}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static StateListDrawable a(Context ctx, int highlightColor, boolean saveStartTransaction) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        ColorDrawable colorDrawable = new ColorDrawable(highlightColor);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, colorDrawable);
        // The normal state uses the theme's selectable item background.
        stateListDrawable.addState(new int[]{}, e(ctx));

        if (saveStartTransaction) {
            // fade between the selected and the normal state
            int duration = ctx.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);
            stateListDrawable.setEnterFadeDuration(duration);
            stateListDrawable.setExitFadeDuration(duration);
        }
        return stateListDrawable;
    }

    public static int d(Context context) {
        final TypedValue value = new TypedValue();
        // resourceId stays 0 when the attribute does not resolve to a resource.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
        return value.resourceId;
    }

    public static Drawable e(Context ctx) {
        return ContextCompat.getDrawable(
                ctx,
                d(ctx));
    }

    public static int f(Context context) {
        // Pixel width of the current display metrics, which changes with orientation.
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
}
