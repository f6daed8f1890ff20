/*
 * Shows a scrolling list of one group's files, fetched page by page from the web service, and lets
 * the user open or delete a file. initComponents reads the intent extras and builds the list,
 * paging and parsing helpers. prepareViews then requests the first page, whose response replaces
 * the list and attaches a new adapter. Further pages are requested from the scroll listener and
 * appended. The discussionFiles list and the isFilesCalling flag are shared by the first load, the
 * paging loader and the adapter, and a null entry in the list stands for the loading footer row.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomGroupAllFilesActivity extends JomMasterActivity{


	/**
	 * Filled by getIntentData: the group id is sent in every files request, and the title is shown
	 * in the toolbar.
	 */
	private String IN_GROUP_TITLE,IN_GROUPID;

	private RecyclerView lstGroupFiles;
	/**
	 * Backs the adapter. The first-page response replaces it with a new list, and later pages are
	 * appended to it.
	 */
	private ArrayList<ContentValues> discussionFiles = new ArrayList<ContentValues>();
	private LinearLayoutManager linearLayoutManager;
	private IjoomerPagingProvider filesPagingProvider;
	/**
	 * Starts true, so the scroll listener asks for no page until the first load succeeds and
	 * clears it. It is set true again before each page request, so further scroll events don't
	 * send duplicate requests while one is pending.
	 */
	private boolean isFilesCalling = true;
	private SmartCaching smartCaching;
	private FilesRecyclerViewAdapter filesRecyclerViewAdapter;
	
	@Override
	public int getLayoutID() {
		return R.layout.jom_group_all_files;
	}

	@Override
	public void initComponents() {
		super.initComponents();
		// Must run before prepareViews calls loadFileList, which sends IN_GROUPID.
		getIntentData();
		smartCaching = new SmartCaching(this);
		filesPagingProvider = new IjoomerPagingProvider(this);
		lstGroupFiles = (RecyclerView) findViewById(R.id.lstGroupFiles);
		// Kept in a field because the scroll listener reads its visible positions to detect the
		// end of the list.
		linearLayoutManager = new LinearLayoutManager(this);
		lstGroupFiles.setLayoutManager(linearLayoutManager);
		lstGroupFiles.setHasFixedSize(true);

	}
	@Override
	public void prepareViews() {
		super.prepareViews();
		// Sends the first-page request as soon as the views are ready.
		loadFileList();
	}

	@Override
	public void setActionListeners() {
		super.setActionListeners();
		lstGroupFiles.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
											 int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
				int childCount = linearLayoutManager.getChildCount();
				int total = linearLayoutManager.getItemCount();
				// Fires when the last row is visible. For example, firstVisible 8, childCount 3
				// and total 10 give 11 >= 10. The total > 1 check keeps an empty or one-row list
				// from starting a page request.
				if ((firstVisible + childCount) >= total && total > 1) {
					if (!isFilesCalling && filesPagingProvider.hasNextPage()) {
						isFilesCalling = true;
						// a null entry is shown as the loading footer
						discussionFiles.add(null);
						try {
							// Posted rather than called directly, because RecyclerView does not
							// allow adapter change notifications while it is dispatching a scroll
							// callback.
							recyclerView.post(new Runnable() {
								public void run() {
									filesRecyclerViewAdapter.notifyItemInserted(discussionFiles.size() - 1);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}


						
						// Same payload shape as loadFileList, differing only in the tag and in the
						// page number the paging provider now holds.
						HashMap<REQUEST_METHOD_PARAMS,Object> param = new HashMap<REQUEST_METHOD_PARAMS, Object>();
						param.put(REQUEST_METHOD_PARAMS.CONTEXT, JomGroupAllFilesActivity.this);
						param.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
						param.put(REQUEST_METHOD_PARAMS.TAG, "getGroupAnnouncementFiles");
						param.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
						
						JSONObject json = new JSONObject();
			        	try {
			        		json.put("extName", "jomsocial");
			        		json.put("extView", "group");
			        		json.put("extTask", "files");
			        		
			        		JSONObject taskData = new JSONObject();
							try{
								taskData.put("type", "group");
								taskData.put("uniqueID", IN_GROUPID);
								taskData.put("pageNO", filesPagingProvider.getPageNo());
							}catch(Throwable t){
							}
							json.put("taskData", taskData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						param.put(REQUEST_METHOD_PARAMS.PARAMS, json);
											
						param.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {

                            @Override
                            public void onResponseReceived(JSONObject json, boolean isCached, int status) {
                                // The footer is the last entry. After it is removed, the new size
                                // equals its old index, e.g. 10 files plus the footer make 11
                                // entries, and removal leaves size 10, so row 10 is reported
                                // removed.
                                discussionFiles.remove(discussionFiles.size() - 1);
                                filesRecyclerViewAdapter.notifyItemRemoved(discussionFiles.size());
                                if (status == 200) {
                                    // Cleared on status 200 or an error. After any other status
                                    // it stays true, so no further page is requested.
                                    isFilesCalling = false;
                                    try {
                                        // Stores the server's page size and total so that
                                        // hasNextPage can decide whether another scroll should
                                        // request more.
                                        filesPagingProvider.setPagingParams(json.getInt("pageLimit"), json.getInt("total"));
                                        HashMap<String,ArrayList<ContentValues>> parsedList = smartCaching.parseResponse(json.getJSONArray("files"),"groupAnnouncementFiles");
                                        discussionFiles.addAll(parsedList.get("groupAnnouncementFiles"));
                                        // The start index is the new size minus the number added.
                                        // For example, 10 existing rows plus 5 parsed gives size
                                        // 15 and an inserted range starting at 10 with length 5.
                                        filesRecyclerViewAdapter.notifyItemRangeInserted(discussionFiles.size() - parsedList.get("groupAnnouncementFiles").size(), parsedList.get("groupAnnouncementFiles").size());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // The footer goes and paging reopens, so a later scroll can ask again.
                                discussionFiles.remove(discussionFiles.size() - 1);
                                filesRecyclerViewAdapter.notifyItemRemoved(discussionFiles.size());
                                isFilesCalling = false;
                            }
                        });
						// Queues the built request. All three requests in this class are sent the
						// same way.
						SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(param, null, "", false);
					}
				}
			}
		});
	}


	private void getIntentData(){
		// Missing extras fall back to "0" for the group id and to an empty title.
		IN_GROUPID = getIntent().getStringExtra("IN_GROUPID") == null ? "0" : getIntent().getStringExtra("IN_GROUPID");
		IN_GROUP_TITLE = getIntent().getStringExtra("IN_GROUP_TITLE") == null ? "" : getIntent().getStringExtra("IN_GROUP_TITLE");
	}

	private void loadFileList(){
		SmartUtils.showLoadingDialog(this);
		// Runs before getPageNo is read below, so the first request uses the page number the
		// provider holds after this call.
		filesPagingProvider.restorePagingSettings();
		HashMap<REQUEST_METHOD_PARAMS,Object> param = new HashMap<>();
		param.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
		param.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
		param.put(REQUEST_METHOD_PARAMS.TAG, "getGroupDiscussionDetail");
		param.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
		
		JSONObject json = new JSONObject();
    	try {
    		json.put("extName", "jomsocial");
    		json.put("extView", "group");
    		json.put("extTask", "files");
    		
    		JSONObject taskData = new JSONObject();
			try{
				taskData.put("type", "group");
				taskData.put("uniqueID", IN_GROUPID);
				taskData.put("pageNO", filesPagingProvider.getPageNo());
			}catch(Throwable t){
			}
			json.put("taskData", taskData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.put(REQUEST_METHOD_PARAMS.PARAMS, json);
							
		param.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonData, boolean isCached, int status) {
                // Only a 200 status clears isFilesCalling and builds the adapter. On any other
                // status the list stays without an adapter and paging stays closed.
                if (status == 200) {
                    isFilesCalling = false;
                    try {
                        filesPagingProvider.setPagingParams(jsonData.getInt("pageLimit"), jsonData.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> parsedList = smartCaching.parseResponse(jsonData.getJSONArray("files"), "groupDiscussionsFiles");
                        // Replaces the field rather than appending to it. The adapter and the
                        // scroll listener read the field each time, so both see the new list.
                        discussionFiles = parsedList.get("groupDiscussionsFiles");
                        // The adapter is first created here. Until then filesRecyclerViewAdapter
                        // is null, and isFilesCalling starting true keeps the scroll listener from
                        // using it.
                        filesRecyclerViewAdapter = new FilesRecyclerViewAdapter();
                        lstGroupFiles.setAdapter(filesRecyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Hidden whatever the status, and on error too, so the dialog opened at the start
                // of loadFileList always closes.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
		SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(param, null, "", false);
	
	}


	@Override
	public void manageAppBar(ActionBar supportActionBar, Toolbar toolbar, ActionBarDrawerToggle mDrawerToggle) {
        // Enables the up arrow. The click listener below finishes the activity with its exit
        // transition.
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
		toolbar.setTitle(IN_GROUP_TITLE);
		toolbar.setSubtitle(getString(R.string.group_files));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				supportFinishAfterTransition();
			}
		});
	}

	/**
	 * Reads the outer discussionFiles field on every call, so it picks up the list that
	 * loadFileList assigns.
	 */
	private class FilesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

		private final int VIEW_ITEM = 1;
		/**
		 * Used for null entries, which render the jom_footer spinner row instead of a file row.
		 */
		private final int VIEW_PROGRESS = 0;

		public class ViewHolder extends RecyclerView.ViewHolder{
			public SmartTextView txtFileTitle,txtFileHit,txtFileSize,txtFileDesc;
			public ImageView btnFileRemove;
			public ViewHolder(View itemView) {
				super(itemView);
				txtFileTitle = (SmartTextView) itemView.findViewById(R.id.txtFileTitle);
				txtFileHit = (SmartTextView) itemView.findViewById(R.id.txtFileHit);
				txtFileSize = (SmartTextView) itemView.findViewById(R.id.txtFileSize);
				txtFileDesc = (SmartTextView) itemView.findViewById(R.id.txtFileDesc);
				btnFileRemove = (ImageView) itemView.findViewById(R.id.btnFileRemove);
			}
		}

		public class ProgressViewHolder extends RecyclerView.ViewHolder {
			public ProgressBar progressBar;

			public ProgressViewHolder(View v) {
				super(v);
				progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			View viewItem = null;
			if (viewType == VIEW_ITEM) {
				viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_files_list_item, parent, false);
				holder = new ViewHolder(viewItem);
			} else {
				viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
				holder = new ProgressViewHolder(viewItem);
			}
			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			// Null marks the footer. Any other entry is a file's ContentValues.
			return discussionFiles.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
			if (holder1 instanceof ViewHolder) {
				final ViewHolder holder = (ViewHolder) holder1;
				final ContentValues cv = discussionFiles.get(position);
				holder.txtFileTitle.setText(cv.getAsString("name"));
				// The size value is parsed as a long number of bytes. A non-numeric value makes
				// Long.parseLong throw NumberFormatException.
				holder.txtFileSize.setText(getString(R.string.size) + ": " + readableFileSize(Long.parseLong(cv.getAsString("size"))));
				holder.txtFileHit.setText(getString(R.string.hits) + ": " + cv.getAsString("hits"));
				// The user name and the date are joined with a space and passed as the single
				// argument of the uploaded_by format string.
				holder.txtFileDesc.setText(String.format(getString(R.string.uploaded_by), cv.getAsString("user_name") + " " + cv.getAsString("date")));
				// The remove button is shown only when the server sent "1" for deleteAllowed.
				if(cv.get("deleteAllowed").equals("1")){
					holder.btnFileRemove.setVisibility(View.VISIBLE);
				}else{
					holder.btnFileRemove.setVisibility(View.GONE);
				}
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// URLs ending exactly in ".png" or ".jpg" (a case-sensitive check) open in
						// an in-app image dialog. Anything else goes to an ACTION_VIEW intent with
						// a wildcard MIME type, so any installed app that accepts the URI can open
						// it.
						if(cv.getAsString("url").endsWith(".png") || cv.getAsString("url").endsWith(".jpg")){
							SmartUtils.ShowImageDialog(JomGroupAllFilesActivity.this, cv.getAsString("url"));
						}else{
							Intent intent = new Intent();
				            // Adds FLAG_ACTIVITY_NEW_TASK, so the viewer app opens in a new task.
				            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            intent.setAction(android.content.Intent.ACTION_VIEW);
				            intent.setDataAndType(Uri.parse(cv.getAsString("url")), "*/*");
				            startActivity(intent);
						}
					}
				});

				// The delete request sends the file's own id as uniqueID with type "delete", not
				// the group id used for listing.
				holder.btnFileRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SmartUtils.showLoadingDialog(JomGroupAllFilesActivity.this);

						HashMap<REQUEST_METHOD_PARAMS,Object> param = new HashMap<>();
						param.put(REQUEST_METHOD_PARAMS.CONTEXT, JomGroupAllFilesActivity.this);
						param.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
						param.put(REQUEST_METHOD_PARAMS.TAG, "removeFile");
						param.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

						JSONObject json = new JSONObject();
						try {
							json.put("extName", "jomsocial");
							json.put("extView", "group");
							json.put("extTask", "files");

							JSONObject taskData = new JSONObject();
							try {
								taskData.put("type", "delete");
								taskData.put("uniqueID", cv.getAsString("id"));
							} catch (Throwable t) {
							}
							json.put("taskData", taskData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						param.put(REQUEST_METHOD_PARAMS.PARAMS, json);

						param.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonData, boolean isCached, int status) {
                                if (status == 200) {
                                    // Removes the entry at the position captured when this row was
                                    // bound, then redraws the whole list.
                                    discussionFiles.remove(position);
                                    filesRecyclerViewAdapter.notifyDataSetChanged();
                                    SmartUtils.ting(JomGroupAllFilesActivity.this, getString(R.string.file_removed_successfully));
                                }
                                // Closes the dialog on every status, as in the error path.
                                SmartUtils.hideLoadingDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideLoadingDialog();
                            }
                        });
						SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(param, null, "", false);
					}
				});
			} else {
				((ProgressViewHolder) holder1).progressBar.setIndeterminate(true);
			}

		}

		@Override
		public int getItemCount() {
			// The count includes any null footer entry, so the spinner row is laid out like a
			// normal row.
			return discussionFiles.size();
		}
	}
}
