/*
 * Builds the phone book screen: a toolbar, two tabs labelled all and favourites, and a ViewPager
 * holding two ContactsFragment pages, one per ContactType, in the same order as the tabs. Tab and
 * page selection are kept in step in both directions: choosing a tab moves the pager, and swiping
 * the pager selects the matching tab. Back press switches the parent screen to its dialpad tab.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.customview.TabPagerAdapter;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

public class PhoneBookActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
  Toolbar toolbar;
  TabLayout tabLayout;
  TabLayout.Tab favoriteTab, allTab;
  TextView allTabLabel, favoriteTabLabel;
  ViewPager viewPager;
  TabPagerAdapter pagerAdapter;


  /**
   * Needs the activity to run inside a RootActivity parent, since getParent() is cast to it; back
   * switches to the dialpad tab and does not finish this activity.
   */
  @Override
  public void onBackPressed() {
    ((RootActivity) getParent()).selectDialpadTab();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DialerUtils.applyStatusBarColor(this);
    setContentView(R.layout.phonebook_main);

    // Initialize toolbar

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowHomeEnabled(true);
      ab.setTitle(getString(R.string.contacts));
    }

    // Initialize tab layout

    tabLayout = findViewById(R.id.tabLayout);

    allTab = tabLayout.newTab();
    allTab.setCustomView(R.layout.badge_tab_layout);
    favoriteTab = tabLayout.newTab();
    favoriteTab.setCustomView(R.layout.badge_tab_layout);

    tabLayout.addTab(allTab);
    tabLayout.addTab(favoriteTab);

    allTabLabel = allTab.getCustomView().findViewById(R.id.tvTabLabel);
    allTabLabel.setText(getString(R.string.all));

    favoriteTabLabel = favoriteTab.getCustomView().findViewById(R.id.tvTabLabel);
    favoriteTabLabel.setText(getString(R.string.favourites));

    // The badge views in the custom tab layout are hidden on both tabs.
    allTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
    favoriteTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);

    // Clearing first leaves this activity as the only tab listener.
    tabLayout.clearOnTabSelectedListeners();
    tabLayout.addOnTabSelectedListener(this);

    // Initialize fragments
    viewPager = findViewById(R.id.viewPager);
    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

    // Page positions 0 and 1 must match the tab positions, because both selection callbacks pass
    // positions straight across.
    ContactsFragment contactsFragment = new ContactsFragment();
    contactsFragment.contactType = ContactsFragment.ContactType.all;
    pagerAdapter.addFragment(contactsFragment);

    contactsFragment = new ContactsFragment();
    contactsFragment.contactType = ContactsFragment.ContactType.favorite;
    pagerAdapter.addFragment(contactsFragment);

    // With two pages, a limit of 2 keeps both fragments and their loaders alive while switching
    // tabs.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(pagerAdapter);

    viewPager.addOnPageChangeListener(this);
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    // When a swipe selects a page, onPageSelected selects the tab, which calls back here with the
    // page that is already current.
    viewPager.setCurrentItem(tab.getPosition(), true);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    tabLayout.getTabAt(position).select();
  }

  @Override
  public void onPageScrollStateChanged(int state) {


  }
}
