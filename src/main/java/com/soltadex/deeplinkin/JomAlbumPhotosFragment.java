/*
 * Shows one page of an album's photos in a three-column grid, and asks the server for that page
 * when it holds no rows yet. prepareViews does anything only after setInitial(true); notifyChanges
 * then binds rows already held, or else requests page pageNo with six photos per page. The
 * response handler stores the parsed rows, attaches a new adapter, writes this page's count into
 * JomAlbumsDetailActivity.IN_PHOTO_COUNT and asks the host to lay out, then hides the spinner and
 * the overlay. Tapping a photo joins the rows of every fragment in the host's stack and opens
 * JomAlbumPhotosDetailActivity at the matching index.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomAlbumPhotosFragment extends SmartFragment {
    /**
     * Carries the page number and the limit into the request, and takes back the server's page
     * limit and total.
     */
    private IjoomerPagingProvider
            pagingProvider;
    private AQuery
            aQuery;
    private RecyclerView lstAlbumPhotos;
    /**
     * While this is false, prepareViews neither fetches nor binds.
     */
    private boolean
            isInitial = false;
    private RecyclerViewAdapter
            recyclerViewAdapter;
    private ProgressBar
            pbrPhotoGrid;
    /**
     * Only row 0 of IN_ALBUM is read, for its "id". albumPhotosData holds this page's rows and is
     * null until it is set or fetched; both the adapter and the host's stack walk read it.
     */
    private ArrayList<ContentValues>
            IN_ALBUM,
            albumPhotosData;
    /**
     * pageNo is the page asked for; IN_TOTAL_COUNT is only passed on to the detail screen and is
     * not computed here.
     */
    private int
            pageNo,
            IN_TOTAL_COUNT;
    private GridLayoutManager
            gridLayoutManager;
    private SmartCaching
            smartCaching;

    public JomAlbumPhotosFragment() {

    }

    /**
     * IN_ALBUM must hold at least one row with an "id" before notifyChanges or a tap reads it.
     */
    public JomAlbumPhotosFragment(int pageNo, int IN_TOTAL_COUNT, ArrayList<ContentValues> IN_ALBUM) {
        this.IN_ALBUM = IN_ALBUM;
        this.IN_TOTAL_COUNT = IN_TOTAL_COUNT;
        this.pageNo = pageNo;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SmartUtils.isReloadRequired()) {
            SmartUtils.setIsReloadRequired(false);
        }
    }

    @Override
    public void initComponents(View view) {
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        pbrPhotoGrid = (ProgressBar) view.findViewById(R.id.pbrPhotoGrid);
        lstAlbumPhotos = (RecyclerView) view.findViewById(R.id.lstAlbumPhotos);
        lstAlbumPhotos.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        lstAlbumPhotos.setLayoutManager(gridLayoutManager);
        // With nested scrolling off, the grid does not dispatch nested scroll events to a parent.
        lstAlbumPhotos.setNestedScrollingEnabled(false);
        try {
            // A host that is not a JomMasterActivity throws ClassCastException here; it is caught,
            // and the grid is left without spacing.
            lstAlbumPhotos.addItemDecoration(new SpacesItemDecoration(((JomMasterActivity) getActivity()).convertSizeToDeviceDependent(3)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepareViews(View view) {
        if (isInitial()) {
            notifyChanges();
        }
    }

    public void notifyChanges() {
        // Rows already held, for example set through setPhotoData, are bound without a request; an
        // empty or null list falls through to a fetch.
        if (albumPhotosData != null && albumPhotosData.size() != 0) {
            pbrPhotoGrid.setVisibility(View.GONE);
            recyclerViewAdapter = new RecyclerViewAdapter();
            lstAlbumPhotos.setAdapter(recyclerViewAdapter);
            recyclerViewAdapter.notifyDataSetChanged();
        } else {
            // Paging is reset first so that only this fragment's pageNo and the limit of six go
            // into the request.
            pagingProvider.restorePagingSettings();
            pagingProvider.setPageNo(pageNo);
            pagingProvider.setPageLimit(6);
            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> REQUEST_DATA_CONTACTS = new HashMap<>();
            REQUEST_DATA_CONTACTS.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
            REQUEST_DATA_CONTACTS.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
            REQUEST_DATA_CONTACTS.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getAlbumDetails");
            REQUEST_DATA_CONTACTS.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
            JSONObject REQUEST_JSON_PARAMS = new JSONObject();
            try {
                // These three keys pick the server task, and taskData holds its inputs.
                REQUEST_JSON_PARAMS.put("extName", "jomsocial");
                REQUEST_JSON_PARAMS.put("extView", "media");
                REQUEST_JSON_PARAMS.put("extTask", "photos");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("pageNO", pagingProvider.getPageNo());
                    // If IN_ALBUM is null or empty this line throws; the failure is swallowed
                    // below, and taskData goes out holding only pageNO.
                    jsonObject.put("albumID", IN_ALBUM.get(0).getAsString("id"));
                    jsonObject.put("limit", pagingProvider.getPageLimit());
                } catch (Throwable t) {

                }
                REQUEST_JSON_PARAMS.put("taskData", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            REQUEST_DATA_CONTACTS.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, REQUEST_JSON_PARAMS);
            REQUEST_DATA_CONTACTS.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

                @Override
                public void onResponseReceived(JSONObject WEB_RESPONSE, boolean fromCached, int STATUS_CODE) {
                    if (STATUS_CODE == HttpURLConnection.HTTP_OK) {
                        try {
                            // A missing "pageLimit", "total" or "photos" key throws JSONException,
                            // which takes the branch that sets the count to 0.
                            pagingProvider.setPagingParams(WEB_RESPONSE.getInt("pageLimit"), WEB_RESPONSE.getInt("total"));
                            // parseResponse returns rows keyed by the table name passed in, so the
                            // same name reads them back.
                            HashMap<String, ArrayList<ContentValues>> contentValuesArrayList = smartCaching.parseResponse(WEB_RESPONSE.getJSONArray("photos"), "albumDetailsTable");
                            albumPhotosData = contentValuesArrayList.get("albumDetailsTable");
                            setPhotoData(albumPhotosData);
                            recyclerViewAdapter = new RecyclerViewAdapter();
                            lstAlbumPhotos.setAdapter(recyclerViewAdapter);
                            // This static field on the host gets this page's row count, not the
                            // album total, and is written before preparePhotosView is called.
                            JomAlbumsDetailActivity.IN_PHOTO_COUNT = albumPhotosData.size();
                            // The catch covers a detached fragment, where getActivity() is null,
                            // and a host of another class.
                            try {
                                ((JomAlbumsDetailActivity) getActivity()).preparePhotosView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            JomAlbumsDetailActivity.IN_PHOTO_COUNT = 0;
                            try {
                                ((JomAlbumsDetailActivity) getActivity()).preparePhotosView();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            e.printStackTrace();
                        }
                    } else if (STATUS_CODE == HttpURLConnection.HTTP_NO_CONTENT) {
                        // A 204 (no content) sets the count to 0; any status other than 200 or 204
                        // leaves the count as it was.
                        JomAlbumsDetailActivity.IN_PHOTO_COUNT = 0;
                        try {
                            ((JomAlbumsDetailActivity) getActivity()).preparePhotosView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for every status, so the spinner and overlay go away whether or not
                    // rows arrived.
                    pbrPhotoGrid.setVisibility(View.GONE);
                    try {
                        ((JomAlbumsDetailActivity) getActivity()).removeOverlay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseError() {
                    // On error the spinner and the host's overlay are hidden; the photo count is
                    // not updated.
                    pbrPhotoGrid.setVisibility(View.GONE);
                    try {
                        ((JomAlbumsDetailActivity) getActivity()).removeOverlay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(REQUEST_DATA_CONTACTS, null, "", false);
        }
    }

    public ArrayList<ContentValues> getPhotoData() {
        return albumPhotosData;
    }

    /**
     * Rows stored here before prepareViews runs make notifyChanges bind them instead of fetching.
     */
    public void setPhotoData(ArrayList<ContentValues> albumPhotosData) {
        this.albumPhotosData = albumPhotosData;
    }

    public boolean isInitial() {
        return isInitial;
    }

    public void setInitial(boolean initial) {
        isInitial = initial;
    }

    @Override
    public void setActionListeners(View view) {

    }

    @Override
    public int setLayoutId() {
        return R.layout.jom_album_photos_gridview;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    /**
     * Reads albumPhotosData directly, so the list must be non-null while this adapter is attached;
     * it is attached only after rows are stored.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        private RecyclerViewAdapter() {
            super();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_albums_photo_grid_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues contentValues = albumPhotosData.get(position);
                // The thumbnail goes through the same cached, device-width load as the full photo.
                aQuery.id(viewHolder.imgAlbumPhoto).progress(viewHolder.progressBar).image(contentValues.getAsString("thumb"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                viewHolder.imgAlbumPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Joins every page's loaded photos in stack order and skips pages with no
                        // data. The selected index counts the photos joined before this page, so
                        // it matches IN_PHOTO_LIST whichever pages are loaded.
                        ArrayList<ContentValues> IN_PHOTO_LIST = new ArrayList<>();
                        // Stays equal to position if this fragment is not in the host's stack.
                        int IN_SELECTED_INDEX = position;
                        for (JomAlbumPhotosFragment photosFragment :
                                ((JomAlbumsDetailActivity) getActivity()).getPhotoFragmetStack()) {
                            if (photosFragment == JomAlbumPhotosFragment.this) {
                                // Example: the stack holds A with 6 rows, then this fragment B,
                                // then C with none; tapping position 2 in B gives 6 + 2 = 8, and
                                // the list ends with 12 rows because C is skipped.
                                IN_SELECTED_INDEX = IN_PHOTO_LIST.size() + position;
                            }
                            if(photosFragment.getPhotoData()!=null && photosFragment.getPhotoData().size()>0) {
                                IN_PHOTO_LIST.addAll(photosFragment.getPhotoData());
                            }
                        }
                        int IN_TOTAL = IN_TOTAL_COUNT;
                        Intent intent = new Intent(getActivity(), JomAlbumPhotosDetailActivity.class);
                        intent.putExtra("IN_PHOTO_LIST", IN_PHOTO_LIST);
                        intent.putExtra("IN_SELECTED_INDEX", IN_SELECTED_INDEX);
                        // This is the count given at construction, passed through unchanged.
                        intent.putExtra("IN_TOTAL_COUNT", IN_TOTAL);
                        intent.putExtra("IN_ALBUM_ID", IN_ALBUM.get(0).getAsString("id"));
                        startActivity(intent);
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null row gets VIEW_PROG, which onCreateViewHolder inflates as the footer with a
            // spinner.
            return albumPhotosData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public int getItemCount() {
            // Null footer rows are counted too, so each one takes a grid cell.
            return albumPhotosData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView
                    imgAlbumPhoto;
            public ProgressBar progressBar;

            public ViewHolder(View v) {
                super(v);
                imgAlbumPhoto = (ImageView) v.findViewById(R.id.imgAlbumPhoto);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

            }
        }

        /**
         * Holds the footer's spinner, which is set indeterminate when bound.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }
    }

    /**
     * Adds the same space on all four sides of each item, so two neighbours sit 2 × space apart
     * while the outer edges get one space; with space at 6 px, the gap between cells is 12 px.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }
}
