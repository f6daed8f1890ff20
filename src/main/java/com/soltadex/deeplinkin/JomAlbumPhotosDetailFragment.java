/*
 * Shows one photo at full size, loaded from the row's "url", and resets the view's zoom when the
 * page is marked hidden. The row comes either through the constructor or, after recreation, from
 * the "IN_PHOTO_DATA" argument. initComponents resolves the row and finds the views, and
 * prepareViews then starts the load, so prepareViews depends on initComponents having run first.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.customviews.TouchImageView;
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartFragment;

public class JomAlbumPhotosDetailFragment extends SmartFragment {
    private ContentValues
            IN_PHOTO_DATA;
    private AQuery
            aQuery;
    private TouchImageView
            imgPhotoDetail;
    private ProgressBar
            pbrLoading;

    /**
     * Used when the page is recreated; the row comes back from the arguments.
     */
    public JomAlbumPhotosDetailFragment() {
    }

    /**
     * The row must carry a "url" key; this instance is kept as is, not copied, and also kept in
     * the arguments for a recreation.
     */
    public JomAlbumPhotosDetailFragment(ContentValues IN_PHOTO_DATA) {
        this.IN_PHOTO_DATA = IN_PHOTO_DATA;
        Bundle arguments = new Bundle();
        arguments.putParcelable("IN_PHOTO_DATA", IN_PHOTO_DATA);
        setArguments(arguments);
    }

    @Override
    public void initComponents(View view) {
        if (IN_PHOTO_DATA == null) {
            // Reached after the no-argument constructor, when the row must come from the saved
            // arguments.
            IN_PHOTO_DATA = getArguments().getParcelable("IN_PHOTO_DATA");
        }
        aQuery = new AQuery(getActivity());
        imgPhotoDetail = (TouchImageView) view.findViewById(R.id.imgPhotoDetail);
        pbrLoading = (ProgressBar) view.findViewById(R.id.pbrLoading);
    }

    @Override
    public void prepareViews(View view) {
        // Caches the image in memory and on file and downsamples it to the device width; the bar
        // shows while it loads, and 0 means no fallback image.
        aQuery.id(imgPhotoDetail).progress(pbrLoading).image(IN_PHOTO_DATA.getAsString("url"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
    }

    @Override
    public void setActionListeners(View view) {
        imgPhotoDetail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks each event consumed, so the view's own onTouchEvent never
                // receives it.
                return true;
            }
        });
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // A hidden page goes back to unzoomed; the null check covers calls that come before
        // initComponents has found the view.
        if (!visible) {
            if (imgPhotoDetail != null)
                imgPhotoDetail.resetZoom();
        }
    }

    @Override
    public int setLayoutId() {
        return R.layout.jom_album_photos_detail_fragment;
    }

    @Override
    public View setLayoutView() {
        return null;
    }
}
