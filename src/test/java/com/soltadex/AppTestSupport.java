package com.soltadex;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.framework.SmartApplication;
import com.soltadex.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in for each test and points the app at it.
 */
public abstract class AppTestSupport {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The device installs the manifest's content providers; Picasso's picks up the context.
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.soltadex.deeplinkin.com.squareup.picasso");
        backend = new BackendServer(0).start();
        ((SmartApplication) RuntimeEnvironment.getApplication()).DOMAIN_NAME = backend.url();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (the replies arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Logs in through the login screen and gives the landing screen's intent. */
    protected static android.content.Intent logIn(String username, String password) throws Exception {
        final com.soltadex.src.SoltadexLoginActivity login = org.robolectric.Robolectric.buildActivity(com.soltadex.src.SoltadexLoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(com.soltadex.deeplinkin.R.id.edtUserName)).setText(username);
        ((android.widget.EditText) login.findViewById(com.soltadex.deeplinkin.R.id.edtPassword)).setText(password);
        login.findViewById(com.soltadex.deeplinkin.R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** The fragment of the type that the activity shows. */
    protected static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Lays the list out on the given row and gives that row's view. */
    protected static View row(android.support.v7.widget.RecyclerView list, int position) {
        for (int tries = 0; tries < 100; tries++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            android.support.v7.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + position);
    }

    /** The text a view shows. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the dialog shown last (a support AlertDialog). */
    protected static void answerDialog(int button) {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the item with the id in the popup menu shown last. */
    @SuppressWarnings("unchecked")
    protected static void choosePopupItem(int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
        field.setAccessible(true);
        java.util.List<View> roots = (java.util.List<View>) field.get(global);
        android.widget.ListView items = listIn(roots.get(roots.size() - 1));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    private static android.widget.ListView listIn(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Records a clip the way the composer does (hold, then let go after more than 2 seconds);
     * the file is written where the recorder was told to write it, as a device's would be.
     */
    protected static void recordClip(Object screen, com.smart.customviews.AudioRecordView.RecordingListener listener) throws Exception {
        recordClip(screen, listener, 5);
    }

    /** Records a clip held for the given seconds. */
    protected static void recordClip(Object screen, com.smart.customviews.AudioRecordView.RecordingListener listener, int seconds) throws Exception {
        listener.onRecordingStarted();
        java.lang.reflect.Field output = screen.getClass().getDeclaredField("outputFile");
        output.setAccessible(true);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream((String) output.get(screen))) {
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0, 0});
        }
        java.lang.reflect.Field started = screen.getClass().getDeclaredField("time");
        started.setAccessible(true);
        started.setLong(screen, System.currentTimeMillis() / 1000 - seconds);
        listener.onRecordingCompleted();
    }

    /** Opens the screen that the activity started last. */
    protected static <T extends android.app.Activity> T openNext(android.app.Activity from, Class<T> expected) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull(intent.toString(), intent.getComponent());
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits until the activity has started another screen, and opens it. */
    protected static <T extends android.app.Activity> T waitForNext(final android.app.Activity from, Class<T> expected) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return openNext(from, expected);
    }

    /** Whether a text view under root shows the text. */
    protected static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
