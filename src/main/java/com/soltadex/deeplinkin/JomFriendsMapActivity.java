/*
 * Shows people on a map. Rows passed in the "IN_MAPLIST" intent extra become clustered markers
 * once the map is ready, and the camera is fitted to their bounds. With no rows, the camera
 * centres on the device location instead. markerHashMap ties each marker back to its row, so
 * tapping a marker's info window can open that person's profile, while tapping a cluster's window
 * zooms to its members. While the screen is resumed, a handler updates the MutableData values once
 * a second.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.smart.framework.SmartUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class JomFriendsMapActivity extends JomMasterActivity implements GoogleMap.OnInfoWindowClickListener {

    /**
     * Reuses one black TextView for every info window's contents. getInfoWindow returns null, so
     * the map keeps its default frame around these contents.
     */
    class InfoAdapter implements GoogleMap.InfoWindowAdapter {
        private TextView tv;

        private Collator collator;
        private Comparator<Marker> comparator;

        InfoAdapter() {
            tv = new TextView(JomFriendsMapActivity.this);
            tv.setTextColor(Color.BLACK);

            collator = Collator.getInstance();
            // Orders markers by locale-aware title comparison, with null titles placed after all
            // non-null ones.
            comparator = new Comparator<Marker>() {
                @Override
                public int compare(Marker marker1, Marker marker2) {
                    String title1 = marker1.getTitle();
                    String title2 = marker2.getTitle();
                    if (title1 == null && title2 == null)
                        return 0;
                    else if (title1 == null)
                        return 1;
                    else if (title2 == null)
                        return -1;
                    return collator.compare(title1, title2);
                }
            };
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Repeatedly takes the smallest-titled marker and removes it, at most three times.
            // Because null titles sort last, hitting one means every remaining title is null.
            // Example: five markers Ann, Bob, Cy, Dee and Eve give "Ann\nBob\nCy\n" followed by
            // the "and" text, 2 and the "more" text. Two markers give "Ann\nBob" with the trailing
            // newline cut off.
            if (marker.isCluster()) {
                final List<Marker> markers = marker.getMarkers();
                String snippet = "";

                int limit = 3;
                for (int i = 0; i < limit && markers.size() > 0; i++) {
                    Marker m = Collections.min(markers, comparator);
                    String title = m.getTitle();
                    if (title == null) {
                        break;
                    }
                    snippet += title + "\n";
                    markers.remove(m);
                }

                if (snippet.length() == 0) {
                    snippet = getString(R.string.markers_with_mutable_data);
                } else if (markers.size() > 0) {
                    snippet += getString(R.string.and) + markers.size() + getString(R.string.more_js);
                } else {
                    snippet = snippet.substring(0, snippet.length() - 1);
                }

                tv.setText(snippet);
                return tv;
            }

            // Plain markers carrying MutableData show its current value. A null return makes the
            // map fall back to its default title and snippet contents.
            Object data = marker.getData();
            if (data instanceof MutableData) {
                MutableData mutableData = (MutableData) data;
                tv.setText(getString(R.string.value) + mutableData.value);
                return tv;
            }
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }


    /**
     * Rows keyed by user_lat, user_long, user_name, user_avatar, user_id and profile_access. The
     * list is replaced from the intent extra in initComponents.
     */
    private ArrayList<ContentValues> IN_MAP_DATA = new ArrayList<>();
    /**
     * Collects every placed position so populateMap can fit the camera around all markers.
     */
    private LatLngBounds.Builder builder = LatLngBounds.builder();
    private GoogleMap googleMap;
    /**
     * Filled only inside the avatar download callback, so a marker is missing from this map until
     * its request completes.
     */
    private HashMap<Marker, ContentValues> markerHashMap = new HashMap<>();
    private AQuery androidQuery;
    private MutableData[] dataArray = new MutableData[] {
            new MutableData(6, new LatLng(-50, 0)),
            new MutableData(28, new LatLng(-52, 1)),
            new MutableData(496, new LatLng(-51, -2)),
    };
    /**
     * Only the first entry, 180, is read by setUpClusteringViews.
     */
    private final double[] CLUSTER_SIZES = new double[] { 180, 160, 144, 120, 96 };
    private Handler handler = new Handler();

    /**
     * Each tick maps value to value*3+7 (6 becomes 25, then 82), so int values wrap after enough
     * ticks. The runnable then reposts itself after 1000 ms. onResume starts it and onPause
     * removes it, so it runs only while the screen is in the foreground.
     */
    private Runnable dataUpdater = new Runnable() {

        @Override
        public void run() {
            for (MutableData data : dataArray) {
                data.value = data.value * 3 + 7;
            }
            onDataUpdate();
            handler.postDelayed(this, 1000);
        }
    };


    @Override
    public int getLayoutID() {
        return R.layout.jom_map;
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        androidQuery = new AQuery(this);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps);
        // The map arrives asynchronously. Zoom controls and the my-location button are turned off
        // before populateMap runs.
        supportMapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                populateMap();
            }
        });

        IN_MAP_DATA = (ArrayList) getIntent().getSerializableExtra("IN_MAPLIST");
    }

    private void onDataUpdate() {
    }

    @Override
    public void prepareViews() {
    }

    @Override
    public void setActionListeners() {
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Posting here and removing in onPause keeps only one updater chain pending across resume
        // cycles.
        handler.post(dataUpdater);

    }


    @Override
    protected void onPause() {

        super.onPause();
        handler.removeCallbacks(dataUpdater);

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // For a cluster, builds bounds over all member markers and animates the camera to them
        // with the padding dimension. For a single marker, the profile opens only when
        // profile_access equals "1" (any case), and the info window is closed either way.
        if (marker.isCluster()) {
            List<Marker> markers = marker.getMarkers();
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (Marker m : markers) {
                builder.include(m.getPosition());
            }
            LatLngBounds bounds = builder.build();
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    getResources().getDimensionPixelSize(R.dimen.padding)));
        } else {
            ContentValues contentValues = markerHashMap.get(marker);
            if (contentValues.getAsString("profile_access").equalsIgnoreCase("1")) {
                gotoProfile(contentValues.getAsString("user_id"));
            }
            marker.hideInfoWindow();
        }
    }


    private void setUpClusteringViews() {
        ClusteringSettings clusteringSettings = new ClusteringSettings();
        // Markers are clustered and added as they come into view rather than all at once.
        clusteringSettings.addMarkersDynamically(true);
        clusteringSettings.clusterSize(CLUSTER_SIZES[0]);
        googleMap.setClustering(clusteringSettings);

    }

    private void populateMap() {
        try {
            // With rows present, clustering is set up before any marker is placed so each marker
            // joins a cluster.
            if (IN_MAP_DATA != null && IN_MAP_DATA.size() > 0) {
                setUpClusteringViews();
                for (ContentValues contentValues : IN_MAP_DATA) {
                    // Rows with an empty coordinate or an invalid latitude/longitude pair are
                    // skipped. A coordinate that fails to parse throws to the outer catch, which
                    // ends population for all remaining rows.
                    if (!TextUtils.isEmpty(contentValues.getAsString("user_lat")) && !TextUtils.isEmpty(contentValues.getAsString("user_long")) && SmartUtils.isValidLatLng(Double.parseDouble(contentValues.getAsString("user_lat")), Double.parseDouble(contentValues.getAsString("user_long")))) {
                        placeMarker(contentValues);
                    }
                }
                // LatLngBounds.Builder.build throws when no point was included. If no row was
                // placed, the outer catch then skips the camera move and the info-window setup.
                LatLngBounds bounds = builder.build();
                // Fits the bounds into the screen's area with 5 pixels of padding.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 5));
                googleMap.setInfoWindowAdapter(new InfoAdapter());
                googleMap.setOnInfoWindowClickListener(this);
            } else {
                // Centres on the location reported by SmartUtils at zoom level 15 and turns on the
                // map's my-location layer.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(SmartUtils.getLatitude()), Double.parseDouble(SmartUtils.getLongitude())), 15));
                googleMap.setMyLocationEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void placeMarker(final ContentValues contentValue) {
        // The options are built at once, but the marker is added only when the avatar request
        // finishes. Meanwhile the position goes into the bounds right away, so the camera fit in
        // populateMap covers markers whose callbacks have not run yet.
        final MarkerOptions markerOptions = new MarkerOptions().title(contentValue.getAsString("user_name")).position(new LatLng(Double.parseDouble(contentValue.getAsString("user_lat")), Double.parseDouble(contentValue.getAsString("user_long"))));
        androidQuery.ajax(contentValue.getAsString("user_avatar"), Bitmap.class, 0, new AjaxCallback<Bitmap>() {
            @Override
            public void callback (String url, final Bitmap imageBitmapTemp, AjaxStatus status) {
                super.callback(url, imageBitmapTemp, status);
                Marker marker = googleMap.addMarker(markerOptions);
                markerHashMap.put(marker, contentValue);
            }
        });
        builder.include(markerOptions.getPosition());
    }


    private class MutableData {
        private int value;
        private LatLng position;

        public MutableData(int value, LatLng position) {
            this.value = value;
            this.position = position;
        }
    }


    /**
     * Scales both axes independently, and the height argument comes before the width. Example: a
     * 120x80 bitmap asked for 60 high and 60 wide gets factors 0.5 and 0.75, giving 60x60.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }


    /**
     * Resizes the image to a 60dp square, draws an opaque circle on a transparent canvas, then
     * paints the image with SRC_IN so only pixels inside the circle remain. Returns null for null
     * or recycled input.
     */
    public Bitmap getCroppedBitmap(Bitmap imageToBeProcessed) {
        if (imageToBeProcessed != null && !imageToBeProcessed.isRecycled()) {
            Bitmap imageToBeProcessedTemp = getResizedBitmap(imageToBeProcessed, (int) SmartUtils.convertDpToPixel(60, JomFriendsMapActivity.this), (int) SmartUtils.convertDpToPixel(60, JomFriendsMapActivity.this));
            Bitmap output = Bitmap.createBitmap(imageToBeProcessedTemp.getWidth(), imageToBeProcessedTemp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, imageToBeProcessedTemp.getWidth(), imageToBeProcessedTemp.getHeight());
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawCircle(imageToBeProcessedTemp.getWidth() / 2, imageToBeProcessedTemp.getHeight() / 2, imageToBeProcessedTemp.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(imageToBeProcessedTemp, rect, rect, paint);
            return output;
        }
        return null;
    }

    @Override
    public void manageAppBar(ActionBar supportActionBar, final Toolbar toolbar, ActionBarDrawerToggle toggle) {
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDefaultDisplayHomeAsUpEnabled(true);
        // The toolbar title comes from the "IN_MAP_HEADER" intent extra rather than a string
        // resource.
        toolbar.setTitle(getIntent().getStringExtra("IN_MAP_HEADER"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }
}
