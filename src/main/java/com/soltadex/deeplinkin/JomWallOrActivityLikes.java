/*
 * Shows the list of users who liked a wall post or a comment. initComponents reads both IDs from
 * the intent and sets up a vertical RecyclerView. prepareViews then sends one web request for each
 * ID that is not "0". Each successful response's "data" array is parsed through SmartCaching into
 * rows, which replace likesData, set the count heading and attach a new adapter. The adapter reads
 * likesData directly, so if both IDs are given, whichever response is handled last decides what is
 * shown.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartSuperMaster;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomWallOrActivityLikes extends JomCoreMasterActivity {
	
	/**
	 * Both hold "0" when the intent did not supply them; prepareViews treats "0" as "do not
	 * request".
	 */
	private String IN_COMMENT_ID,IN_WALL_ID;
	private SmartTextView txtPersonLikes;
	private RecyclerView recyclerView;
	private LinearLayoutManager linearLayoutManager;
	private RecyclerViewAdapter recyclerViewAdapter;
	/**
	 * Replaced wholesale by each response handler rather than filled in place; the adapter reads
	 * this field on every call, so it always shows the latest assignment. A null entry is drawn as
	 * a progress footer row.
	 */
	private ArrayList<ContentValues> likesData = new ArrayList<ContentValues>();
	private AQuery aQuery;
	private SmartCaching smartCaching;

	@Override
	public int getLayoutID() {
		return R.layout.jom_wall_activity_likes_list;
	}

	@Override
	public void initComponents() {
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		// Must run before prepareViews, which calls equals on both IDs and relies on them being
		// non-null.
		getIntentData();
		
		aQuery = new AQuery(this);
		smartCaching = new SmartCaching(this);
		txtPersonLikes = (SmartTextView) findViewById(R.id.txtPersonLikes);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new SmartSuperMaster.SpacesItemDecoration(8));
		// The spacing and divider decorations are both applied, in this order, to every row.
		recyclerView.addItemDecoration(new SmartSuperMaster.DividerItemDecoration(this, R.color.wallOptionsColor));
	}

	@Override
	public void prepareViews() {
		// With both IDs set, both requests go out and each shows and hides the loading dialog on
		// its own.
		if (!IN_WALL_ID.equals("0"))
			getLikeList();
		if (!IN_COMMENT_ID.equals("0"))
			getCommentsLikeList();
	}

	@Override
	public void setActionListeners() {

	}
	
	private void getIntentData() {
		// A missing extra becomes "0", which is what prepareViews tests against.
		IN_WALL_ID = (getIntent().getStringExtra("IN_WALL_ID") == null) ? "0" : getIntent().getStringExtra("IN_WALL_ID");
		IN_COMMENT_ID = (getIntent().getStringExtra("IN_COMMENT_ID") == null) ? "0" : getIntent().getStringExtra("IN_COMMENT_ID");
	}
	
	/**
	 * Posts a JSON envelope naming the extension, view and task ("getLikes"), with taskData
	 * carrying the wall ID, to the application's domain URL.
	 */
	private void getLikeList(){
		SmartUtils.showLoadingDialog(this);
		HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hmAdParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getWallOrActivitiesLikes");
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
		JSONObject jsonObjectPrimary = new JSONObject();
		try {
			jsonObjectPrimary.put("extName", "jomsocial");
			jsonObjectPrimary.put("extView", "wall");
			jsonObjectPrimary.put("extTask", "getLikes");

			JSONObject jsonObjectData = new JSONObject();
			try {
				jsonObjectData.put("wallID", IN_WALL_ID);
			} catch (Throwable t) {

			}
			jsonObjectPrimary.put("taskData", jsonObjectData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObjectPrimary);
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,new SmartWebManager.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(JSONObject data, boolean isCachedData,int statusCode) {
						// Only status 200 is parsed; any other status just closes the dialog and
						// leaves the list as it was.
						if (statusCode == 200) {
							try {
								// The table name passed in is also the key used to read the rows
								// back from the returned map.
								HashMap<String, ArrayList<ContentValues>> hmLocalProcessedData = smartCaching.parseResponse(data.getJSONArray("data"), "wallOrActivitiesLikesTable");
								likesData = hmLocalProcessedData.get("wallOrActivitiesLikesTable");
								int size = likesData.size();
								// A count of 0 leaves the heading at its layout text; for example,
								// 3 rows give "3" followed by the txt_people_like string, and 1
								// row uses the singular string.
								if (size == 1) {
									txtPersonLikes.setText(size + getString(R.string.txt_person_like));
								} else if (size > 1) {
									txtPersonLikes.setText(size + getString(R.string.txt_people_like));
								}

								// A new adapter is attached on each response instead of notifying
								// the old one, so the list is rebuilt from the new likesData.
								recyclerViewAdapter = new RecyclerViewAdapter();
								recyclerView.setAdapter(recyclerViewAdapter);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Runs for every status, and also after a JSONException is caught, so the
						// dialog never stays open after a response.
						SmartUtils.hideLoadingDialog();
					}
					@Override
					public void onResponseError() {
						SmartUtils.hideLoadingDialog();
					}

				});
		SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hmAdParams, null, "", false);
	}
	
	
	/**
	 * Same flow as getLikeList, but the task is "getCommentLikes" and taskData carries
	 * "commentID". Tag and table name are shared, so both lists parse into the same row shape.
	 */
	private void getCommentsLikeList() {
		SmartUtils.showLoadingDialog(this);
		HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hmAdParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getWallOrActivitiesLikes");
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
		JSONObject jsonObjectPrimary = new JSONObject();
		try {
			jsonObjectPrimary.put("extName", "jomsocial");
			jsonObjectPrimary.put("extView", "wall");
			jsonObjectPrimary.put("extTask", "getCommentLikes");

			JSONObject jsonObjectData = new JSONObject();
			try {
				jsonObjectData.put("commentID", IN_COMMENT_ID);
			} catch (Throwable t) {
			}
			jsonObjectPrimary.put("taskData", jsonObjectData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObjectPrimary);
		hmAdParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,new SmartWebManager.OnResponseReceivedListener() {
			@Override
			public void onResponseReceived(JSONObject data, boolean isCachedData,int statusCode) {
				if (statusCode == 200) {
					// Dumps the whole response at verbose level for every successful comment-likes
					// call.
					Log.v("@@@WWE", " "+ data.toString());
					try {
						HashMap<String, ArrayList<ContentValues>> hmLocalProcessedData = smartCaching.parseResponse(data.getJSONArray("data"), "wallOrActivitiesLikesTable");
						likesData = hmLocalProcessedData.get("wallOrActivitiesLikesTable");
						int size = likesData.size();
						if (size == 1) {
							txtPersonLikes.setText(size + getString(R.string.txt_person_like));
						} else if (size > 1) {
							txtPersonLikes.setText(size + getString(R.string.txt_people_like));
						}

						recyclerViewAdapter = new RecyclerViewAdapter();
						recyclerView.setAdapter(recyclerViewAdapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SmartUtils.hideLoadingDialog();
			}
			@Override
			public void onResponseError() {
				SmartUtils.hideLoadingDialog();
			}
		});
		SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hmAdParams, null, "", false);
	}
	
	/**
	 * Serves rows straight from the activity's likesData. There are two view types: a liker row
	 * and a progress footer.
	 */
	private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final int VIEW_ITEM = 1;
		private final int VIEW_PROG = 0;
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
			if (viewType == VIEW_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_like_list_item, parent, false);
				holder = new ViewHolder(view);
			} else {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
				holder = new ProgressViewHolder(view);
			}
			return holder;
		}
		
		@Override
		public int getItemViewType(int position) {
			// A null entry in likesData selects the footer layout; any non-null row selects the
			// liker layout.
			return likesData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
		}
		

		/**
		 * replace the contents of a view (invoked by the layout manager)
		 */
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			// The holder class tells which layout was inflated for this position, as
			// getItemViewType decided.
			if (holder instanceof ViewHolder) {
				final ViewHolder viewHolder = (ViewHolder) holder;
				final ContentValues row = likesData.get(position);
				// The avatar URL from the row is loaded asynchronously into the image view through
				// AQuery.
				aQuery.id(viewHolder.imgLikeUserAvatar).image(row.getAsString("user_avatar"));
				viewHolder.txtLikeserName.setText(row.getAsString("user_name"));
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping opens the liker's profile only when profile_access is exactly
						// "1"; any other value makes the tap do nothing.
						if (row.getAsString("profile_access").equals("1")) {
							gotoProfile(row.getAsString("user_id"));
						}
					}
				});
			} else {
				((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
			}

		}
		/**
		 * Return the size of your dataset (invoked by the layout manager)
		 */
		@Override
		public int getItemCount() {
			// The count tracks the current likesData field, so it matches the list the handler
			// assigned just before creating this adapter.
			return likesData.size();
		}

		/**
		 * Provide a reference to the views for each data item Complex data items
		 * may need more than one view per item, and you provide access to all
		 * the views for a data item in a view holder
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			/**
			 * Looked up once in the constructor, so binding does not call findViewById again for
			 * recycled rows.
			 */
			public RoundedImageView imgLikeUserAvatar;
			public SmartTextView txtLikeserName;

			public ViewHolder(View itemView) {
				super(itemView);
				imgLikeUserAvatar = (RoundedImageView) itemView.findViewById(R.id.imgLikeUserAvatar);
				txtLikeserName = (SmartTextView) itemView.findViewById(R.id.txtLikeserName);
			}
		}
		
		/**
		 * Holds the footer's progress bar, which onBindViewHolder sets to indeterminate.
		 */
		public class ProgressViewHolder extends RecyclerView.ViewHolder {
			public ProgressBar progressBar;

			public ProgressViewHolder(View v) {
				super(v);
				progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			}
		}

	}
	
}
