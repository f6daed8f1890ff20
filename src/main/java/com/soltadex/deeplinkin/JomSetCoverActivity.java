/*
 * Lets the user pick one photo of an album and makes it the cover on the server. prepareViews
 * fetches the album's photos into photosData, which the grid adapter reads. Tapping a cell calls
 * setCover with that photo. A 200 reply to setCover sets RESULT_OK and closes the screen; any
 * other reply or an error leaves the screen open so another photo can be tried.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Picks a photo of the album IN_ALBUM as the profile's cover, and returns RESULT_OK.
 */
public class JomSetCoverActivity extends JomMasterActivity {

    /**
     * Sent as the limit of a single first-page request. No further pages are fetched, so the grid
     * shows at most what that one reply holds.
     */
    private static final int ALL_PHOTOS = 100;

    /**
     * Only the first entry's "id" is used; without the extra the list stays empty.
     */
    private ArrayList<ContentValues> IN_ALBUM = new ArrayList<>();
    /**
     * Replaced wholesale by each successful photo reply; the adapter is built while it is still
     * empty.
     */
    private ArrayList<ContentValues> photosData = new ArrayList<>();
    private RecyclerView rvCoverPhotos;
    private SmartCaching smartCaching;
    private AQuery aQuery;

    @Override
    public int getLayoutID() {
        return R.layout.jom_set_cover;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initComponents() {
        super.initComponents();
        if (getIntent().getSerializableExtra("IN_ALBUM") != null) {
            IN_ALBUM = (ArrayList<ContentValues>) getIntent().getSerializableExtra("IN_ALBUM");
        }
        smartCaching = new SmartCaching(this);
        aQuery = new AQuery(this);
        rvCoverPhotos = (RecyclerView) findViewById(R.id.rvCoverPhotos);
        // Three thumbnails per row.
        rvCoverPhotos.setLayoutManager(new GridLayoutManager(this, 3));
        rvCoverPhotos.setAdapter(new RecyclerViewAdapter());
    }

    @Override
    public void prepareViews() {
        getPhotos();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.choose_cover));
    }

    /**
     * Requests page 1 of the album's photos with ALL_PHOTOS as the limit. On 200 the "photos"
     * array is parsed into photosData and the grid is refreshed; other replies only hide the
     * dialog and leave the grid as it was.
     */
    private void getPhotos() {
        SmartUtils.showLoadingDialog(this);
        JSONObject taskData = new JSONObject();
        try {
            taskData.put("pageNO", 1);
            taskData.put("limit", ALL_PHOTOS);
            // Without an album, the albumID sent is "".
            taskData.put("albumID", IN_ALBUM.isEmpty() ? "" : IN_ALBUM.get(0).getAsString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(mediaRequest("getCoverPhotos", "photos", taskData, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    try {
                        // Assigns a new list rather than filling the old one. This works because
                        // the adapter reads the field on every call instead of keeping its own
                        // reference.
                        photosData = smartCaching.parseResponse(response.getJSONArray("photos"), "albumDetailsTable").get("albumDetailsTable");
                        rvCoverPhotos.getAdapter().notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        }), null, "", true);
    }

    /**
     * Sends the chosen photo's "id" as photoID.
     */
    private void setCover(ContentValues photo) {
        SmartUtils.showLoadingDialog(this);
        JSONObject taskData = new JSONObject();
        try {
            taskData.put("photoID", photo.getAsString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(mediaRequest("setCover", "setCover", taskData, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    // The result has to be set before finishing for the caller to receive
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        }), null, "", true);
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imgAlbumPhoto;
            ProgressBar progressBar;

            ViewHolder(View itemView) {
                super(itemView);
                imgAlbumPhoto = (ImageView) itemView.findViewById(R.id.imgAlbumPhoto);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_albums_photo_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Captured per row so a tap sets the photo that was bound to that cell.
            final ContentValues photo = photosData.get(position);
            // The cell's progress bar is handed to AQuery so that it follows the thumbnail load.
            aQuery.id(holder.imgAlbumPhoto).progress(holder.progressBar).image(photo.getAsString("thumb"), true, true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCover(photo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return photosData.size();
        }
    }
}
