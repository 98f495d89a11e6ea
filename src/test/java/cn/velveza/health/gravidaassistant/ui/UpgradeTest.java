/*
 * Drives the app's upgrade card against the inherited test server. offer() makes that server
 * publish a random 256 KiB file under a version code. Each test launches the activity, waits for
 * its check task to finish, then clicks the card button and uses settle() to wait until the button
 * text reaches a final state. The cases are a full download ending in an install intent, silent
 * and reported check outcomes, pausing and resuming with a Range request, a cached part followed
 * by a whole-file answer, and an MD5 mismatch.
 */
package cn.velveza.health.gravidaassistant.ui;

import android.content.Intent;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.ui.fragment.UpgradeFragment;
import cn.velveza.health.gravidaassistant.util.CacheFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The file being served, kept so that a test can change its content after the check has read
     * its MD5.
     */
    private File served;

    /** The server offers a file of 256 KiB as version {@code versionCode}. */
    private byte[] offer(int versionCode) throws Exception {
        byte[] bytes = new byte[256 * 1024];
        // The fixed seed gives the same bytes on every run, so a failure repeats; the size leaves
        // room for a slowed download to be paused part-way.
        new Random(7).nextBytes(bytes);
        served = folder.newFile();
        Files.write(served.toPath(), bytes);
        server.offerUpgrade(RuntimeEnvironment.getApplication().getPackageName(), versionCode, served);
        return bytes;
    }

    private void awaitCheck() throws InterruptedException {
        // The activity's check task must already exist, so this is only called after a launch; it
        // returns once that task reports FINISHED.
        settle(() -> activity.mCheckUpgradeTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    private void checkFromMenu() throws InterruptedException {
        click(R.id.menu);
        assertTrue(activity.mMenuWindow.isShowing());
        // The check entry lives in the popup's own content view, so it is found and clicked there;
        // idle() runs before the wait for the new check.
        activity.mMenuWindow.getContentView().findViewById(R.id.menu_checkupgrade).performClick();
        idle();
        awaitCheck();
    }

    private String buttonText() {
        return text(R.id.card_button);
    }

    @Test
    public void aNewerVersionDownloadsAndStartsTheInstaller() throws Exception {
        launchWithWeek(12);
        awaitCheck();
        // The offer comes only after the launch check has finished, so only the menu check below
        // sees version 2.
        byte[] bytes = offer(2);
        checkFromMenu();
        assertTrue(card() instanceof UpgradeFragment);
        assertTrue(text(R.id.card_content).contains("版本 2 已发布"));

        // The first click starts the download and turns the button into pause; settle then waits
        // until the button reads install.
        view(R.id.card_button).performClick();
        assertEquals(string(R.string.upgrade_btn_pause), buttonText());
        settle(() -> buttonText().equals(string(R.string.upgrade_btn_install)));
        assertEquals(string(R.string.download_state_complete), text(R.id.progress_state));
        assertEquals("100%", text(R.id.progress_percent));
        // 256 KiB is 262144 bytes, which shows as 256.0KB on both sides of the ratio.
        assertEquals("256.0KB/256.0KB", text(R.id.progress_byte_ratio));

        // The finished download starts a view intent with the package-archive type, and the file
        // at its data path must match the served bytes exactly.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(bytes, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void noNewerVersionOrAnErrorIsSilentAtStartOnly() throws Exception {
        // Version 1 counts as no newer version: the launch check stays silent, while the menu
        // check shows the already-newest toast.
        offer(1);
        launchWithWeek(12);
        awaitCheck();
        assertNull(toast());
        assertNull(card());
        checkFromMenu();
        assertEquals(string(R.string.already_newest_version), toast());

        // A second server answering 500 is started before the relaunch; the launch check must stay
        // silent and the menu check must toast service_error.
        HttpServer failing = SearchTest.answering(500, "", 0);
        activity = launchWithWeek(12);
        // Toasts left from the first activity are cleared, so the assert below sees only toasts
        // from the relaunched one.
        ShadowToast.reset();
        awaitCheck();
        assertNull(toast());
        checkFromMenu();
        assertEquals(string(R.string.service_error), toast());
        failing.stop(0);
        assertNull(card());
    }

    @Test
    public void aPausedDownloadContinuesWhereItStopped() throws Exception {
        byte[] bytes = offer(2);
        // Each chunk is slowed by 40 ms, so the second click below lands while the download is
        // still part-way.
        server.setChunkDelayMillis(40);
        launchWithWeek(12);
        awaitCheck();
        click(R.id.card_button);
        // The pattern needs a leading non-zero digit, so the wait ends only once some bytes have
        // been counted.
        settle(() -> text(R.id.progress_byte_ratio).matches("[1-9].*"));
        click(R.id.card_button);
        assertEquals(string(R.string.upgrade_btn_continue), buttonText());
        assertEquals(string(R.string.download_state_pause), text(R.id.progress_state));
        // The wait lets the download stop and keep what it had. The cache must then hold exactly
        // one file, longer than 0 and shorter than 262144 bytes.
        Thread.sleep(300);
        idle();
        File[] partial = activity.getCacheDir().listFiles();
        assertEquals(1, partial.length);
        long length = partial[0].length();
        assertTrue(length > 0 && length < bytes.length);

        server.setChunkDelayMillis(0);
        click(R.id.card_button);
        settle(() -> buttonText().equals(string(R.string.upgrade_btn_install)));
        // After resuming at full speed, the request must ask for the rest from the partial file's
        // size, for example bytes=65536- after 65536 bytes.
        assertEquals("bytes=" + length + "-", server.getLastRange());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(bytes, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void aCachedFileIsWrittenWholeOrUsedAsItIs() throws Exception {
        byte[] bytes = offer(2);
        launchWithWeek(12);
        awaitCheck();
        // a part from before, and a server that ignores the range and sends the whole file
        File cached = CacheFileUtils.getCacheUpgradeFile(activity, card().getArguments().getString("key_md5sum"), false);
        // The path comes from the card's key_md5sum argument; the first 1000 served bytes are
        // placed there before the click.
        Files.write(cached.toPath(), Arrays.copyOf(bytes, 1000));
        server.setRangesIgnored(true);
        click(R.id.card_button);
        // The button may leave pause for any state, but it must then read install. The whole-file
        // 200 answer must replace the 1000 cached bytes, not follow them, or the file would hold
        // 263144 bytes.
        settle(() -> !buttonText().equals(string(R.string.upgrade_btn_pause)));
        assertEquals(string(R.string.upgrade_btn_install), buttonText());
        assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));

        // a new card finds the whole file in the cache
        server.setRangesIgnored(false);
        // The file left above already holds all 262144 bytes, so this download must end at install
        // and 100% with its content unchanged.
        launchWithWeek(12);
        awaitCheck();
        click(R.id.card_button);
        settle(() -> !buttonText().equals(string(R.string.upgrade_btn_pause)));
        assertEquals(string(R.string.upgrade_btn_install), buttonText());
        assertEquals("100%", text(R.id.progress_percent));
        assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void aChecksumMismatchFailsAndOffersRetry() throws Exception {
        offer(2);
        launchWithWeek(12);
        awaitCheck();
        // the server's file changes after the check: its MD5 no longer matches
        Files.write(served.toPath(), new byte[] {1, 2, 3});
        click(R.id.card_button);
        // The 3 bytes now served fail the MD5 from the check. The button offers retry, the state
        // shows failure, the cache ends empty and no installer is started.
        settle(() -> buttonText().equals(string(R.string.upgrade_btn_retry)));
        assertEquals(string(R.string.download_state_fail), text(R.id.progress_state));
        assertEquals(0, activity.getCacheDir().listFiles().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

}
