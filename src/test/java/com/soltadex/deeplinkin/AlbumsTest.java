/*
 * Drives the album screens under Robolectric against the test backend of AppTestSupport, after
 * signing in: the albums host with its three tabs, a user's album list in plain and cover-picking
 * modes, album creation, the paged photo grid of one album and the full-screen photo viewer. Each
 * test builds a screen from an Intent, waits for asynchronous loads to fill its lists, clicks rows
 * and checks the Intent each click starts. Screens started for a result are built by hand from the
 * captured Intent, and their result is then fed back to the caller with receiveResult, so the
 * whole round trip runs inside one test.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.soltadex.AppTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest extends AppTestSupport {

    /**
     * Returns 0 while no adapter is attached yet, so conditions polled by waitFor can run before
     * the first load lands instead of throwing a NullPointerException.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void albumsHostListsTheViewersGroupsAndEventsAlbums() throws Exception {
        JomHomeActivity home = Robolectric.buildActivity(JomHomeActivity.class, logIn("alice", "alice123")).setup().get();
        ((ListView) home.findViewById(R.id.lstSideMenu)).performItemClick(null, 7, 7);
        JomAlbumsActivity albums = openNext(home, JomAlbumsActivity.class);
        final RecyclerView mine = (RecyclerView) fragment(albums, JomMyAlbumsFragment.class).getView().findViewById(R.id.lstAlbums);
        waitFor(() -> count(mine) == 2);
        assertEquals("Family", text(row(mine, 0), R.id.txtAlbumTitle));
        // The second row is the album with id "1", and the detail screen is started for a result
        // with it.
        row(mine, 1).performClick();
        Intent detail = shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals("1", detail.getStringExtra("IN_ALBUM_ID"));
        // Answering the detail screen with RESULT_OK must close the albums host as well.
        shadowOf(albums).receiveResult(detail, Activity.RESULT_OK, null);
        assertTrue(albums.isFinishing());

        ViewPager pager = (ViewPager) albums.findViewById(R.id.vpAlbums);
        // The host's pager holds the viewer's own albums at 0, group albums at 1 and event albums
        // at 2; each tab's fragment is fetched only after switching to it.
        pager.setCurrentItem(1);
        final RecyclerView groups = (RecyclerView) fragment(albums, JomAlbumsGroupFragment.class).getView().findViewById(R.id.lstAlbums);
        waitFor(() -> count(groups) == 1 && "Readers meetups".equals(text(row(groups, 0), R.id.txtAlbumTitle)));
        pager.setCurrentItem(2);
        final RecyclerView events = (RecyclerView) fragment(albums, JomAlbumsEventFragment.class).getView().findViewById(R.id.lstAlbums);
        waitFor(() -> count(events) == 1 && "Picnic photos".equals(text(row(events, 0), R.id.txtAlbumTitle)));
    }

    @Test
    public void aUsersAlbumsCreateAlbumsPickCoversAndOpenPhotos() throws Exception {
        logIn("alice", "alice123");
        // IN_PROFILE_COVER "0" is the plain mode, where a row click opens the album with
        // startActivity and not for a result.
        final JomUserAlbumsActivity albums = Robolectric.buildActivity(JomUserAlbumsActivity.class, new Intent().putExtra("IN_USERID", "0").putExtra("IN_PROFILE_COVER", "0")).setup().get();
        final RecyclerView list = (RecyclerView) albums.findViewById(R.id.lstUserAlbums);
        waitFor(() -> count(list) == 2);
        row(list, 1).performClick();
        assertEquals("1", shadowOf(albums).getNextStartedActivity().getStringExtra("IN_ALBUM_ID"));

        albums.findViewById(R.id.fabAddAlbum).performClick();
        // The create screen is started for a result; building it from this same Intent lets the
        // test finish it and then hand the result back to the list.
        Intent createIntent = shadowOf(albums).getNextStartedActivityForResult().intent;
        final JomCreateAlbumActivity create = Robolectric.buildActivity(JomCreateAlbumActivity.class, createIntent).setup().get();
        create.findViewById(R.id.btnCreateAlbum).performClick();
        // Submitting an empty name stays on the form and sets the required-value error on the
        // name's TextInputLayout.
        assertEquals(create.getString(R.string.validation_value_required), ((TextInputLayout) create.findViewById(R.id.tilAlbumName)).getError());
        ((EditText) create.findViewById(R.id.edtAlbumName)).setText("Winter");
        create.findViewById(R.id.btnCreateAlbum).performClick();
        waitFor(create::isFinishing);
        // The OK result makes the list load again, now with the new album as a third row.
        shadowOf(albums).receiveResult(createIntent, Activity.RESULT_OK, null);
        waitFor(() -> count(list) == 3);

        // With IN_PROFILE_COVER "1" a row click instead starts the cover picker for a result.
        final JomUserAlbumsActivity covers = Robolectric.buildActivity(JomUserAlbumsActivity.class, new Intent().putExtra("IN_USERID", "0").putExtra("IN_PROFILE_COVER", "1")).setup().get();
        final RecyclerView coverList = (RecyclerView) covers.findViewById(R.id.lstUserAlbums);
        waitFor(() -> count(coverList) == 3);
        row(coverList, 2).performClick();
        Intent pick = shadowOf(covers).getNextStartedActivityForResult().intent;
        final JomSetCoverActivity setCover = Robolectric.buildActivity(JomSetCoverActivity.class, pick).setup().get();
        final RecyclerView photos = (RecyclerView) setCover.findViewById(R.id.rvCoverPhotos);
        // The album opened in cover mode holds eight photos; clicking the fourth sets it as cover
        // and the picker closes.
        waitFor(() -> count(photos) == 8);
        row(photos, 3).performClick();
        waitFor(setCover::isFinishing);
        // The chosen cover is checked in the backend state, not on screen.
        assertTrue(backend.state.user("1").getString("cover").length() > 0);
        shadowOf(covers).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(covers.isFinishing());
    }

    @Test
    public void albumPhotosComeInPagesOfSix() throws Exception {
        logIn("alice", "alice123");
        final JomAlbumsDetailActivity album = Robolectric.buildActivity(JomAlbumsDetailActivity.class, new Intent().putExtra("IN_USERID", "0").putExtra("IN_ALBUM_ID", "1").putExtra("IN_ALBUM_TITLE", "Holidays")).setup().get();
        // Eight photos at six per page give two page fragments holding 6 and 2. The wait holds off
        // until both pages exist and the second one has its data.
        waitFor(() -> album.getPhotoFragmetStack().size() == 2 && album.getPhotoFragmetStack().get(1).getPhotoData() != null);
        assertEquals(6, album.getPhotoFragmetStack().get(0).getPhotoData().size());
        assertEquals(2, album.getPhotoFragmetStack().get(1).getPhotoData().size());
        RecyclerView grid = (RecyclerView) album.getPhotoFragmetStack().get(0).getView().findViewById(R.id.lstAlbumPhotos);
        row(grid, 2).findViewById(R.id.imgAlbumPhoto).performClick();
        Intent viewer = shadowOf(album).getNextStartedActivity();
        // Clicking the third photo of the first page sends index 2 and the photos of every loaded
        // page, 6 + 2 = 8, to the viewer.
        assertEquals(2, viewer.getIntExtra("IN_SELECTED_INDEX", -1));
        assertEquals(8, ((ArrayList<?>) viewer.getSerializableExtra("IN_PHOTO_LIST")).size());

        // With the first page not loaded, a photo of the second is chosen within what is loaded.
        RecyclerView second = (RecyclerView) album.getPhotoFragmetStack().get(1).getView().findViewById(R.id.lstAlbumPhotos);
        android.view.View secondPhoto = row(second, 1).findViewById(R.id.imgAlbumPhoto);
        ArrayList<ContentValues> firstPage = album.getPhotoFragmetStack().get(0).getPhotoData();
        // Clearing the first page's data leaves only the second page loaded, so the click reports
        // index 1 within a two-photo list instead of 6 + 1 = 7 within eight; the data is put back
        // right after the click.
        album.getPhotoFragmetStack().get(0).setPhotoData(null);
        secondPhoto.performClick();
        album.getPhotoFragmetStack().get(0).setPhotoData(firstPage);
        Intent secondViewer = shadowOf(album).getNextStartedActivity();
        assertEquals(1, secondViewer.getIntExtra("IN_SELECTED_INDEX", -1));
        assertEquals(2, ((ArrayList<?>) secondViewer.getSerializableExtra("IN_PHOTO_LIST")).size());

        // With the server out of reach, the overlay still goes.
        ((com.smart.framework.SmartApplication) org.robolectric.RuntimeEnvironment.getApplication()).DOMAIN_NAME = "http://localhost:1/";
        // The screen is rebuilt with the same extras after the domain points at an address that
        // does not answer, so the photo request fails; the overlay must still reach GONE.
        final JomAlbumsDetailActivity offline = Robolectric.buildActivity(JomAlbumsDetailActivity.class, album.getIntent()).setup().get();
        waitFor(() -> offline.findViewById(R.id.pbrAlbumOverlay).getVisibility() == android.view.View.GONE);
    }

    @Test
    public void photoViewerShowsEachPhotoFromTheChosenOne() throws Exception {
        logIn("alice", "alice123");
        // Three photos with ids 1 to 3, each pointing at an avatar file served by the test
        // backend.
        ArrayList<ContentValues> photos = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ContentValues photo = new ContentValues();
            photo.put("id", String.valueOf(i));
            photo.put("url", backend.url() + "files/avatar" + i + ".png");
            photos.add(photo);
        }
        org.robolectric.android.controller.ActivityController<JomAlbumPhotosDetailActivity> viewer = Robolectric.buildActivity(JomAlbumPhotosDetailActivity.class,
                new Intent().putExtra("IN_PHOTO_LIST", photos).putExtra("IN_SELECTED_INDEX", 1).putExtra("IN_ALBUM_ID", "1")).setup();
        ViewPager pager = (ViewPager) viewer.get().findViewById(R.id.vpPhotos);
        // The pager opens on IN_SELECTED_INDEX and has one page per photo in IN_PHOTO_LIST.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        // Recreated (turned), it shows the same photos again.
        viewer.recreate();
        assertEquals(1, ((ViewPager) viewer.get().findViewById(R.id.vpPhotos)).getCurrentItem());
    }
}
