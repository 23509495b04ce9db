/*
 * Abstract base activity whose onCreate first asks the subclass to inflate its layout. It then
 * installs the layout's toolbar as the action bar, with Up when a parent screen is reachable.
 * Last, it posts onDelayedAdLoad to the main loop, so that step runs after the subclass's own
 * onCreate has returned. onDelayedAdLoad reads the toolbar's background colour and hands it to
 * onToolbarSwatchReady. Choosing Up simply finishes the screen, and ParentNavigation decides
 * reachability by whether a named parent class loads.
 */
package com.sydetro.billyraycyrus;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lets the screen inflate its layout, makes the layout's toolbar the
 * action bar, and hands the screen its toolbar colour and the ad slot once its own onCreate has
 * finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Inflates the screen's layout, which holds the Toolbar {@code R.id.toolbar}. */
    protected abstract void setContentView();

    /**
     * When false, no action bar is installed, Up is never offered and the swatch step is skipped.
     */
    protected abstract boolean isToolbarEnabled();

    /** True when one of the parent screens exists, so the toolbar shows Up. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Colours taken from the toolbar: vibrant for backgrounds, dominant for the controls; -1 means
     * the screen keeps its own colour.
     */
    protected abstract void onToolbarSwatchReady(int vibrant, int dominant);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the AppCompat delegate exists. The layout must be in place
        // before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            // The layout must hold a Toolbar with id toolbar. Otherwise the cast fails, or a null
            // toolbar is installed.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                // getSupportActionBar() is non-null here because setSupportActionBar has just run.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // The screen's onCreate runs after this one and inflates the controls the swatch colours
        // and the ad slot, so the delayed step waits for the next turn of the main loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs once the screen's onCreate has finished. Here the toolbar's background colour goes to
     * onToolbarSwatchReady, since the controls it colours exist only now; screens call super and
     * then show their ads.
     */
    public void onDelayedAdLoad() {
        if (isToolbarEnabled()) {
            // Only a plain ColorDrawable yields a colour. A null or any other background gives -1,
            // and the dominant colour passed is always -1 here.
            Drawable background = findViewById(R.id.toolbar).getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        // Sets the activity title, which AppCompat shows on the support action bar.
        setTitle(titleRes);
    }

    /**
     * Finishes the menu the screen inflated. With showAsActions the screen's items may move into
     * the toolbar when there is room; otherwise they stay where the menu file put them.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsActions) {
        if (showAsActions) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        // The framework's answer decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves this screen for the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether Up has anywhere to go. */
    public static class ParentNavigation {
        /**
         * True when a class named in the screen's getParentClassNamesArray() exists. style is the
         * screen's navigation style; the lookup is the same for every style.
         */
        public boolean isReachable(Activity activity, String style) {
            // The activity must be an AndromoActivity or the cast throws. The first class that
            // loads gives true, and an empty array gives false. Class.forName also initialises the
            // class it finds.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next one.
                }
            }
            return false;
        }
    }
}
