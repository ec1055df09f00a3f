/*
 * Backs a ViewPager with a fixed list of prebuilt page views. Each view is both the page and its
 * key, added to the container when shown and removed when destroyed.
 */
package gartalin.gluckdev;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the views in mListViews, which the activity fills with the day pages.
 */
public class ViewPagerAdapter extends PagerAdapter {
	public List<View> mListViews = new ArrayList<View>();

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Compares by identity because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mListViews.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
