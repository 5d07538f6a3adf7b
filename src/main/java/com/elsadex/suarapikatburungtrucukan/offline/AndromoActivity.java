package com.elsadex.suarapikatburungtrucukan.offline;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base class of the audio screens. onCreate calls the screen's setContentView() hook and, when
 * the screen enables it, makes the layout's Toolbar (R.id.toolbar) the action bar, so
 * setToolbarTitle works right after super.onCreate. Once the screen's own onCreate has run, the
 * toolbar colours are handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether Up navigation leads anywhere. Screens keep one in a static field, so one
     * helper is shared by every instance of a screen.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /**
         * Only the "material" style shows an Up arrow. It is reachable when one of the screen's
         * parent class names is an activity of this app other than the screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            if (!"material".equals(navStyle)) {
                return false;
            }
            for (String className : activity.getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                Intent intent = new Intent().setClassName(activity, className);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Title and type of the screen, for an analytics service, which this project does not have. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window itself; the screens answer false. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen always shows Up. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Class names of the activities that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * toolbarColor is the toolbar background and titleColor its foreground; -1 in either means
     * it is not known and the screen derives it from its theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the screen's onCreate (and onRestoreInstanceState), so the colours land on the
     * inflated music controls and are not overwritten by the screen's own start-up colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called last from the screen's onCreateOptionsMenu, after it has inflated its own items; the
     * screens pass false for hideMenu, and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu);
    }
}
