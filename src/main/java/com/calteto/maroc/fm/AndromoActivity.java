/*
 * Subclasses supply the layout and the navigation rules through abstract hooks. onCreate calls the
 * layout hook right after the framework's onCreate, then turns on the Up arrow only when it can.
 * Pressing Home starts the first parent class with clear-top and closes this screen.
 * NavigationHelper lets other code ask whether any activity lists a parent.
 */
package com.calteto.maroc.fm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view before the subclass looks up its views, titles
 * the action bar and navigates Up to the parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is read below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // All three checks must pass; a theme with no action bar gives null, and then no arrow is
        // shown.
        if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int res) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res);
        }
    }

    /**
     * This stub ignores its arguments and always reports that the menu was handled.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return true;
    }

    /**
     * Called with the toolbar's colour and its text colour once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when a parent is reachable; otherwise the press goes to the
        // base class.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                // Only the first class name in the array is used as the Up target.
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // With clear-top, a parent already in the task comes back to the front, and the
                // activities above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                // Returning false reports the press as not handled and skips finish, so this
                // screen stays open.
                return false;
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {
        public boolean isParentReachable(Activity activity, String style) {
            // Any activity that is not an AndromoActivity always gives false.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
