package raldavik.de.cotrislauncher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A selectable app theme (style and tint colours for icons) plus the helpers that resolve theme
 * attributes. Attributes are resolved against the style of the current theme, because callers often
 * pass contexts without the activity theme (getBaseContext, application context).
 */
public abstract class Theme {

    private static final String TAG = "Theme";
    private static final String PREF_CURRENT_THEME = "current_theme";

    public abstract int getStyle();

    public abstract String getName(Context context);

    /** Tint (ARGB) of icons. */
    public abstract int getImageModifier();

    /** Second tint (ARGB), e.g. for icons on panels. */
    public abstract int getImageModifier2();

    // region drawables
    /**
     * Loads the drawable and tints it with the image modifier of the current theme. The bounds are
     * set to the intrinsic size, so it can be used with setCompoundDrawables.
     */
    public static Drawable getThemedColoredDrawable(Context context, int drawableRes) {
        return getThemedColoredDrawable(context, drawableRes, false);
    }

    /**
     * As above; secondModifier selects the second tint of the theme.
     */
    public static Drawable getThemedColoredDrawable(Context context, int drawableRes, boolean secondModifier) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        Theme theme = currentTheme();
        if (theme != null) {
            int color = secondModifier ? theme.getImageModifier2() : theme.getImageModifier();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        drawable.setBounds(0, 0, Math.max(0, drawable.getIntrinsicWidth()), Math.max(0, drawable.getIntrinsicHeight()));
        return drawable;
    }

    /**
     * Drawable (or colour) of a theme attribute of the current theme.
     */
    public static Drawable getThemedDrawable(Context context, int attr) {
        return resolveDrawable(themedContext(context), attr);
    }

    /**
     * Drawable (or colour) of a theme attribute as the given context's own theme defines it, e.g. an
     * activity after setTheme; falls back to the current theme if that theme lacks the attribute.
     */
    public static Drawable getThemedDrawable2(Context context, int attr) {
        Drawable drawable = resolveDrawable(context, attr);
        if (drawable == null) {
            drawable = getThemedDrawable(context, attr);
        }
        return drawable;
    }

    private static Drawable resolveDrawable(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(attr, value, true)) {
            return null;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return new ColorDrawable(value.data);
        }
        if (value.resourceId != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, value.resourceId);
            return drawable != null ? drawable.mutate() : null;
        }
        return null;
    }
    // endregion drawables

    // region colours
    /**
     * Colour of a theme attribute of the current theme; 0 if the theme does not define it.
     */
    public static int getThemedResource(Context context, int attr) {
        Context themed = themedContext(context);
        TypedValue value = new TypedValue();
        if (themed == null || !themed.getTheme().resolveAttribute(attr, value, true)) {
            Util.writeLog(Util.LOG_TYPE.WARNING, TAG, "attribute not found: " + attr);
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(themed, value.resourceId);
        }
        return value.data;
    }

    /**
     * Colours the background of the view, keeping the shape of a shape background.
     */
    public static void setBackgroundColor(View view, int color) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background.mutate();
            shape.setColor(color);
            view.setBackground(shape);
        } else {
            view.setBackgroundColor(color);
        }
    }
    // endregion colours

    // region persistence
    /**
     * Index of the saved theme, -1 if none was saved.
     */
    public static int loadCurrentTheme(SharedPreferences preferences) {
        if (preferences == null) {
            return -1;
        }
        return preferences.getInt(PREF_CURRENT_THEME, -1);
    }

    public static void saveCurrentTheme(int index, SharedPreferences preferences) {
        if (preferences == null) {
            return;
        }
        preferences.edit().putInt(PREF_CURRENT_THEME, index).apply();
    }
    // endregion persistence

    private static Theme currentTheme() {
        return Configuration.getInstance().currentTheme;
    }

    /**
     * The context wrapped with the style of the current theme (unchanged if no theme is set yet).
     */
    private static Context themedContext(Context context) {
        if (context == null) {
            return null;
        }
        Theme theme = currentTheme();
        if (theme == null) {
            return context;
        }
        return new ContextThemeWrapper(context, theme.getStyle());
    }
}
