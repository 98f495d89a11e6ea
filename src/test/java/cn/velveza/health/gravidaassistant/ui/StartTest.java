/*
 * Checks a single launch of the app: the application object is a GAApplication, the search box,
 * menu, gestation picker and its OK button are shown, and the current gestation reads as unknown.
 * After a pause, no toast and no card may have appeared.
 */
package cn.velveza.health.gravidaassistant.ui;

import cn.velveza.health.gravidaassistant.GAApplication;
import cn.velveza.health.gravidaassistant.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsHomeScreenAndOpensTheWeekPanel() throws Exception {
        launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GAApplication);
        assertTrue(shown(R.id.search_box));
        assertTrue(shown(R.id.menu));
        assertEquals(string(R.string.current_gestation_unknown), text(R.id.gestation_current));
        assertTrue(shown(R.id.gestation_picker));
        assertTrue(shown(R.id.gestation_ok));
        // the silent upgrade check answers (no upgrade offered) without a toast or a card
        Thread.sleep(300);
        idle();
        assertNull(toast());
        assertNull(card());
    }

}
