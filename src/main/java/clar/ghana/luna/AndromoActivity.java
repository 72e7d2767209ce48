/*
 * Base activity that, on creation, first has the subclass set its content view and then apply its
 * colors. Ads, titles, activity lists and menus are left to subclasses.
 */
package clar.ghana.luna;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. A screen gives its layout and colors; the base sets them up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether ads were checked for, and whether they should be shown. */
    public static class AdState {
        /**
         * Tells whether showAds holds a result yet, so a false showAds before this is set does not
         * mean ads were turned down.
         */
        public boolean checked;
        public boolean showAds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before applyColors, so the colors go onto a screen that already has
        // its views.
        setContentLayout();

        // -1 keeps the layout's background and the theme's toolbar colors.
        applyColors(-1, -1);
    }

    /** Sets this screen's content view. */
    protected abstract void setContentLayout();

    /** Colors this screen; -1 for either color means the layout's or theme's own. */
    protected abstract void applyColors(int bgColor, int toolbarColor);

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    /**
     * Empty in the base, so screens without ads need not override it.
     */
    public void refreshAds() {
    }

    /**
     * Returns AppCompatActivity's own onCreateOptionsMenu result, so a subclass override of
     * onCreateOptionsMenu is not run from here.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
