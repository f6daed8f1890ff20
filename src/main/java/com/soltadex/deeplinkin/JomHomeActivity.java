/*
 * Runs a five-page tabbed home screen: a ViewPager of fragments tied to a TabLayout whose tabs use
 * custom icon views with badge counts. initComponents assigns the view fields, so it has to run
 * before prepareViews and setActionListeners, which use them. prepareViews connects the adapter,
 * tabs and icons and picks the first tab from intent extras. The current page index drives shared
 * state: which of the two floating menus shows, whether the search item appears and which list the
 * friends fragment shows. Integer strings in shared preferences feed the tab badges and decide
 * which friends-menu buttons are visible.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.smart.customviews.FloatingActionButtonCustom;
import com.smart.customviews.FloatingActionMenu;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;

import org.json.JSONObject;

public class JomHomeActivity extends JomMasterActivity {

    /**
     * Fragments are kept in fields so the adapter returns the same instance on repeated getItem
     * calls and so listeners and onActivityResult can reach them; each stays null until its page
     * is first built or restored.
     */
    private JomActivitiesFragment jomActivitiesFragment;

    private ProgressBar progressBar;

    private TabLayout mTabLayout;
    private ViewPager mPager;
    private TabsPagerAdapter mAdapter;

    private FloatingActionMenu fabMenuFriends, fabMenuMessages;
    private FloatingActionButtonCustom fabPendingApprovals, fabRequestSent, fabMembers, fabFriends, fabInviteFriends, fabAdvanceSearch;
    private FloatingActionButtonCustom fabComposeMessage, fabSentMessage;

    private JomFriendsFragment jomFriendsFragment;
    private JomMessagesFragment jomMessagesFragment;
    private JomNotificationsFragment jomNotificationsFragment;
    private JomAllMembersFragment jomAllMembersFragment;

    /**
     * Request codes: COMPOSE_MESSAGE is started from this screen, and onActivityResult matches all
     * three codes to decide which fragment receives the result.
     */
    private final int COMPOSE_MESSAGE = 1, WALL_POST = 3, POST_COMMENT = 4;

    public void initComponents() {
        super.initComponents();

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.viewpager);
        // With five pages and a limit of 5, no page is ever destroyed while swiping, so cached
        // fragments keep their views.
        mPager.setOffscreenPageLimit(5);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        fabMenuFriends = (FloatingActionMenu) findViewById(R.id.fabMenuFriends);
        fabMenuFriends.setClosedOnTouchOutside(true);
        fabPendingApprovals = (FloatingActionButtonCustom) findViewById(R.id.fabPendingApprovals);
        fabRequestSent = (FloatingActionButtonCustom) findViewById(R.id.fabRequestSent);
        fabMembers = (FloatingActionButtonCustom) findViewById(R.id.fabMembers);
        fabFriends = (FloatingActionButtonCustom) findViewById(R.id.fabFriends);
        fabInviteFriends = (FloatingActionButtonCustom) findViewById(R.id.fabInviteFriends);
        fabAdvanceSearch = (FloatingActionButtonCustom) findViewById(R.id.fabAdvanceSearch);
        fabMenuMessages = (FloatingActionMenu) findViewById(R.id.fabMenuMessages);
        fabMenuMessages.setClosedOnTouchOutside(true);
        fabComposeMessage = (FloatingActionButtonCustom) findViewById(R.id.fabComposeMessage);
        fabSentMessage = (FloatingActionButtonCustom) findViewById(R.id.fabSentMessage);

        // Starts with both floating menus hidden, because page 0 shows neither, and queues the
        // one-second re-check against the real current page.
        updateFloatingView(0);

    }

    public void prepareViews() {
        super.prepareViews();
        // Runs before the tabs have custom views; any exception this raises is caught and printed
        // inside updateTabLayout, and onResume calls it again.
        updateTabLayout();
        mPager.setAdapter(mAdapter);
        // setupWithViewPager creates one tab per adapter page, so setupTabIcons must come after it
        // or getTabAt would return null.
        mTabLayout.setupWithViewPager(mPager);
        setupTabIcons();
        mPager.addOnPageChangeListener(new PageChangeListener(mTabLayout));

        try {
            // A JSON string in TO_INSTANCE takes priority over the plain TO_ACTIVITY extra; with
            // neither, tab 0 is marked selected.
            if (getIntent().getStringExtra("TO_INSTANCE") != null) {

                JSONObject instanceObject = new JSONObject(getIntent().getStringExtra("TO_INSTANCE"));

                // The checks run in order with contains, so the first substring that matches wins;
                // for example an itemview of "JomMessage_detail" reaches the tab 2 branch. Tab 0
                // cases only mark the view selected, since the pager already starts on page 0, and
                // no itemview value leads to tab 3.
                if (instanceObject.getString("itemview").contains("home")) {
                    mTabLayout.getTabAt(0).getCustomView().setSelected(true);
                } else if (instanceObject.getString("itemview").contains("JomActivities")) {
                    mTabLayout.getTabAt(0).getCustomView().setSelected(true);
                } else if (instanceObject.getString("itemview").contains("JomFriendList")) {
                    mTabLayout.getTabAt(1).getCustomView().setSelected(true);
                    mPager.setCurrentItem(1);
                } else if (instanceObject.getString("itemview").contains("JomMessage")) {
                    mTabLayout.getTabAt(2).getCustomView().setSelected(true);
                    mPager.setCurrentItem(2);
                } else if (instanceObject.getString("itemview").contains("followers")) {
                    mTabLayout.getTabAt(4).getCustomView().setSelected(true);
                    mPager.setCurrentItem(4);
                }

            } else if (getIntent().getStringExtra("TO_ACTIVITY") != null) {
                // Unlike TO_INSTANCE, this is an exact case-insensitive match, and a value other
                // than the two listed selects no tab view at all.
                if (getIntent().getStringExtra("TO_ACTIVITY").equalsIgnoreCase("home")) {
                    mTabLayout.getTabAt(0).getCustomView().setSelected(true);
                } else if (getIntent().getStringExtra("TO_ACTIVITY").equalsIgnoreCase("JomFriendList")) {
                    mTabLayout.getTabAt(1).getCustomView().setSelected(true);
                    mPager.setCurrentItem(1);
                }
            } else {
                mTabLayout.getTabAt(0).getCustomView().setSelected(true);
            }
        } catch (Exception ex) {
            mTabLayout.getTabAt(0).getCustomView().setSelected(true);
        }
    }

    public void setActionListeners() {
        super.setActionListeners();

        fabMenuFriends.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean show) {
                if (show) {
                    // Runs only when the menu opens. The stored count must parse as an integer,
                    // because parseInt is not wrapped here. For a count of 2 the pending-approvals
                    // button is hidden; for 0 the friends button is hidden. This matches the list
                    // onPageSelected shows: 1 for a positive count, 0 otherwise.
                    if (Integer.parseInt(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("friendNotification", "0")) > 0) {

                        fabFriends.setVisibility(View.VISIBLE);
                        fabPendingApprovals.setVisibility(View.GONE);
                        fabRequestSent.setVisibility(View.VISIBLE);

                    } else {

                        fabFriends.setVisibility(View.GONE);
                        fabPendingApprovals.setVisibility(View.VISIBLE);
                        fabRequestSent.setVisibility(View.VISIBLE);

                    }
                }
            }
        });

        fabComposeMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button first toggles its floating menu with animation, then opens its
                // screen.
                fabMenuMessages.toggle(true);
                Intent i = new Intent(JomHomeActivity.this, JomMessageComposeActivity.class);
                // Started for a result, so that a RESULT_OK return is forwarded to the messages
                // fragment in onActivityResult.
                startActivityForResult(i, COMPOSE_MESSAGE);
            }
        });

        fabSentMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenuMessages.toggle(true);
                Intent i = new Intent(JomHomeActivity.this, JomSentMessagesActivity.class);
                startActivity(i);
            }
        });

        fabMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenuFriends.toggle(true);
                Intent i = new Intent(JomHomeActivity.this, JomMembersActivity.class);
                startActivity(i);
            }
        });

        fabPendingApprovals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Across these three handlers the hidden button is always the list now shown:
                // update(1) hides pending approvals, update(2) hides requests sent and update(0)
                // hides friends.
                fabFriends.setVisibility(View.VISIBLE);
                fabPendingApprovals.setVisibility(View.GONE);
                fabRequestSent.setVisibility(View.VISIBLE);
                fabMenuFriends.toggle(true);

                // The friends menu is only shown while page 1 is current, and page 1 is built by
                // getItem(1) or restored through instantiateItem. That is why jomFriendsFragment
                // is set by the time this runs.
                jomFriendsFragment.update(1);
            }
        });

        fabRequestSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabFriends.setVisibility(View.VISIBLE);
                fabPendingApprovals.setVisibility(View.VISIBLE);
                fabRequestSent.setVisibility(View.GONE);
                fabMenuFriends.toggle(true);

                jomFriendsFragment.update(2);
            }
        });

        fabFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabFriends.setVisibility(View.GONE);
                fabPendingApprovals.setVisibility(View.VISIBLE);
                fabRequestSent.setVisibility(View.VISIBLE);
                fabMenuFriends.toggle(true);

                jomFriendsFragment.update(0);
            }
        });

        fabInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenuFriends.toggle(true);
                Intent i = new Intent(JomHomeActivity.this, JomFriendsInviteActivity.class);
                startActivity(i);
            }
        });

        fabAdvanceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenuFriends.toggle(true);
                Intent i = new Intent(JomHomeActivity.this, JomAdvanceSearchActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * The same item layout is inflated once per tab and given a different selector background.
     * Setting a custom view selected switches the selector's drawable state. txtBadgeCount in this
     * layout is what updateTabLayout fills.
     */
    private void setupTabIcons() {

        LayoutInflater inflater = LayoutInflater.from(this);

        View mTab1 = inflater.inflate(R.layout.jom_home_tab_item, null);
        ((ImageView) mTab1.findViewById(R.id.imgTab)).setBackgroundResource(R.drawable.jom_activities_tab_selector);
        mTabLayout.getTabAt(0).setCustomView(mTab1);

        View mTab2 = inflater.inflate(R.layout.jom_home_tab_item, null);
        ((ImageView) mTab2.findViewById(R.id.imgTab)).setBackgroundResource(R.drawable.jom_friends_tab_selector);
        mTabLayout.getTabAt(1).setCustomView(mTab2);

        View mTab3 = inflater.inflate(R.layout.jom_home_tab_item, null);
        ((ImageView) mTab3.findViewById(R.id.imgTab)).setBackgroundResource(R.drawable.jom_messages_tab_selector);
        mTabLayout.getTabAt(2).setCustomView(mTab3);

        View mTab4 = inflater.inflate(R.layout.jom_home_tab_item, null);
        ((ImageView) mTab4.findViewById(R.id.imgTab)).setBackgroundResource(R.drawable.jom_notification_tab_selector);
        mTabLayout.getTabAt(3).setCustomView(mTab4);

        View mTab5 = inflater.inflate(R.layout.jom_home_tab_item, null);
        ((ImageView) mTab5.findViewById(R.id.imgTab)).setBackgroundResource(R.drawable.jom_friends_tab_selector2);
        mTabLayout.getTabAt(4).setCustomView(mTab5);

    }

    /**
     * Builds pages lazily by index and keeps them in the activity's fields. Page 1 also syncs the
     * friends-menu buttons with the stored friend count each time it is built.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Marks the options menu stale so that onPrepareOptionsMenu decides again whether the
            // search item shows.
            invalidateOptionsMenu();
            if (index == 0) {
                if (jomActivitiesFragment == null) {
                    jomActivitiesFragment = new JomActivitiesFragment();
                }
                return jomActivitiesFragment;
            } else if (index == 1) {
                if (jomFriendsFragment == null) {
                    // First creation passes the pending flag to the constructor. The else branch
                    // reuses the cached fragment and updates the flag with setApprovalPending.
                    // Both branches set the three buttons the same way as the menu toggle
                    // listener.
                    if (Integer.parseInt(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("friendNotification", "0")) > 0) {

                        jomFriendsFragment = new JomFriendsFragment(true);

                        fabFriends.setVisibility(View.VISIBLE);
                        fabPendingApprovals.setVisibility(View.GONE);
                        fabRequestSent.setVisibility(View.VISIBLE);

                    } else {

                        jomFriendsFragment = new JomFriendsFragment(false);
                        fabFriends.setVisibility(View.GONE);
                        fabPendingApprovals.setVisibility(View.VISIBLE);
                        fabRequestSent.setVisibility(View.VISIBLE);

                    }
                } else {

                    if (Integer.parseInt(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("friendNotification", "0")) > 0) {

                        jomFriendsFragment.setApprovalPending(true);

                        fabFriends.setVisibility(View.VISIBLE);
                        fabPendingApprovals.setVisibility(View.GONE);
                        fabRequestSent.setVisibility(View.VISIBLE);

                    } else {

                        jomFriendsFragment.setApprovalPending(false);

                        fabFriends.setVisibility(View.GONE);
                        fabPendingApprovals.setVisibility(View.VISIBLE);
                        fabRequestSent.setVisibility(View.VISIBLE);

                    }

                }
                return jomFriendsFragment;
            } else if (index == 2) {
                if (jomMessagesFragment == null) {
                    jomMessagesFragment = new JomMessagesFragment();
                }
                return jomMessagesFragment;
            } else if (index == 3) {
                if (jomNotificationsFragment == null) {
                    jomNotificationsFragment = new JomNotificationsFragment();
                }
                return jomNotificationsFragment;
            } else if (index == 4) {
                if (jomAllMembersFragment == null) {
                    jomAllMembersFragment = new JomAllMembersFragment();
                }
                return jomAllMembersFragment;
            } else {
                // Not reached through the pager, because getCount reports 5 and only indexes 0 to
                // 4 are asked for.
                return null;
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager restores its pages without getItem, so the cached
            // fields are taken from the pages it shows.
            Object page = super.instantiateItem(container, position);
            // Only the friends, activities and messages fields are refreshed. These are the ones
            // that the button handlers, onPageSelected and onActivityResult call into.
            if (page instanceof JomFriendsFragment) {
                jomFriendsFragment = (JomFriendsFragment) page;
            } else if (page instanceof JomActivitiesFragment) {
                jomActivitiesFragment = (JomActivitiesFragment) page;
            } else if (page instanceof JomMessagesFragment) {
                jomMessagesFragment = (JomMessagesFragment) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Keeps the tab indicator in step with swipes through the superclass, then applies this
     * screen's own per-page state.
     */
    class PageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {

        public PageChangeListener(TabLayout tabLayout) {
            super(tabLayout);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // Switches the floating menus for the new page at once, and again after a second.
            updateFloatingView(position);

            if (position == 1) {
                invalidateOptionsMenu();

                // The null check covers the case where page 1 has not been built or restored yet.
                // A positive stored friend count shows list 1, otherwise list 0, the same rule the
                // menu buttons follow.
                if (jomFriendsFragment != null) {
                    if (Integer.parseInt(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("friendNotification", "0")) > 0) {
                        jomFriendsFragment.update(1);
                    } else {
                        jomFriendsFragment.update(0);
                    }
                }
            }
        }
    }

    /**
     * Badges on tabs 1, 2 and 3 come from friendNotification, messageNotification and
     * globalNotification. A stored "3" shows the badge with text "3"; "0" or a missing key, which
     * defaults to "0", hides it. The shown text is the stored string, not the parsed number.
     */
    public void updateTabLayout() {
        try {
            if (Integer.parseInt(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("friendNotification", "0")) > 0) {
                ((SmartTextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.txtBadgeCount)).setVisibility(View.VISIBLE);
                ((SmartTextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.txtBadgeCount)).setText(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("friendNotification", ""));
            } else {
                ((SmartTextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.txtBadgeCount)).setVisibility(View.GONE);
            }

            if (Integer.parseInt(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("messageNotification", "0")) > 0) {
                ((SmartTextView) mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.txtBadgeCount)).setVisibility(View.VISIBLE);
                ((SmartTextView) mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.txtBadgeCount)).setText(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("messageNotification", ""));
            } else {
                ((SmartTextView) mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.txtBadgeCount)).setVisibility(View.GONE);
            }

            if (Integer.parseInt(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("globalNotification", "0")) > 0) {
                ((SmartTextView) mTabLayout.getTabAt(3).getCustomView().findViewById(R.id.txtBadgeCount)).setVisibility(View.VISIBLE);
                ((SmartTextView) mTabLayout.getTabAt(3).getCustomView().findViewById(R.id.txtBadgeCount)).setText(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("globalNotification", ""));
            } else {
                ((SmartTextView) mTabLayout.getTabAt(3).getCustomView().findViewById(R.id.txtBadgeCount)).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // A non-numeric value or a tab without its custom view stops the method here. Badges
            // for tabs handled earlier keep their new state, and later ones stay as they were.
            ex.printStackTrace();
        }
    }

    /**
     * Reads the pager's actual current page instead of taking one as input. Page 1 shows only the
     * friends menu, page 2 only the messages menu, and every other page hides both.
     */
    public void updateFloatingView() {
        if (mPager.getCurrentItem() == 1) {
            fabMenuMessages.hideMenu(true);
            fabMenuFriends.showMenu(true);
        } else if (mPager.getCurrentItem() == 2) {
            fabMenuFriends.hideMenu(true);
            fabMenuMessages.showMenu(true);
        } else {
            fabMenuFriends.hideMenu(true);
            fabMenuMessages.hideMenu(true);

        }
    }

    /**
     * Uses the given position right away, because during a page change the caller already knows
     * the target. It then re-applies the same rule from mPager.getCurrentItem() 1000 ms later. If
     * the user has swiped again in that second, the menus end up matching where the pager actually
     * is.
     */
    public void updateFloatingView(int position) {
        if (position == 1) {
            fabMenuMessages.hideMenu(true);
            fabMenuFriends.showMenu(true);
        } else if (position == 2) {
            fabMenuFriends.hideMenu(true);
            fabMenuMessages.showMenu(true);
        } else {
            fabMenuFriends.hideMenu(true);
            fabMenuMessages.hideMenu(true);

        }

        // The Handler is bound to the looper of the thread that calls this method, and the
        // runnable is posted there.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                updateFloatingView();
            }
        }, 1000);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than RESULT_OK are dropped. WALL_POST and POST_COMMENT go to the
        // activities fragment, COMPOSE_MESSAGE goes to the messages fragment, and each is skipped
        // while its fragment is still null.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WALL_POST) {
                if (jomActivitiesFragment != null)
                    jomActivitiesFragment.onActivityResult(requestCode, resultCode, intent);
            } else if (requestCode == POST_COMMENT) {
                if (jomActivitiesFragment != null)
                    jomActivitiesFragment.onActivityResult(requestCode, resultCode, intent);
            } else if (requestCode == COMPOSE_MESSAGE) {
                if (jomMessagesFragment != null)
                    jomMessagesFragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_jom_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the search_friends item is handled here: it opens the search screen with
        // IN_SEARCH_TYPE set to "members". All other items fall through to the superclass.
        if (item.getItemId() == R.id.search_friends) {
            Intent i = new Intent(JomHomeActivity.this, JomSearchActivity.class);
            i.putExtra("IN_SEARCH_TYPE", "members");
            startActivity(i);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is hidden first and shown again only on page 1. Because getItem and
        // onPageSelected call invalidateOptionsMenu, this re-runs whenever the page or the page
        // set changes.
        menu.findItem(R.id.search_friends).setVisible(false);
        if (mPager.getCurrentItem() == 1) {
            menu.findItem(R.id.search_friends).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void manageAppBar(ActionBar supportActionBar, Toolbar mToolbar, ActionBarDrawerToggle drawerToggle) {
    }

    @Override
    public int getLayoutID() {
        return R.layout.jom_home_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the badge counts from shared preferences each time the screen returns to the
        // foreground, so counts changed elsewhere show up.
        updateTabLayout();
    }

    public void askLocation() {
        // Delegates to the inherited checkLocationSettings with no extra logic.
        checkLocationSettings();
    }
}
