/*
 * Exercises searching from the home screen against the stub server: the in-progress state and the
 * answer card, how the answer type picks the button and role image, symbol filtering, the toast
 * for each failure, and cancelling a search by back or by closing the screen. answering points
 * http.proxyPort at a plain HTTP server that returns a fixed status and body, so later requests
 * reach it instead of the stub.
 */
package cn.velveza.health.gravidaassistant.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import cn.velveza.health.gravidaassistant.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

    /**
     * The answer text expected for 苹果, compared whole against both the card and the full-text
     * view.
     */
    static final String APPLE = "苹果富含维生素和膳食纤维，孕期可以放心吃，每天一到两个为宜，吃前洗净。";

    @Test
    public void searchShowsTheServersAnswerCardAndItsFullText() throws Exception {
        launchWithWeek(12);
        startSearch("苹果");
        // Stepping the looper one task at a time catches the in-progress state, with both progress
        // views shown and the search icon hidden, before the card arrives.
        assertTrue(seenUntil(() -> shown(R.id.search_progress) && shown(R.id.search_progress_in_content)
                && !shown(R.id.search_icon), () -> card() != null));
        assertTrue(shown(R.id.search_icon));
        assertFalse(shown(R.id.search_progress));
        assertEquals(APPLE, text(R.id.card_answer));
        assertEquals(R.drawable.role_yes_animator,
                shadowOf(((ImageView) view(R.id.card_role)).getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.card_btn_correct), text(R.id.card_button));
        assertTrue(shown(R.id.card_button));

        // Tapping the answer swaps it for the full-text view with the same text, and tapping that
        // view swaps back.
        click(R.id.card_answer);
        assertTrue(shown(R.id.card_answer_hover));
        assertFalse(shown(R.id.card_answer));
        assertEquals(APPLE, text(R.id.card_answer_hover));
        click(R.id.card_answer_hover);
        assertTrue(shown(R.id.card_answer));
        assertFalse(shown(R.id.card_answer_hover));
    }

    @Test
    public void theAnswerTypeDecidesTheCardButton() throws Exception {
        launchWithWeek(12);
        search("榴莲");
        // An unknown food's answer offers adding and names the food. The 芒果 answer has no button
        // and uses the embarrassing role image.
        assertEquals(string(R.string.card_btn_add), text(R.id.card_button));
        assertTrue(text(R.id.card_answer).contains("榴莲"));
        search("芒果");
        assertFalse(shown(R.id.card_button));
        assertEquals(R.drawable.role_embarrassing_animator,
                shadowOf(((ImageView) view(R.id.card_role)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void symbolsAreFilteredOutAndSymbolsOnlyStartNothing() throws Exception {
        launchWithWeek(12);
        search("!@# $%");
        // Symbols and spaces are filtered out of the box first. With nothing left, no task, card
        // or toast appears.
        assertEquals("", text(R.id.search_box));
        assertNull(activity.mSearchTask);
        assertNull(card());
        assertNull(toast());

        search(" 苹 果！");
        // The spaces and the full-width exclamation mark are dropped, leaving the same word as a
        // plain search.
        assertEquals("苹果", text(R.id.search_box));
        assertEquals(APPLE, text(R.id.card_answer));
    }

    @Test
    public void failuresShowTheirToasts() throws Exception {
        launchWithWeek(12);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the connection check fail, which gives the no-network toast.
        // The saved network info is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        search("苹果");
        assertEquals(string(R.string.no_network), toast());
        shadowOf(cm).setActiveNetworkInfo(network);

        HttpServer other = answering(500, "", 0);
        search("苹果");
        assertEquals(string(R.string.service_error), toast());
        other.stop(0);

        // A 200 whose body does not decrypt gives the inner-error toast instead of a card.
        other = answering(200, "not an encrypted answer", 0);
        search("苹果");
        assertEquals(string(R.string.inner_error), toast());
        other.stop(0);
        assertNull(card());
    }

    @Test
    public void backCancelsARunningSearch() throws Exception {
        launchWithWeek(12);
        // The 1.5 s delay keeps the request in flight while back is pressed.
        HttpServer slow = answering(200, "", 1500);
        startSearch("苹果");
        settle(() -> shown(R.id.search_progress));
        activity.onBackPressed();
        idle();
        // Back clears the running task instead of leaving the activity.
        assertNull(activity.mSearchTask);
        assertFalse(activity.isFinishing());
        // the cancelled task restores the search icon once its request returns
        Thread.sleep(1700);
        idle();
        // Waiting 1.7 s, past the delay, lets the cancelled request return. The icon comes back,
        // with no card and no toast.
        assertTrue(shown(R.id.search_icon));
        assertFalse(shown(R.id.search_progress));
        assertFalse(shown(R.id.search_progress_in_content));
        assertNull(card());
        assertNull(toast());
        slow.stop(0);
    }

    @Test
    public void closingTheScreenCancelsARunningSearch() throws Exception {
        launchWithWeek(12);
        startSearch("苹果");
        AsyncTask<?, ?, ?> task = activity.mSearchTask;
        controller.pause().stop().destroy();
        // the answer then comes back to no screen
        settle(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The task reaches FINISHED through cancellation, not through a delivered answer.
        assertTrue(task.isCancelled());
    }

    /** A server in place of the stub that answers every request with {@code status} and {@code body}. */
    static HttpServer answering(int status, String body, long delayMillis) throws Exception {
        // Port 0 picks a free port, which is read back below for the proxy property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no response body, so writing the empty array adds nothing.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Requests the app makes after this go through this server on its new port.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

}
