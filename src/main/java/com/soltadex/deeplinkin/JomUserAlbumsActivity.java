/*
 * Shows a user's albums in a two-column grid loaded from a web endpoint, with pull-to-refresh and
 * scroll-driven paging. initComponents reads the intent extras and finds the views, and
 * prepareViews starts the first load through getUserAlbums. getUserAlbums resets paging and
 * replaces both the list and the adapter, while the scroll listener appends later pages to the
 * same list and uses a null entry as a loading footer. The isCalling flag, shared by both paths,
 * starts true, so no later page is requested before getUserAlbums has had a 200 response. Tapping
 * an album opens its details, or, when a profile-cover extra is present, opens a cover picker
 * whose OK result closes this screen with OK.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomUserAlbumsActivity extends JomMasterActivity {

    /**
     * Both default to "0" when the extra is absent. IN_USERID "0" shows the add-album button, and
     * IN_PROFILE_COVER "0" makes an album tap open details instead of the cover picker.
     */
    private String IN_PROFILE_COVER, IN_USERID;
    private SmartCaching smartCaching;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView lstUserAlbums;
    private GridLayoutManager gridLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    private IjoomerPagingProvider pagingProvider;
    /**
     * Rows bound by the adapter; a null entry stands for the loading footer row. getUserAlbums
     * swaps in a new list, and the scroll loader appends to it.
     */
    private ArrayList<ContentValues> userAlbumsData = new ArrayList<>();
    /**
     * Starts true so the scroll loader stays blocked until the first page has loaded successfully;
     * it is set back to true while a page request is in flight.
     */
    private boolean isCalling = true;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private final int SET_COVER_PIC = 1, CREATE_ALBUM = 2;
    private AQuery aQuery;
    private FloatingActionButton fabAddAlbum;

    @Override
    public void initComponents() {
        super.initComponents();
        // Must run before the IN_USERID check below, which would fail on a null field.
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        lstUserAlbums = (RecyclerView) findViewById(R.id.lstUserAlbums);
        lstUserAlbums.setHasFixedSize(true);
        // Two albums per row.
        gridLayoutManager = new GridLayoutManager(JomUserAlbumsActivity.this, 2);
        lstUserAlbums.setLayoutManager(gridLayoutManager);
        // Raw pixel counts, not converted from dp. Each cell gets 4px on every side, so
        // neighbouring cells end up 8px apart.
        int spacingInPixels = 4;
        int spacingSemiInPixels = 4;
        lstUserAlbums.addItemDecoration(new SpacesItemDecoration(spacingInPixels, spacingSemiInPixels));

        fabAddAlbum = (FloatingActionButton) findViewById(R.id.fabAddAlbum);
        // Matches both an explicit "0" extra and a missing one, since getIntentData substitutes
        // "0".
        if (IN_USERID.equalsIgnoreCase("0")) {
            fabAddAlbum.show();
        }
    }

    @Override
    public void prepareViews() {
        super.prepareViews();

        // Loads the first page; the adapter is only created once this request succeeds.
        getUserAlbums();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        // A pull reruns the full load, which resets paging and replaces the list; both callbacks
        // stop the refresh spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUserAlbums();
            }
        });

        fabAddAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(JomUserAlbumsActivity.this, JomCreateAlbumActivity.class);
                // An OK result for CREATE_ALBUM reloads the whole list in onActivityResult.
                startActivityForResult(intent, CREATE_ALBUM);
            }
        });

        lstUserAlbums.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The loader fires when the first visible position plus the visible child count
                // reaches the total. For example, with first visible 6, 4 children and 10 items, 6
                // + 4 >= 10 triggers a request. A total of 0 or 1 never triggers one.
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                if ((pastVisiblesItems + visibleItemCount) >= totalItemCount && totalItemCount > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    // Set before the request goes out, so further scroll events cannot append a
                    // second footer or send a duplicate request.
                    isCalling = true;
                    // The null row makes getItemViewType return VIEW_PROGRESS, which shows the
                    // footer spinner at the end of the grid.
                    userAlbumsData.add(null);

                    try {
                        // Posted to the view because RecyclerView rejects adapter change
                        // notifications made during a scroll callback.
                        recyclerView.post(new Runnable() {
                            public void run() {
                                recyclerViewAdapter.notifyItemInserted(userAlbumsData.size() - 1);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Same request as getUserAlbums, except the page number is not reset, so it
                    // asks for whatever page pagingProvider currently holds.
                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomUserAlbumsActivity.this);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getUserAlbums");
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                    final JSONObject param = new JSONObject();
                    try {
                        param.put("extName", "jomsocial");
                        param.put("extView", "media");
                        param.put("extTask", "myAlbums");
                        JSONObject taskData = new JSONObject();
                        try {
                            taskData.put("pageNO", pagingProvider.getPageNo());
                            taskData.put("userID", IN_USERID);
                        } catch (Throwable throwable) {
                        }
                        param.put("taskData", taskData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, param);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

                        @Override
                        public void onResponseReceived(JSONObject response, boolean fromCache, int statusCode) {
                            // Drops the footer added above. It is still the last element because
                            // isCalling kept any other append out. Its index equals the new size,
                            // which is why notifyItemRemoved uses the size.
                            userAlbumsData.remove(userAlbumsData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(userAlbumsData.size());

                            // On a non-200 status isCalling stays true, so scrolling loads no
                            // more pages until getUserAlbums succeeds again.
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                isCalling = false;
                                try {
                                    // pageLimit and total from the response drive
                                    // pagingProvider.hasNextPage for the next scroll check.
                                    pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                                    // parseResponse groups rows under the table name passed in, so
                                    // the same key is used to read them back.
                                    HashMap<String, ArrayList<ContentValues>> result = smartCaching.parseResponse(response.getJSONArray("albums"), "myAlbumsTable");
                                    ArrayList<ContentValues> tempList = result.get("myAlbumsTable");
                                    // Appends the page instead of replacing the list;
                                    // notifyDataSetChanged rebinds every row, not just the new
                                    // ones.
                                    userAlbumsData.addAll(tempList);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onResponseError() {
                            // The footer goes and paging reopens, so a later scroll can ask again.
                            userAlbumsData.remove(userAlbumsData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(userAlbumsData.size());
                            isCalling = false;
                        }
                    });

                    SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
                }

            }
        });
    }

    private void getIntentData() {

        // A missing extra becomes "0", so later equalsIgnoreCase calls never see null.
        IN_USERID = getIntent().getStringExtra("IN_USERID") == null ? "0" : getIntent().getStringExtra("IN_USERID");
        IN_PROFILE_COVER = getIntent().getStringExtra("IN_PROFILE_COVER") == null ? "0" : getIntent().getStringExtra("IN_PROFILE_COVER");

    }

    private void getUserAlbums() {

        // Both response callbacks hide this dialog.
        SmartUtils.showLoadingDialog(JomUserAlbumsActivity.this);

        // Resets paging so the request below asks for the first page again.
        pagingProvider.restorePagingSettings();

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomUserAlbumsActivity.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getUserAlbums");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        final JSONObject param = new JSONObject();
        try {
            param.put("extName", "jomsocial");
            param.put("extView", "media");
            param.put("extTask", "myAlbums");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
                taskData.put("userID", IN_USERID);
            } catch (Throwable throwable) {
            }
            param.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, param);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int statusCode) {
                // On a non-200 status the old list and isCalling stay as they are; only the
                // spinners are cleared.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> result = smartCaching.parseResponse(response.getJSONArray("albums"), "myAlbumsTable");
                        // Replaces the field rather than filling the old list. The adapter reads
                        // userAlbumsData on every call, so the new adapter sees only the new rows,
                        // and any pending footer null from the old list is gone.
                        userAlbumsData = result.get("myAlbumsTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstUserAlbums.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                mSwipeRefreshLayout.setRefreshing(false);
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SET_COVER_PIC) {
                // The cover has been chosen, so OK is passed back to whoever opened this screen,
                // and the screen closes.
                setResult(RESULT_OK);
                finish();
            }
            if (requestCode == CREATE_ALBUM) {
                getUserAlbums();
            }
        }
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types used by getItemViewType: album rows are VIEW_ITEM and null footer rows are
         * VIEW_PROGRESS.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.jom_album_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the paging footer, and any other row is an album.
            return userAlbumsData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ViewHolder) {
                ViewHolder itemHolder = ((ViewHolder) viewHolder);
                final ContentValues row = userAlbumsData.get(i);
                // Loads the thumbnail URL with AQuery's memory and file caches on, showing the
                // row's progress bar while loading, with getDeviceWidth() as the target width.
                aQuery.id(itemHolder.imgAlbumAvatar)
                        .progress(itemHolder.progressBar)
                        .image(row.getAsString("thumb"), true, true, getDeviceWidth(), 0);

                itemHolder.txtAlbumTitle.setText(row.getAsString("name"));

                itemHolder.txtAlbumDateLocation.setMovementMethod(new ScrollingMovementMethod());
                // A blank or whitespace-only location shows the date alone; otherwise the text
                // reads date, " @ ", location.
                if (row.getAsString("location").trim().length() <= 0)
                    itemHolder.txtAlbumDateLocation.setText(row.getAsString("date"));
                else
                    itemHolder.txtAlbumDateLocation.setText(row.get("date") + " @ " + row.get("location"));

                // R.string.by is used as a format pattern that takes the trimmed user name.
                itemHolder.txAlbumBy.setText(String.format(getString(R.string.by), row.getAsString("user_name").trim()));

                // Counts are compared as strings. For example, "1" gets the singular txt_hit, "5"
                // gets txt_hits, and "0" takes the separate branch below.
                if (!row.getAsString("viewCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("viewCount").equalsIgnoreCase("1"))
                        itemHolder.txtAlbumViewCount.setText(row.getAsString("viewCount") + getString(R.string.txt_hit));
                    else
                        itemHolder.txtAlbumViewCount.setText(row.getAsString("viewCount") + getString(R.string.txt_hits));
                } else {
                    itemHolder.txtAlbumViewCount.setText("0" + getString(R.string.txt_like));
                }
                // Same pattern for comments: "1" is singular, other non-zero values are plural,
                // and "0" uses the singular string.
                if (!row.getAsString("commentCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("commentCount").equalsIgnoreCase("1"))
                        itemHolder.txtAlbumCommentCount.setText(row.getAsString("commentCount") + getString(R.string.txt_comment));
                    else
                        itemHolder.txtAlbumCommentCount.setText(row.getAsString("commentCount") + getString(R.string.txt_comments));
                } else {
                    itemHolder.txtAlbumCommentCount.setText("0" + getString(R.string.txt_comment));
                }
                // Same pattern for photo counts, with "0" shown using the singular photo string.
                if (!row.getAsString("count").equalsIgnoreCase("0")) {
                    if (row.getAsString("count").equalsIgnoreCase("1"))
                        itemHolder.txtAlbumPhotoCount.setText(row.getAsString("count") + getString(R.string.txt_photo));
                    else
                        itemHolder.txtAlbumPhotoCount.setText(row.getAsString("count") + getString(R.string.txt_photos));
                } else {
                    itemHolder.txtAlbumPhotoCount.setText("0" + getString(R.string.txt_photo));
                }

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is wrapped in a one-element list because the cover picker
                        // receives the album as an ArrayList extra.
                        ArrayList<ContentValues> albumsData = new ArrayList<ContentValues>();
                        albumsData.add(row);
                        // IN_PROFILE_COVER "0" means plain browsing; any other value means the
                        // user is choosing a cover, so a result is expected.
                        if (IN_PROFILE_COVER.equalsIgnoreCase("0")) {
                            Intent intent = new Intent(JomUserAlbumsActivity.this, JomAlbumsDetailActivity.class);
                            intent.putExtra("IN_USERID", IN_USERID);
                            intent.putExtra("IN_ALBUM_ID", row.getAsString("id"));
                            intent.putExtra("IN_ALBUM_TITLE", row.getAsString("name"));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(JomUserAlbumsActivity.this, JomSetCoverActivity.class);
                            intent.putExtra("IN_ALBUM", albumsData);
                            intent.putExtra("IN_PROFILE_COVER", IN_PROFILE_COVER);
                            intent.putExtra("IN_USERID", IN_USERID);
                            // An OK result for SET_COVER_PIC makes onActivityResult finish this
                            // screen with OK.
                            startActivityForResult(intent, SET_COVER_PIC);
                        }
                    }
                });

            } else {
                ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // Includes the null footer row while a page is loading.
            return userAlbumsData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgAlbumAvatar;
            public ProgressBar progressBar;
            public SmartTextView txtAlbumTitle, txtAlbumPhotoCount, txtAlbumViewCount, txtAlbumCommentCount,
                    txtAlbumDateLocation, txAlbumBy;

            public ViewHolder(View view) {
                super(view);
                imgAlbumAvatar = (ImageView) view.findViewById(R.id.imgAlbumAvatar);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                txtAlbumTitle = (SmartTextView) view.findViewById(R.id.txtAlbumTitle);
                txtAlbumPhotoCount = (SmartTextView) view.findViewById(R.id.txtAlbumPhotoCount);
                txtAlbumViewCount = (SmartTextView) view.findViewById(R.id.txtAlbumViewCount);
                txtAlbumCommentCount = (SmartTextView) view.findViewById(R.id.txtAlbumCommentCount);
                txtAlbumDateLocation = (SmartTextView) view.findViewById(R.id.txtAlbumDateLocation);
                txAlbumBy = (SmartTextView) view.findViewById(R.id.txAlbumBy);
            }
        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }
    }

    /**
     * Gives every cell the same fixed offsets without checking its position, so edge cells get the
     * outer margin too.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        private int semispace;

        public SpacesItemDecoration(int space, int semispace) {
            this.space = space;
            this.semispace = semispace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Left and right take space, and top and bottom take semispace; both are 4px here.
            outRect.left = space;
            outRect.right = space;
            outRect.top = semispace;
            outRect.bottom = semispace;
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolBar, ActionBarDrawerToggle mDrawerToggle) {
        // Shows the up arrow, whose click is handled by the navigation listener below.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolBar.setTitle(getString(R.string.albums_users));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen, running the reverse of any shared-element transition.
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
        // This layout must contain the swipeRefreshLayout, lstUserAlbums and fabAddAlbum views
        // looked up in initComponents.
        return R.layout.jom_user_albums_list;
    }
}
