/*
 * Gives every screen a shared lifecycle. onCreate asks the subclass to lay out its view, installs
 * the toolbar when it is enabled and logs a view event. onPostCreate then resolves the toolbar and
 * text colours from the theme, hands them to onToolbarSwatchReady and posts a single
 * onDelayedAdLoad call. Subclasses answer the abstract questions (title, type, whether the toolbar
 * and up arrow apply), and the home button simply finishes the screen.
 */
package com.valtavel.khaled.elrrashed;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up the
 * toolbar, the up arrow and the toolbar colours, and tells the screen when to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Kept per instance, so the ad hook is posted at most once for each activity object; a
     * recreated activity starts with false again.
     */
    private boolean delayedAdLoadDone;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar colour is known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Called once, after start-up, when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook must run before the toolbar lookup, since R.id.toolbar only exists once
        // the layout is set.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A screen without a toolbar in its layout, or with it turned off, keeps the theme's
        // default action bar handling.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The up arrow shows for detail screens and for screens whose parent list names
            // another screen.
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * The screen's own onCreate has built its views by now, so the colour hook can reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 marks a missing colour for both values; the status bar is recoloured only when a
        // toolbar colour was resolved and the subclass asks for it.
        int toolbarColor = isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int textColor = themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId)) : -1;
        if (getHandleCustomWindowColor() && toolbarColor != -1)
            getWindow().setStatusBarColor(toolbarColor);
        onToolbarSwatchReady(toolbarColor, textColor);
        // Posting to the decor view runs onDelayedAdLoad later on the main thread, after the
        // current start-up work, instead of inside onPostCreate.
        if (!delayedAdLoadDone) {
            delayedAdLoadDone = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, so the user returns to whatever is below it in the back stack
        // rather than to a newly started parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        /**
         * True when the screen's parent list names another screen to go up to.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            String own = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            // Returns true as soon as any listed parent differs from this class's fully qualified
            // name; an empty list, or one naming only this screen, gives false.
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(prefix + name))
                    return true;
            }
            return false;
        }
    }
}
