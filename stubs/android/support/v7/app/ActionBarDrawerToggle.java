// Stand-in for appcompat-v7's ActionBarDrawerToggle: a DrawerListener that ties the action bar's
// home button to a DrawerLayout's start drawer, shown there as a plain three-bar indicator.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mOpenDescRes;
    private final int mCloseDescRes;
    private final ShapeDrawable mDrawerIndicator;
    private boolean mDrawerIndicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDescRes, int closeDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mOpenDescRes = openDescRes;
        mCloseDescRes = closeDescRes;
        // Three white bars on a 24 x 24 grid, sized 24dp.
        Path bars = new Path();
        for (int i = 0; i < 3; i++) {
            bars.addRect(3, 5 + i * 6, 21, 7 + i * 6, Path.Direction.CW);
        }
        int size = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        mDrawerIndicator = new ShapeDrawable(new PathShape(bars, 24, 24));
        mDrawerIndicator.getPaint().setColor(Color.WHITE);
        mDrawerIndicator.setIntrinsicWidth(size);
        mDrawerIndicator.setIntrinsicHeight(size);
    }

    public void syncState() {
        android.app.ActionBar actionBar = mActivity.getActionBar();
        if (actionBar == null) return;
        if (mDrawerIndicatorEnabled) {
            actionBar.setHomeAsUpIndicator(mDrawerIndicator);
            actionBar.setHomeActionContentDescription(
                    mDrawerLayout.isDrawerOpen(Gravity.START) ? mCloseDescRes : mOpenDescRes);
        } else {
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setHomeActionContentDescription(0);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        mDrawerIndicatorEnabled = enabled;
        syncState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !mDrawerIndicatorEnabled) return false;
        if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
