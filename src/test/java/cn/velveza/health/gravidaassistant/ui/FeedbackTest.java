/*
 * Drives the feedback card reached from a search answer. It covers correcting a known food's type,
 * refusing to send when no type is chosen or the type is unchanged, adding an unknown food, and
 * keeping the card open when the server fails. Each test stores week 12 first, so no week panel
 * covers the screen.
 */
package cn.velveza.health.gravidaassistant.ui;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.ui.fragment.FeedbackFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeedbackTest extends AppTestBase {

    @Test
    public void correctingAFoodSendsItForReview() throws Exception {
        launchWithWeek(12);
        search("苹果");
        click(R.id.card_button);
        assertTrue(card() instanceof FeedbackFragment);
        assertEquals("苹果", text(R.id.feedback_name));
        // The card's type selection starts at the type given in the searched food's answer.
        assertEquals(R.id.foodtype_can, ((RadioGroup) view(R.id.feedback_type)).getCheckedRadioButtonId());

        click(R.id.foodtype_cannot);
        ((TextView) view(R.id.feedback_remark)).setText("医生说少吃");
        ShadowToast.reset();
        assertTrue(view(R.id.feedback_btn_commit).performClick());
        // While the request runs, the cover shows and both inputs are disabled. Running the looper
        // one task at a time lets this short state be seen before the toast ends it.
        assertTrue(seenUntil(() -> shown(R.id.card_cover) && !view(R.id.feedback_remark).isEnabled()
                && !view(R.id.foodtype_can).isEnabled(), () -> toast() != null));
        assertEquals(string(R.string.commit_success), toast());
        // On success the card closes.
        assertNull(card());

        // Searching the same food again now answers that it is under review (审核), and no button is
        // offered.
        search("苹果");
        assertTrue(text(R.id.card_answer).contains("审核"));
        assertFalse(shown(R.id.card_button));
    }

    @Test
    public void nothingChosenOrNothingChangedSendsNothing() throws Exception {
        launchWithWeek(12);
        search("榴莲");
        click(R.id.card_button);
        // An unknown food's card has no type checked (-1), so sending gives the choose-a-type
        // toast and leaves the card open.
        assertEquals(-1, ((RadioGroup) view(R.id.feedback_type)).getCheckedRadioButtonId());
        click(R.id.feedback_btn_commit);
        assertEquals(string(R.string.choose_a_food_type), toast());
        assertTrue(card() instanceof FeedbackFragment);

        search("苹果");
        click(R.id.card_button);
        click(R.id.feedback_btn_commit);
        // Sending the food's current type unchanged gives the same-type toast, and the answer
        // still offers correcting.
        assertEquals(string(R.string.same_food_type), toast());
        search("苹果");
        assertEquals(string(R.string.card_btn_correct), text(R.id.card_button));

        // an unknown food, once a type is chosen, is added
        search("榴莲");
        click(R.id.card_button);
        click(R.id.foodtype_little);
        ShadowToast.reset();
        click(R.id.feedback_btn_commit);
        settle(() -> toast() != null);
        assertEquals(string(R.string.commit_success), toast());
        search("榴莲");
        assertTrue(text(R.id.card_answer).contains("审核"));
    }

    @Test
    public void aServerErrorKeepsTheCardOpen() throws Exception {
        launchWithWeek(12);
        search("苹果");
        click(R.id.card_button);
        click(R.id.foodtype_notfood);
        // This 500-answering server takes the proxy port, so the commit request fails. It is
        // stopped once the toast appears.
        HttpServer failing = SearchTest.answering(500, "", 0);
        ShadowToast.reset();
        click(R.id.feedback_btn_commit);
        settle(() -> toast() != null);
        failing.stop(0);
        assertEquals(string(R.string.service_error), toast());
        assertTrue(card() instanceof FeedbackFragment);
        // After the failure the commit button is clickable again and the cover is hidden.
        assertTrue(view(R.id.feedback_btn_commit).isClickable());
        assertFalse(shown(R.id.card_cover));
    }

}
