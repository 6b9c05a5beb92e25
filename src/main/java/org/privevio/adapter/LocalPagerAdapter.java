/*
 * Uses the same paging scheme for plain Fragment instances: each page's fragment is shown when
 * instantiated and only hidden when destroyed, so all fragments stay in the FragmentManager with
 * their state.
 */
package org.privevio.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class LocalPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> listFragments;
    private List<String> listTitles;
    private FragmentManager fm;

    public LocalPagerAdapter(FragmentManager fm, List<Fragment> listFragments, List<String> listTitles) {
        super(fm);
        this.fm = fm;
        this.listFragments = listFragments;
        this.listTitles = listTitles;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle=new Bundle();
        // The page title is passed to the fragment as the argument "tag".
        bundle.putString("tag", listTitles.get(position));
        listFragments.get(position).setArguments(bundle);
        return listFragments.get(position);
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // commitAllowingStateLoss lets the show run even after the host has saved its state, at
        // the cost of this change not being kept in that saved state.
        fm.beginTransaction().show(fragment).commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = listFragments.get(position);
        fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With 2 titles, position 3 reads title 1.
        return listTitles.get(position % listTitles.size());
    }

    @Override
    public int getCount() {
        return listFragments.size();
    }
}
