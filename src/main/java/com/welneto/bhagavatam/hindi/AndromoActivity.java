package com.welneto.bhagavatam.hindi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets the screen's layout and action bar up, and tells the screen the
 * action bar's colours once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether Up navigation from a screen can reach one of its parent screens.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        public boolean isReachable(Activity activity, String themeName)
        {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not a screen of this app; try the next one
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called after onCreate with the action bar's colour and -1 for the icon colour, which the
     * screen then takes from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int stringRes)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showActions)
    {
        return true;
    }

    /**
     * Called once the screen is up, for ads that load after the content.
     */
    public void onDelayedAdLoad()
    {
    }
}
