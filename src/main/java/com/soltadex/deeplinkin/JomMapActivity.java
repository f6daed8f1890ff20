/*
 * Shows a map with one marker at the coordinates given by the "lat" and "long" intent extras and
 * zooms the camera to it. The toolbar title comes from the "IN_MAP_HEADER" extra. The map arrives
 * asynchronously, so populateMap is called both from prepareViews and from the map-ready callback.
 * Its null guard turns any call made before the map is set into a no-op.
 */
package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

public class JomMapActivity extends JomMasterActivity {

	/**
	 * Stays null until onMapReady runs.
	 */
	private GoogleMap googleMap;

	@Override
	public void initComponents() {
		super.initComponents();
		((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.maps)).getExtendedMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				// Hides the zoom buttons and the my-location button but keeps the location layer
				// on.
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				populateMap();
			}
		});
	}

	@Override
	public void prepareViews() {
		populateMap();
	}

	@Override
	public void setActionListeners() {
	}

	private void populateMap() {
		// The map is delivered asynchronously and may not be ready yet
		if (googleMap == null) {
			return;
		}
		// Double.parseDouble throws a NullPointerException if an extra is missing and a
		// NumberFormatException if it is not numeric.
		MarkerOptions marker = new MarkerOptions().position(new LatLng(
				Double.parseDouble(getIntent().getStringExtra("lat")),
				Double.parseDouble(getIntent().getStringExtra("long"))));
		googleMap.addMarker(marker);
		// Zoom level 15 centres the camera on the same point as the marker.
		googleMap
				.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(Double.parseDouble(getIntent()
								.getStringExtra("lat")), Double
								.parseDouble(getIntent()
										.getStringExtra("long"))), 15));
		googleMap.setMyLocationEnabled(true);
	}

	/**
	 * Method used to manage the application Action Bar.
	 * 
	 */
	@Override
	public void manageAppBar(ActionBar actionBar, Toolbar toolbar,
							 ActionBarDrawerToggle mActionBarDrawerToggle) {
		 actionBar.setDisplayHomeAsUpEnabled(true);
		// If this call throws, the exception is logged and the title and navigation setup still
		// run.
		try
		{
			 actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		} catch (Exception e){e.printStackTrace();}
		 toolbar.setTitle(getIntent().getStringExtra("IN_MAP_HEADER"));
		 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 supportFinishAfterTransition();
			 }
		 });
		
	}

	@Override
	public int getDrawerLayoutID() {
		return 0;
	}

	@Override
	public int getLayoutID() {
		return R.layout.jom_map;
	}

}
