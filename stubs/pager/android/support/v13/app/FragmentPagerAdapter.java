/*
 * Stand-in for the support library's android.support.v13.app.FragmentPagerAdapter, which no
 * registry here serves: a ViewPager adapter over android.app.Fragment pages, with only the members
 * the app and ViewPager call. Each page's fragment is added to the pager once and then attached
 * and detached as the pager asks; the page shown gets setUserVisibleHint(true), the others false.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;
	private Fragment mPrimary;

	public FragmentPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	private FragmentTransaction transaction() {
		if (mTransaction == null)
			mTransaction = mFragmentManager.beginTransaction();
		return mTransaction;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Tags are built from the position under a "page:" prefix, whereas the library's class
		// builds them from getItemId(position) under its own prefix, so there is no getItemId to
		// override here.
		String tag = "page:" + container.getId() + ":" + position;
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			transaction().attach(fragment);
		} else {
			fragment = getItem(position);
			transaction().add(container.getId(), fragment, tag);
		}
		// Only the user-visible hint is set, here and in setPrimaryItem, whereas the library's
		// class also sets each fragment's menu visibility alongside it.
		if (fragment != mPrimary)
			fragment.setUserVisibleHint(false);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		transaction().detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mPrimary) {
			if (mPrimary != null)
				mPrimary.setUserVisibleHint(false);
			mPrimary = fragment;
			fragment.setUserVisibleHint(true);
		}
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
