// Stand-in for support-v13's FragmentStatePagerAdapter (support-v13 is not served): pages are
// framework Fragments; a page that leaves the pager is removed and its saved state kept, so it comes
// back as it was.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Unlike support-v13's class, this stub does not override saveState or restoreState, so the kept
 * page states and fragments are not written into the pager's saved state and are gone once the
 * adapter is recreated.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private final ArrayList<Fragment.SavedState> mSavedStates = new ArrayList<Fragment.SavedState>();
    private Fragment mPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    private static <T> void put(ArrayList<T> list, int position, T value) {
        while (list.size() <= position) list.add(null);
        list.set(position, value);
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) mTransaction = mFragmentManager.beginTransaction();
        return mTransaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < mFragments.size() && mFragments.get(position) != null) return mFragments.get(position);
        Fragment fragment = getItem(position);
        if (position < mSavedStates.size() && mSavedStates.get(position) != null) {
            fragment.setInitialSavedState(mSavedStates.get(position));
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        put(mFragments, position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        put(mSavedStates, position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < mFragments.size()) mFragments.set(position, null);
        transaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == mPrimaryItem) return;
        if (mPrimaryItem != null) {
            mPrimaryItem.setMenuVisibility(false);
            mPrimaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        mPrimaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
