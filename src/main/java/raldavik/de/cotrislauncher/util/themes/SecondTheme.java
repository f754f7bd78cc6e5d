/*
 * Supplies a Theme with the AppThemeSecond style, a title from the dark_theme_title string
 * resource, and two fixed integers from getImageModifier and getImageModifier2; only getName uses
 * its argument, resolving the string through the Context passed in.
 */
package raldavik.de.cotrislauncher.util.themes;

import android.content.Context;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Theme;

public class SecondTheme extends Theme {
    @Override
    public int getStyle() {
        return R.style.AppThemeSecond;
    }
    @Override
    public String getName(Context context) {
        return context.getResources().getString(R.string.dark_theme_title);
    }
    @Override
    public int getImageModifier() {
        return 0xFFFFFFFF ;
    }
    @Override
    public int getImageModifier2() {
        return 0xFFAAAAAA;
    }
}
