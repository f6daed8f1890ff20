/*
 * Shows events that match a search keyword in a RecyclerView, loading the first page when update()
 * is called and later pages as the user scrolls to the end. getSearchedEvents resets paging, posts
 * a request, and on status 200 parses "events" through SmartCaching into ContentValues rows,
 * replaces the list and installs a new adapter. The scroll listener appends a null placeholder
 * row, which shows as a progress footer, and requests the next page. On response it removes the
 * placeholder and appends the new rows. The isCalling flag, shared by both paths, blocks
 * overlapping page requests, and the adapter reads the fragment's list directly.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomSearchEventFragment extends SmartFragment {

	/**
	 * Set through setSearchKeyword or update, and sent as "query" in both the first-page and
	 * next-page request bodies.
	 */
	private String IN_SEARCH_KEYWORD;
	private AQuery aQuery;
	/**
	 * Read from the host activity's intent, with "0" when the extra is absent; it is passed on to
	 * the event detail screen.
	 */
	private String IN_USERID;
	private LinearLayoutManager linearLayoutManager;
	private RecyclerView lstEvent;
	private IjoomerPagingProvider pagingProvider;
	private SmartCaching smartCaching;
	/**
	 * Starts true, so scrolling triggers no page load until a first search answers with status 200
	 * and clears it.
	 */
	private boolean isCalling = true;
	/**
	 * Holds event rows and, while a next page loads, one trailing null used as the footer. A
	 * first-page response replaces the list as a whole.
	 */
	private ArrayList<ContentValues> searchEventsData = new ArrayList<>();
	private RecyclerViewAdapter recyclerViewAdapter;

	public void setSearchKeyword(String keyword) {
		IN_SEARCH_KEYWORD = keyword;
	}

	@Override
	public int setLayoutId() {
		return R.layout.jom_search_event_list;
	}

	@Override
	public View setLayoutView() {
		return null;
	}

	@Override
	public void initComponents(View view) {
		// Needs the fragment to be attached, since it reads the host activity's intent.
		getIntentData();
		aQuery = new AQuery(getActivity());
		smartCaching = new SmartCaching(getActivity());
		pagingProvider = new IjoomerPagingProvider(getActivity());
		lstEvent = (RecyclerView) view.findViewById(R.id.lstEvent);
		lstEvent.setHasFixedSize(true);
		linearLayoutManager = new LinearLayoutManager(getActivity());
		lstEvent.setLayoutManager(linearLayoutManager);
	}

	@Override
	public void setActionListeners(View view) {
		lstEvent.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(final RecyclerView recycler, int dx, int dy) {
				super.onScrolled(recycler, dx, dy);
				// Detects that the last item is visible. For example, first visible 8 plus 3
				// children gives 11, which meets a total of 11 and passes the check.
				int firstVisibleItem = JomSearchEventFragment.this.linearLayoutManager.findFirstVisibleItemPosition();
				int visibleItemCount = JomSearchEventFragment.this.linearLayoutManager.getChildCount();
				int totalItemCount = JomSearchEventFragment.this.linearLayoutManager.getItemCount();

				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					// A total of 0 or 1 does not page. A request already in flight, or no
					// successful first search yet, also blocks it.
					if (totalItemCount > 1 && !JomSearchEventFragment.this.isCalling) {
						if (JomSearchEventFragment.this.pagingProvider.hasNextPage()) {
							// Set before the footer is added, so further scroll events during this
							// request stop at the check above.
							JomSearchEventFragment.this.isCalling = true;
							// a null entry is shown as the loading footer
							JomSearchEventFragment.this.searchEventsData.add(null);
							try {
								// Posted so the insertion notice reaches the adapter after
								// RecyclerView finishes dispatching this scroll callback rather
								// than during it.
								recycler.post(new Runnable() {
									@Override
									public void run() {
										JomSearchEventFragment.this.recyclerViewAdapter.notifyItemInserted(JomSearchEventFragment.this.searchEventsData.size() - 1);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							HashMap<REQUEST_METHOD_PARAMS, Object> map = new HashMap<>();
							map.put(REQUEST_METHOD_PARAMS.CONTEXT, JomSearchEventFragment.this.getActivity());
							map.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
							// Uses a different tag from the first-page request, which uses
							// "searchEvents".
							map.put(REQUEST_METHOD_PARAMS.TAG, "getMyEvents");
							map.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
							
							JSONObject object = new JSONObject();
							try {
								object.put("extName", "jomsocial");
								object.put("extView", "event");
								object.put("extTask", "events");
								JSONObject taskDataObject = new JSONObject();
								try {
									taskDataObject.put("type", "search");
									taskDataObject.put("query", IN_SEARCH_KEYWORD);
									taskDataObject.put("sorting", "latest");
									// Read from pagingProvider when the request is built, after
									// the previous response's setPagingParams call.
									taskDataObject.put("pageNO", JomSearchEventFragment.this.pagingProvider.getPageNo());
								} catch (Throwable e) {
									
								}
								object.put("taskData", taskDataObject);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							map.put(REQUEST_METHOD_PARAMS.PARAMS, object);
							map.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
								public void onResponseReceived(JSONObject json, boolean isValidResponse, int statusCode) {
									// Takes the last entry to be the footer added above. Removing
									// it first means the index sent equals the new size. For
									// example, 11 rows plus the footer is 12, removal leaves 11,
									// and position 11 is reported removed.
									JomSearchEventFragment.this.searchEventsData.remove(JomSearchEventFragment.this.searchEventsData.size() - 1);
									JomSearchEventFragment.this.recyclerViewAdapter.notifyItemRemoved(JomSearchEventFragment.this.searchEventsData.size());
									// Only a 200 status clears isCalling. Any other status leaves
									// it set, so the scroll listener sends no more page requests.
									if (statusCode == 200) {
										JomSearchEventFragment.this.isCalling = false;
										try {
											JomSearchEventFragment.this.pagingProvider.setPagingParams(json.getInt("pageLimit"), json.getInt("total"));
											HashMap<String, ArrayList<ContentValues>> map = JomSearchEventFragment.this.smartCaching.parseResponse(json.getJSONArray("events"), "searchEventsTable");
											JomSearchEventFragment.this.searchEventsData.addAll(map.get("searchEventsTable"));
											// The range starts at the new size minus the batch
											// size. For example, 11 rows plus 10 new rows gives
											// size 21, so 10 items are inserted from position 11.
											JomSearchEventFragment.this.recyclerViewAdapter.notifyItemRangeInserted(JomSearchEventFragment.this.searchEventsData.size() - map.get("searchEventsTable").size(), map.get("searchEventsTable").size());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onResponseError() {
									JomSearchEventFragment.this.searchEventsData.remove(JomSearchEventFragment.this.searchEventsData.size() - 1);
									JomSearchEventFragment.this.recyclerViewAdapter.notifyItemRemoved(JomSearchEventFragment.this.searchEventsData.size());
									// Clearing the flag here lets a later scroll try the same page
									// again.
									JomSearchEventFragment.this.isCalling = false;
								}
							});
							SmartWebManager.getInstance(JomSearchEventFragment.this.getActivity()).addToRequestQueueMultipart(map, null, "", false);
						}
					}
				}
			}
		});
	}

	@Override
	public void prepareViews(View view) {

	}

	/**
	 * Public entry point. It stores the keyword, then runs a fresh first-page search that replaces
	 * any current results.
	 */
	public void update(String keyword) {
		setSearchKeyword(keyword);
		getSearchedEvents();
	}

	public void removeSearch() {
		// Only detaches the adapter. The row list, keyword and paging state are left as they are.
		lstEvent.setAdapter(null);
	}

	private void getIntentData() {
		IN_USERID = (getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID"));
	}

	private void getSearchedEvents() {
		// The dialog is hidden in both response callbacks, whatever the status.
		SmartUtils.showLoadingDialog(getActivity());

		// Called before getPageNo below, so the page number sent reflects the state this call
		// restores.
		pagingProvider.restorePagingSettings();

		HashMap<REQUEST_METHOD_PARAMS, Object> map = new HashMap<>();
		map.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
		map.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
		map.put(REQUEST_METHOD_PARAMS.TAG, "searchEvents");
		map.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
		JSONObject object = new JSONObject();
		try {
			object.put("extName", "jomsocial");
			object.put("extView", "event");
			object.put("extTask", "events");
			JSONObject taskDataObject = new JSONObject();
			try {
				taskDataObject.put("type", "search");
				taskDataObject.put("query", IN_SEARCH_KEYWORD);
				taskDataObject.put("sorting", "latest");
				taskDataObject.put("pageNO", pagingProvider.getPageNo());
			} catch (Throwable e) {
				
			}
			object.put("taskData", taskDataObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put(REQUEST_METHOD_PARAMS.PARAMS, object);
		map.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {

			@Override
			public void onResponseReceived(JSONObject json, boolean isValidResponse, int statusCode) {
				if (statusCode == 200) {
					isCalling = false;
					try {
						pagingProvider.setPagingParams(json.getInt("pageLimit"), json.getInt("total"));
						HashMap<String, ArrayList<ContentValues>> map = smartCaching.parseResponse(json.getJSONArray("events"), "searchEventsTable");
						// Replaces the list reference itself. The adapter and scroll listener read
						// the field through the fragment each time, so they see the new list, and
						// a new adapter is attached to redraw it.
						searchEventsData = map.get("searchEventsTable");
						recyclerViewAdapter = new RecyclerViewAdapter();
						lstEvent.setAdapter(recyclerViewAdapter);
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
		SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(map, null, "", true);
	}

	/**
	 * Two view types come from searchEventsData: real rows become event cards, and a null entry
	 * becomes the progress footer.
	 */
	private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final int VIEW_ITEM = 1;
		private final int VIEW_PROGRESS = 0;

		private RecyclerViewAdapter() {

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			if (viewType == VIEW_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_event_list_item, parent, false);
				holder = new ViewHolder(view);
			} else {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
				holder = new ProgressViewHolder(view);
			}
			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			// A null entry is the paging placeholder, so it gets the footer layout.
			if (JomSearchEventFragment.this.searchEventsData.get(position) != null) {
				return VIEW_ITEM;
			} else {
				return VIEW_PROGRESS;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof ViewHolder) {
				ViewHolder viewHolder = (ViewHolder) holder;
				// The pending section is hidden for every row in this list.
				viewHolder.lnrEventPending.setVisibility(View.GONE);
				final ContentValues row = JomSearchEventFragment.this.searchEventsData.get(position);
				viewHolder.txtEventTitle.setText(row.getAsString("title"));

				aQuery.id(viewHolder.imgEventCover).image(row.getAsString("cover"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);

				// Start and end are compared with the two date formats. When they are equal, the
				// start's date and time are shown; otherwise the start date and end date are shown
				// with the separator made visible.
				boolean IS_EQUAL_DATES = SmartUtils.isEqualDates(row.getAsString("startdate"), row.getAsString("enddate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_equals_date_input_format));
				Log.v("@@@@@IS_EQUAL_DATES::", "" + IS_EQUAL_DATES);
				if (IS_EQUAL_DATES) {
					String EVENT_DATE = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
					viewHolder.txtEventDate.setText(EVENT_DATE);
					String EVENT_TIME = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_search_event_date_format));
					viewHolder.txtEventTime.setText(EVENT_TIME);
				} else {
					viewHolder.separator.setVisibility(View.VISIBLE);
					String EVENT_DATE = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
					viewHolder.txtEventDate.setText(EVENT_DATE);
					String EVENT_TIME = SmartUtils.format(row.getAsString("enddate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
					viewHolder.txtEventTime.setText(EVENT_TIME);
				}

				// Splits on commas into a first and second line, and drops later parts. "Hall A,
				// Springfield, USA" shows "Hall A" and "Springfield". split returns at least one
				// element, so location[0] exists even for an empty string.
				String[] location = row.getAsString("location").split(",");
				if (location != null && location.length > 1) {
					viewHolder.txtEventLocation1.setText(location[0].toString().trim());
					viewHolder.txtEventLocation2.setText(location[1].toString().trim());
				} else {
					viewHolder.txtEventLocation1.setText(location[0].toString().trim());
					viewHolder.txtEventLocation2.setText(null);
				}

				aQuery.id(viewHolder.imgEventAvatar).image(row.getAsString("user_avatar"), true, true);
				viewHolder.txtEventUserName.setText(row.getAsString("user_name"));

				// The row is captured as final, so the click opens the detail screen with this
				// row's id and title plus the fragment's user id.
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), JomEventDetailActivity.class);
						intent.putExtra("IN_EVENT_ID", row.getAsString("id"));
						intent.putExtra("IN_EVENT_TITLE", row.getAsString("title"));
						intent.putExtra("IN_USERID", IN_USERID);
						startActivity(intent);
					}
				});
			} else {
				ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
				// The footer has no data to bind, so only the bar's indeterminate mode is set.
				progressViewHolder.progressBar.setIndeterminate(true);
			}
		}

		@Override
		public int getItemCount() {
			return JomSearchEventFragment.this.searchEventsData.size();
		}

		/**
		 * Looks up all child views once per inflated card, so binding a recycled holder only sets
		 * values.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			public RoundedImageView imgEventAvatar;
			public SmartTextView txtEventDate;
			public View separator;
			public SmartTextView txtEventTime;
			public SmartTextView txtEventTitle;
			public SmartTextView txtEventLocation1;
			public SmartTextView txtEventLocation2;
			public LinearLayout lnrEventPending;
			public ImageView imgEventCover;
			public SmartTextView txtEventUserName;

			public ViewHolder(View view) {
				super(view);
				imgEventAvatar = (RoundedImageView) view.findViewById(R.id.imgEventAvatar);
				txtEventDate = (SmartTextView) view.findViewById(R.id.txtEventDate);
				separator = view.findViewById(R.id.separator);
				txtEventTime = (SmartTextView) view.findViewById(R.id.txtEventTime);
				txtEventTitle = (SmartTextView) view.findViewById(R.id.txtEventTitle);
				txtEventLocation1 = (SmartTextView) view.findViewById(R.id.txtEventLocation1);
				txtEventLocation2 = (SmartTextView) view.findViewById(R.id.txtEventLocation2);
				lnrEventPending = (LinearLayout) view.findViewById(R.id.lnrEventPending);
				imgEventCover = (ImageView) view.findViewById(R.id.imgEventCover);
				txtEventUserName = (SmartTextView) view.findViewById(R.id.txtEventUserName);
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

}
