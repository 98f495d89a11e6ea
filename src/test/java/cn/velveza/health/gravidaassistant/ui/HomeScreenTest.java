/*
 * Covers the home screen: the week panel and its picker, the stored week moving forward with
 * calendar weeks, the menu and about panel, the search box's clear icon, and the order in which
 * back closes layers. The week and its setup time live in PrefsUtils, so tests set them there
 * before launching and read them back to check what was saved.
 */
package cn.velveza.health.gravidaassistant.ui;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.util.PrefsUtils;
import cn.velveza.health.gravidaassistant.widget.GestationPicker;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends AppTestBase {

    /**
     * Milliseconds in one day, used to move the setup time a whole number of days into the past.
     */
    static final long ONE_DAY = 24L * 60 * 60 * 1000;

    private String weekLabel(int week) {
        return activity.getString(R.string.current_gestation, week);
    }

    private GestationPicker picker() {
        return view(R.id.gestation_picker);
    }

    @Test
    public void theWeekPanelSetsTheWeek() throws Exception {
        launch();
        // With no week stored, the panel opens and the picker starts at 20.
        assertEquals(20, picker().getValue());
        click(R.id.gestation_picker_increase);
        click(R.id.gestation_picker_increase);
        click(R.id.gestation_picker_decrease);
        // Two increases and one decrease move 20 to 21.
        assertEquals(21, picker().getValue());

        // OK during a scroll of the picker is ignored
        NumberPicker.OnScrollListener scroll = ReflectionHelpers.getField(picker(), "mOnScrollListener");
        scroll.onScrollStateChange(picker(), NumberPicker.OnScrollListener.SCROLL_STATE_FLING);
        click(R.id.gestation_ok);
        assertTrue(shown(R.id.gestation_picker));
        // During the fling, OK keeps the panel and stores nothing, so the stored week is still 0.
        assertEquals(0, PrefsUtils.getGestation(activity));
        scroll.onScrollStateChange(picker(), NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);

        click(R.id.gestation_ok);
        // Once the picker is idle, OK closes the panel, stores 21 with a setup time and clears the
        // first-use flag.
        assertNull(fragment(HomeActivity.GESTATION_FULL));
        assertEquals(21, PrefsUtils.getGestation(activity));
        assertTrue(PrefsUtils.getGestationSetupTime(activity) > 0);
        assertFalse(PrefsUtils.isFirstTimeUsing(activity));
        assertEquals(weekLabel(21), text(R.id.gestation_current));

        // Tapping the label reopens the picker at the stored week.
        click(R.id.gestation_current);
        assertEquals(21, picker().getValue());
    }

    @Test
    public void theWeekAdvancesWithTheCalendarWeeks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrefsUtils.setGestation(app, 10);
        PrefsUtils.setGestationSetupTime(app, System.currentTimeMillis() - 21 * ONE_DAY);
        PrefsUtils.setNotFirstTimeUsing(app);
        launch();
        // 21 days after week 10 is three weeks, so both the label and the stored value become 13.
        assertEquals(weekLabel(13), text(R.id.gestation_current));
        assertEquals(13, PrefsUtils.getGestation(activity));

        // past 40 the stored week stays as it was
        PrefsUtils.setGestation(activity, 39);
        PrefsUtils.setGestationSetupTime(activity, System.currentTimeMillis() - 21 * ONE_DAY);
        launch();
        // From 39, three more weeks would pass 40, so the label stays at 39.
        assertEquals(weekLabel(39), text(R.id.gestation_current));

        // the weekly tick on Monday 0:00 advances a week set a week ago
        PrefsUtils.setGestationSetupTime(activity, System.currentTimeMillis() - 7 * ONE_DAY);
        // Eight days of looper time always include one Monday midnight, whatever weekday the test
        // runs on. With the setup a week back, 39 becomes 40.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(8));
        assertEquals(weekLabel(40), text(R.id.gestation_current));
    }

    /** The clock that HomeActivity reads is Robolectric's here, set to chosen dates. */
    @Test
    @Config(instrumentedPackages = "cn.velveza.health.gravidaassistant.ui.HomeActivity")
    public void theWeekAdvancesAcrossTheYearEnd() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrefsUtils.setNotFirstTimeUsing(app);
        // Wednesday 17 December 2025 to Tuesday 30 December 2025, which is in the next year's week 1
        PrefsUtils.setGestation(app, 20);
        PrefsUtils.setGestationSetupTime(app, noon(2025, Calendar.DECEMBER, 17));
        // Two week starts fall between the setup day and now, across the year end, so week 20
        // becomes 22.
        SystemClock.setCurrentTimeMillis(noon(2025, Calendar.DECEMBER, 30));
        launch();
        assertEquals(weekLabel(22), text(R.id.gestation_current));

        // Thursday 18 December 2025 to Wednesday 7 January 2026
        controller.pause().stop().destroy();
        PrefsUtils.setGestation(app, 20);
        PrefsUtils.setGestationSetupTime(app, noon(2025, Calendar.DECEMBER, 18));
        SystemClock.setCurrentTimeMillis(noon(2026, Calendar.JANUARY, 7));
        launch();
        // Three week starts fall in this 20-day span, so 20 becomes 23, even though fewer than 21
        // days have passed.
        assertEquals(weekLabel(23), text(R.id.gestation_current));
    }

    private static long noon(int year, int month, int day) {
        // The month is a zero-based Calendar constant, and the time is in the default time zone.
        return new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis();
    }

    @Test
    public void aboutShowsTheVersionAndMenuOpensAndCloses() throws Exception {
        launchWithWeek(12);
        click(R.id.menu);
        // The menu button toggles the popup: the first tap shows it and the second hides it.
        assertTrue(activity.mMenuWindow.isShowing());
        click(R.id.menu);
        assertFalse(activity.mMenuWindow.isShowing());

        click(R.id.menu);
        activity.mMenuWindow.getContentView().findViewById(R.id.menu_about).performClick();
        idle();
        // Choosing About dismisses the menu and opens the about panel with its version text.
        assertFalse(activity.mMenuWindow.isShowing());
        assertEquals("版本号：(V1.0)", text(R.id.version_info));
        activity.onBackPressed();
        idle();
        assertNull(fragment(HomeActivity.ABOUT_FULL));
    }

    @Test
    public void theClearIconEmptiesTheSearchBox() throws Exception {
        launchWithWeek(12);
        // The clear icon shows only while the box holds text.
        assertFalse(shown(R.id.search_clear_icon));
        ((TextView) view(R.id.search_box)).setText("苹果");
        assertTrue(shown(R.id.search_clear_icon));
        click(R.id.search_clear_icon);
        assertEquals("", text(R.id.search_box));
        assertFalse(shown(R.id.search_clear_icon));
    }

    @Test
    public void backClosesTheLayersInTurnThenLeaves() throws Exception {
        launch();
        // With no week stored, launch opens the week panel, and the first back closes it.
        assertNotNull(fragment(HomeActivity.GESTATION_FULL));
        activity.onBackPressed();
        idle();
        assertNull(fragment(HomeActivity.GESTATION_FULL));

        search("苹果");
        click(R.id.menu);
        activity.mMenuWindow.getContentView().findViewById(R.id.menu_about).performClick();
        idle();
        assertNotNull(fragment(HomeActivity.ABOUT_FULL));
        activity.onBackPressed();
        idle();
        assertNull(fragment(HomeActivity.ABOUT_FULL));
        // From here, back closes the about panel and then the card, which leaves the home label
        // showing. Only the back after that finishes the activity.
        assertNotNull(card());
        activity.onBackPressed();
        idle();
        assertNull(card());
        assertTrue(shown(R.id.gestation_current));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

}
