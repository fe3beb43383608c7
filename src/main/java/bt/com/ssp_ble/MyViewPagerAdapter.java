/*
 * Shows a list of prepared views as pager pages. Each page object is the view itself: it is added
 * to the container when shown and removed when dropped. The list is held by reference, so a
 * caller's changes to it show after the pager is notified.
 */
package bt.com.ssp_ble;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Shows the given views as the pages of a ViewPager, in list order.
 */
public class MyViewPagerAdapter extends PagerAdapter {
    private List<View> mListViews;

    public MyViewPagerAdapter(List<View> mListViews) {
        this.mListViews = mListViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mListViews.get(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object from instantiateItem is the view itself, so identity is enough.
        return view == object;
    }
}
