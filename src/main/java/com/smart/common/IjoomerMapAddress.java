/*
 * Collects an address typed by the user and, when Done is pressed, sends it back to the calling
 * screen together with its coordinates. SmartActivity's onCreate runs initComponents before
 * setActionListeners, so both views are already found when the click listener is attached. The
 * fallback coordinates come from the two protected getters, and a subclass can override them to
 * start from another point.
 */
package com.smart.common;

import android.content.Intent;
import android.location.Address;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartUtils;
import com.soltadex.deeplinkin.R;

import java.util.HashMap;

/**
 * Picks a place: the address written under the map, with its coordinates (those of the
 * address when they can be found, else the starting point). Returns RESULT_OK with the extra
 * MAP_ADDRESSS_DATA: a HashMap of address, latitude and longitude.
 */
public class IjoomerMapAddress extends SmartActivity {

    private SmartEditText edtAddress;
    private SmartButton btnDone;

    @Override
    public int getLayoutID() {
        return R.layout.ijoomer_map_address;
    }

    @Override
    public void initComponents() {
        edtAddress = (SmartEditText) findViewById(R.id.edtAddress);
        btnDone = (SmartButton) findViewById(R.id.btnDone);
    }

    @Override
    public void setActionListeners() {
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty, and the trimmed text is also what gets
                // returned, so "  Park Road " comes back as "Park Road".
                String address = edtAddress.getText().toString().trim();
                if (address.length() == 0) {
                    edtAddress.setError(getString(R.string.validation_value_required));
                    return;
                }
                // The fallback pair is read first and replaced only when the lookup returns an
                // Address, so an address that cannot be found still yields the coordinates of the
                // starting point.
                String latitude = getStartLatitude();
                String longitude = getStartLongitude();
                Address found = SmartUtils.getLatLongFromAddress(IjoomerMapAddress.this, address);
                if (found != null) {
                    latitude = String.valueOf(found.getLatitude());
                    longitude = String.valueOf(found.getLongitude());
                }
                HashMap<String, String> data = new HashMap<>();
                data.put("address", address);
                data.put("latitude", latitude);
                data.put("longitude", longitude);
                // Callers must read the result under this exact key, with its three S. The HashMap
                // is Serializable, so it travels in the Intent through the Serializable overload
                // of putExtra.
                setResult(RESULT_OK, new Intent().putExtra("MAP_ADDRESSS_DATA", data));
                finish();
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.select_location));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation finishes without calling setResult, so the caller gets the
                // activity default of RESULT_CANCELED and no data.
                finish();
            }
        });
    }

    /**
     * IjoomerLocationAddress overrides this and the longitude getter to prefer values passed in
     * the Intent extras.
     */
    protected String getStartLatitude() {
        return SmartUtils.getLatitude();
    }

    protected String getStartLongitude() {
        return SmartUtils.getLongitude();
    }
}
