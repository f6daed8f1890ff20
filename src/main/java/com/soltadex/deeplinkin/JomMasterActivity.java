/*
 * Shared base for the social screens with a side drawer, plus helpers used by its subclasses.
 * initComponents reads the cached menus table, shows each row's itemcaption in the drawer list and
 * opens the matching row on a click. menuRows and the list's captions are kept in the same order
 * so that a click finds its row. openMenuItem maps the row's itemview to an activity class name
 * through IjoomerScreenHolder.originalScreens and starts that activity with the whole row as JSON
 * in TO_INSTANCE. The protected helpers build a tabbed pager of fragments, fill a category
 * spinner, make fragment arguments for a sorted list and put together a jomsocial media request
 * map for SmartWebManager.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerScreenHolder;
import com.smart.framework.SmartApplication;
import com.smart.webservice.SmartWebManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the social screens with the side menu: the menu rows of the configuration, each
 * opening the screen its itemview names with TO_INSTANCE = the row's JSON.
 */
public abstract class JomMasterActivity extends JomCoreMasterActivity {

    private ListView lstSideMenu;
    /**
     * Cached menu rows; position n here is row n of the drawer list, which is how a click finds
     * its row.
     */
    private ArrayList<ContentValues> menuRows = new ArrayList<>();

    @Override
    public int getDrawerLayoutID() {
        return R.layout.jom_side_menu;
    }

    @Override
    public void initComponents() {
        lstSideMenu = (ListView) findViewById(R.id.lstSideMenu);
        // Layouts without the drawer list skip the whole menu setup.
        if (lstSideMenu == null) {
            return;
        }
        ArrayList<ContentValues> rows = new SmartCaching(this).getDataFromCache("menus", "SELECT * FROM menus");
        // With no cached rows the empty list stays, so the drawer list is empty rather than
        // failing.
        if (rows != null) {
            menuRows = rows;
        }
        ArrayList<String> captions = new ArrayList<>();
        for (ContentValues row : menuRows) {
            captions.add(row.getAsString("itemcaption"));
        }
        lstSideMenu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, captions));
        lstSideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenuItem(menuRows.get(position));
            }
        });
    }

    private void openMenuItem(ContentValues row) {
        // The drawer closes even when the row maps to no known screen, and in that case nothing
        // opens.
        getDrawerLayout().closeDrawer(GravityCompat.START);
        String screen = IjoomerScreenHolder.originalScreens.get(row.getAsString("itemview"));
        if (screen == null) {
            return;
        }
        JSONObject instance = new JSONObject();
        try {
            // Every column of the row is copied as a string, so numeric columns arrive as JSON
            // strings in TO_INSTANCE.
            for (String key : row.keySet()) {
                instance.put(key, row.getAsString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClassName(this, screen);
        // With CLEAR_TOP, opening a screen that is already in the task returns to that instance
        // and drops the screens above it instead of stacking a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TO_INSTANCE", instance.toString());
        startActivity(intent);
    }

    /**
     * Shows the fragments as the pages of the pager, with their titles in the tabs.
     */
    protected void setupPages(ViewPager pager, TabLayout tabs, final Fragment[] pages, final int[] titles) {
        // Keeps every other page alive off screen, so with two pages the limit is 1 and switching
        // tabs does not rebuild either fragment; pages and titles must have the same length.
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The same fragment instances are returned each time, which lets callers keep
                // references to them and call them directly.
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        tabs.setupWithViewPager(pager);
    }

    /**
     * Fills a category filter: every category, then the given ones ({id, name}), keeping the
     * selected id chosen. Gives the ids in the order of the filter.
     */
    protected ArrayList<String> fillCategoryFilter(Spinner spinner, JSONArray categories, String selectedId) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // Position 0 is always the every-category entry with id "", so the returned ids line up
        // with the spinner positions.
        names.add(getString(R.string.all_categories));
        ids.add("");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            names.add(category.optString("name"));
            ids.add(category.optString("id"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Example: categories [{id "4", name "Sports"}] give ids ["", "4"]; a selectedId of "4"
        // selects position 1, while an id that is not found gives indexOf -1, which Math.max turns
        // into 0.
        spinner.setSelection(Math.max(0, ids.indexOf(selectedId)));
        return ids;
    }

    /**
     * The arguments of a filtered list page: the given sort and every category.
     */
    protected Bundle filterArguments(String sortType) {
        Bundle bundle = new Bundle();
        bundle.putString("IN_SORT_TYPE", sortType);
        // The category is always "", meaning every category, whatever sort is given.
        bundle.putString("IN_CATEGORY_ID", "");
        return bundle;
    }

    /**
     * The request of a media task (extView "media") with its taskData, answered to listener.
     */
    protected HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> mediaRequest(String tag, String task, JSONObject taskData, SmartWebManager.OnResponseReceivedListener listener) {
        // Only builds the map; nothing is sent until the caller queues it with SmartWebManager.
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, tag);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "media");
            requestJson.put("extTask", task);
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, listener);
        return requestParams;
    }

    public void disableSideMenu() {
        // Locked closed, the drawer cannot be opened by the user's gestures.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
