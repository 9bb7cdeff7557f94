package com.elvalio.itelmobiledialer.customview;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of fragments, one page per fragment in the order added. Pages
 * get setUserVisibleHint as they come and go.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list index is the page index. FragmentPagerAdapter tags the fragments it creates by
     * position, so pages are only ever appended.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        // The pager reads the new page count.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
