package cn.velveza.health.gravidaassistant.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.util.PrefsUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its launcher against the stub server, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File(StubServer.FOOD_TABLE));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the manifest's launcher activity and lets it settle. */
    protected HomeActivity launch() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(pkg);
        assertTrue(HomeActivity.class.getName().equals(launch.getComponent().getClassName()));
        controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches with the week already set now, so that no week panel shows. */
    protected HomeActivity launchWithWeek(int week) {
        PrefsUtils.setGestation(RuntimeEnvironment.getApplication(), week);
        PrefsUtils.setGestationSetupTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
        PrefsUtils.setNotFirstTimeUsing(RuntimeEnvironment.getApplication());
        return launch();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done}, failing after ten seconds. */
    protected void settle(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Runs the main looper one task at a time until {@code done}; true if {@code seen} held meanwhile. */
    protected boolean seenUntil(BooleanSupplier seen, BooleanSupplier done) throws InterruptedException {
        boolean saw = false;
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            saw |= seen.getAsBoolean();
        }
        idle();
        return saw;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected boolean shown(int id) {
        View v = view(id);
        return v != null && v.isShown();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The text of the latest toast, or null. */
    protected String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message))
                .getText().toString();
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected Fragment card() {
        return fragment(HomeActivity.CURRENT_CARD);
    }

    /** Types {@code word} in the search box and taps the search icon; the search runs on. */
    protected void startSearch(String word) {
        View box = view(R.id.search_box);
        box.requestFocus();
        // Robolectric's activity reports the focus only as set here
        shadowOf(activity).setCurrentFocus(box);
        ((TextView) box).setText(word);
        assertTrue(view(R.id.search_icon).performClick());
    }

    /** Searches {@code word} and waits for the answer. */
    protected void search(String word) throws InterruptedException {
        startSearch(word);
        settle(() -> activity.mSearchTask == null
                || activity.mSearchTask.getStatus() == AsyncTask.Status.FINISHED);
    }

}
