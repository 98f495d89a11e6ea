/*
 * Runs the home screen, which offers a search box, a gestation-week label, a popup menu and cards
 * for answers, feedback and upgrades. A query is filtered and handed to SearchTask, whose result
 * becomes an AnswerFragment card in searchcontent_frame; a feedback card and the upgrade card use
 * the same CURRENT_CARD tag, so each new card takes the place of the last. The gestation week
 * lives in PrefsUtils and moves forward through adjustGestationToPrefs, both at startup and on a
 * weekly Handler tick. Full-screen gestation and about fragments go in full_frame, and
 * onBackPressed closes them, then a running search, then the card, in that order.
 */
package cn.velveza.health.gravidaassistant.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.io.SearchRequest;
import cn.velveza.health.gravidaassistant.io.UpgradeRequest;
import cn.velveza.health.gravidaassistant.io.model.Answer;
import cn.velveza.health.gravidaassistant.io.model.RequestModel;
import cn.velveza.health.gravidaassistant.io.model.Version;
import cn.velveza.health.gravidaassistant.ui.fragment.AboutFragment;
import cn.velveza.health.gravidaassistant.ui.fragment.AnswerFragment;
import cn.velveza.health.gravidaassistant.ui.fragment.FeedbackFragment;
import cn.velveza.health.gravidaassistant.ui.fragment.GestationFragment;
import cn.velveza.health.gravidaassistant.ui.fragment.UpgradeFragment;
import cn.velveza.health.gravidaassistant.util.PrefsUtils;
import cn.velveza.health.gravidaassistant.util.StringFilter;
import cn.velveza.health.gravidaassistant.util.UIUtils;
import cn.velveza.health.gravidaassistant.widget.Toaster;

import java.io.File;
import java.util.Calendar;

import org.nathaniel.android.util.Logcat;
import org.nathaniel.android.widget.QueryEditText;

/**
 * Takes on listener roles for its own fragments: it installs the downloaded package, stores the
 * week chosen in setup, opens feedback from an answer and closes the feedback card once it is
 * committed.
 */
public class HomeActivity extends FragmentActivity implements
		View.OnClickListener, UpgradeFragment.OnDownloadCompleteListener,
		GestationFragment.OnSetupListener,
		AnswerFragment.OnFeedbackClickListener,
		FeedbackFragment.OnFeedbackCommitListener {

	static final String TAG = HomeActivity.class.getName();

	/**
	 * Fragment tags. A view counts as showing only when findFragmentByTag finds a fragment under
	 * its tag, so each show, hide and is-showing method depends on these names staying the same.
	 */
	static final String GESTATION_FULL = "gestation_full";
	static final String CURRENT_CARD = "current_card";
	static final String ABOUT_FULL = "about_full";
	
	PopupWindow mMenuWindow;
	ImageButton mMenuButton;
	View mSearchProgress;
	View mSearchIcon;
	QueryEditText mSearchBox;
	View mClearSearch;
	View mSearchProgressInContent;
	TextView mCurrentGestation;
	/**
	 * A search counts as in progress only while this is non-null and RUNNING, and isSearching,
	 * startSearch and cancelSearch all test it that way.
	 */
	SearchTask mSearchTask;
	CheckUpgradeTask mCheckUpgradeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Must run before the menu button gets its listener, because onClick uses mMenuWindow
		// without a null check.
		initMenu();
		mMenuButton = (ImageButton) findViewById(R.id.menu);
		mMenuButton.setOnClickListener(this);
		mSearchIcon = findViewById(R.id.search_icon);
		mSearchIcon.setOnClickListener(this);
		mSearchProgress = findViewById(R.id.search_progress);
		mClearSearch = findViewById(R.id.search_clear_icon);
		mClearSearch.setOnClickListener(this);
		mSearchProgressInContent = findViewById(R.id.search_progress_in_content);
		mCurrentGestation = (TextView) findViewById(R.id.gestation_current);
		UIUtils.wrapTypeface(this, mCurrentGestation);
		mCurrentGestation.setOnClickListener(this);
		mSearchBox = (QueryEditText) findViewById(R.id.search_box);
		UIUtils.wrapTypeface(this, mSearchBox);
		mSearchBox
				.setOnSearchListener(new QueryEditText.OnSearchListener() {

					@Override
					public void onSearch(QueryEditText view,
							String queryString) {
						startSearch(queryString);
						// hide inputmethod and cursor set at the end
						UIUtils.hideInputMethod(HomeActivity.this, getCurrentFocus()
								.getWindowToken());
						// startSearch rewrites the box with the filtered text, so the cursor is
						// put back at its end.
						view.setSelection(view.getText().length());
					}
				});
		mSearchBox.setOnQueryTextChangedListener(new QueryEditText.OnQueryTextChangedListener() {

			@Override
			public void onQueryTextChanged(QueryEditText view,
					String queryString) {
				// The clear icon is visible only while the box holds at least one character.
				if (queryString != null && queryString.length() > 0) {
					mClearSearch.setVisibility(View.VISIBLE);
				} else {
					mClearSearch.setVisibility(View.GONE);
				}
			}
		});

		// query current gestation
		adjustGestationToPrefs();
		// Runs after the adjustment so the label shows the week that was just advanced, not the
		// stored one.
		updateCurrentGestationTextFromPrefs();
		// On first use the setup screen opens with immediate set to true, so it appears without
		// the slide-in animation.
		if (PrefsUtils.isFirstTimeUsing(this)) {
			// show set gestation fragment
			showGestationFragment(true);
		}
		// trigger check upgrade
		checkUpgrade(false);

		// adjust the gestation every Monday 0 a.m.
		mHandler.removeMessages(MSG_ADJUST_GESTATION);
		// Clears any pending tick first so only one weekly chain runs; the first tick fires at the
		// next Monday 0:00 and then posts itself again every week.
		mHandler.sendEmptyMessageDelayed(MSG_ADJUST_GESTATION,
				getNextTimeAdjustGestationDelay());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the weekly tick and the running tasks so none of them runs against a destroyed
		// activity.
		mHandler.removeMessages(MSG_ADJUST_GESTATION);
		// Cancels only tasks that are still RUNNING; finished ones are left alone.
		cancelCheckUpgrade();
		cancelSearch();
	}

	@Override
	public void onBackPressed() {
		// Each back press undoes one layer, innermost first; the activity closes only when no
		// overlay, search or card is left.
		if (isGestationFragmentShowing()) {
			hideGestationFragment(false);
		} else if (isAboutFragmentShowing()) {
			hideAboutFragment();
		} else if (isSearching()) {
			cancelSearch();
		} else if (isCurrentCardShowing()) {
			removeCurrentCard();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu:
			if (mMenuWindow.isShowing()) {
				mMenuWindow.dismiss();
			} else {
				// show menu
				mMenuWindow.showAsDropDown(v);
			}
			break;
		case R.id.gestation_current:
			// The label stops being clickable while the setup fragment is showing
			// (onShowGestation), so in practice this opens the setup screen.
			if (isGestationFragmentShowing()) {
				hideGestationFragment(false);
			} else {
				showGestationFragment(false);
			}
			break;
		case R.id.menu_about:
			if (isAboutFragmentShowing()) {
				hideAboutFragment();
			} else {
				showAboutFragment();
			}
			// Either menu entry also dismisses the popup, whichever branch runs.
			mMenuWindow.dismiss();
			break;
		case R.id.menu_checkupgrade:
			checkUpgrade(true);
			mMenuWindow.dismiss();
			break;
		case R.id.search_icon:
			startSearch(mSearchBox.getQuery());
			// hide inputmethod and cursor set at the end
			UIUtils.hideInputMethod(this, getCurrentFocus().getWindowToken());
			mSearchBox.setSelection(mSearchBox.getText().length());
			break;
		case R.id.search_clear_icon:
			// Leaving the box empty means the next search icon press does nothing, because
			// startSearch ignores empty queries.
			mSearchBox.setText(null);
			break;
		}
	}

	@Override
	public void onSetup(int weeks) {
		// Stores the chosen week together with the current time, which becomes the base from which
		// adjustGestationToPrefs counts elapsed weeks; clearing the first-use flag stops the setup
		// screen from opening on every launch.
		hideGestationFragment(false);
		// set the new gestation into prefs
		PrefsUtils.setGestation(this, weeks);
		PrefsUtils.setGestationSetupTime(this, System.currentTimeMillis());
		PrefsUtils.setNotFirstTimeUsing(this);
		// update the current gestation
		updateCurrentGestationTextFromPrefs();
	}

	@Override
	public void onDownloadComplete(File file) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system offer an installer for the downloaded
		// file.
		installIntent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(installIntent);
	}
	
	@Override
	public void onFeedbackClick(String word, Answer.Type type) {
		showSearchFeedbackFragment(word, type);
	}
	
	@Override
	public void onFeedbackCommit () {
		removeFeedbackCard();
	}

	private void initMenu() {
		View view = getLayoutInflater().inflate(R.layout.menu_home, null);
		TextView tv = (TextView) view.findViewById(R.id.menu_about);
		UIUtils.wrapTypeface(this, tv);
		tv.setOnClickListener(this);
		tv = (TextView) view.findViewById(R.id.menu_checkupgrade);
		UIUtils.wrapTypeface(this, tv);
		tv.setOnClickListener(this);
		mMenuWindow = new PopupWindow(this);
		mMenuWindow.setContentView(view);
		mMenuWindow.setAnimationStyle(R.style.Animation_Menu);
		mMenuWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_menu));
		mMenuWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mMenuWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mMenuWindow.setTouchable(true);
		// With outside touches enabled, a tap outside the popup reaches the interceptor as
		// ACTION_OUTSIDE and closes the menu; every other event goes on to the popup.
		mMenuWindow.setOutsideTouchable(true);
		mMenuWindow.setFocusable(true);
		mMenuWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;

				// dismiss the menu on a touch outside of it
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mMenuWindow.dismiss();
					handled = true;
				}

				return handled;
			}

		});
	}

	/**
	 * Handles only MSG_ADJUST_GESTATION: it advances and shows the week, then schedules itself
	 * again seven days later, so the chain keeps going until onDestroy removes the message.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADJUST_GESTATION:
				// adjust current gestation
				adjustGestationToPrefs();
				updateCurrentGestationTextFromPrefs();
				sendEmptyMessageDelayed(MSG_ADJUST_GESTATION, ONE_WEEK_IN_MILLIS);
				break;
			}
		}
	};
	/**
	 * Static, so every instance shares them; each method sets the time and first weekday before
	 * reading and clears them when done.
	 */
	private static final Calendar lastCalendar = Calendar.getInstance();
	private static final Calendar currentCalendar = Calendar.getInstance();
	private static final Calendar adjustCalendar = Calendar.getInstance();
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still fits in int arithmetic before it is
	 * widened to long.
	 */
	private static final long ONE_WEEK_IN_MILLIS = 7 * 24 * 60 * 60 * 1000;
	static final int MSG_ADJUST_GESTATION = 1;
	private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Returns the milliseconds until the coming Monday 0:00. DAY_OF_WEEK runs from SUNDAY=1 to
	 * SATURDAY=7 whatever the first weekday is, so 8 - day counts the whole days after today up to
	 * Sunday. Example: Wednesday (4) at 18:30:00.000 gives 4 days = 345,600,000, plus the rest of
	 * today 86,400,000 - 66,600,000 = 19,800,000, for a total of 365,400,000. On a Monday the
	 * result is just under seven days, not zero.
	 */
	private long getNextTimeAdjustGestationDelay() {
		adjustCalendar.setTimeInMillis(System.currentTimeMillis());
		adjustCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		
		// whole days left until Sunday ends
		int delayDays = 0;
		int currentDay = adjustCalendar.get(Calendar.DAY_OF_WEEK);
		if (currentDay != Calendar.SUNDAY) {
			delayDays = 8 - currentDay;
		}
		long delay = delayDays * ONE_DAY_IN_MILLIS;
		// rest of the day
		int hour = adjustCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = adjustCalendar.get(Calendar.MINUTE);
		int second = adjustCalendar.get(Calendar.SECOND);
		int millisecond = adjustCalendar.get(Calendar.MILLISECOND);
		long todayDelayInMillis = ONE_DAY_IN_MILLIS
				- (millisecond + second * 1000 + minute * 60 * 1000 + hour
						* 3600 * 1000);
		delay += todayDelayInMillis;
		
		return delay;
	}

	private void adjustGestationToPrefs() {
		// get the original time and gestation
		long lastTime = PrefsUtils.getGestationSetupTime(this);
		long currentTime = System.currentTimeMillis();
		// Skips the adjustment when no setup time is stored (0) or when the clock reads earlier
		// than the stored time.
		if (lastTime > 0 && currentTime > lastTime) {
			int weeks = 0;
			lastCalendar.setTimeInMillis(lastTime);
			lastCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			currentCalendar.setTimeInMillis(currentTime);
			currentCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			// calculate gap weeks by WEEK_OF_YEAR, counted within the week year
			int lastYear = lastCalendar.getWeekYear();
			int currentYear = currentCalendar.getWeekYear();
			// With Monday as the first weekday, the gap is counted in week-of-year steps, not in
			// elapsed days. Setting up on a Sunday and checking the next Monday therefore counts
			// as one week.
			if (currentYear == lastYear) {
				int currentWeek = currentCalendar.get(Calendar.WEEK_OF_YEAR);
				int lastWeek = lastCalendar.get(Calendar.WEEK_OF_YEAR);
				weeks = currentWeek - lastWeek;
			} else if (currentYear == lastYear + 1) {
				// cross year
				int currentWeek = currentCalendar.get(Calendar.WEEK_OF_YEAR);
				int lastWeek = lastCalendar.get(Calendar.WEEK_OF_YEAR);
				int lastTotal = lastCalendar.getWeeksInWeekYear();
				lastWeek = lastTotal - lastWeek;
				weeks = currentWeek + lastWeek;
			}
			int originGestation = PrefsUtils.getGestation(this);
			int nowGestation = originGestation + weeks;
			// The new week is saved only if it stays within 1 to 40. Saving also moves the base
			// time to now, so the same weeks are never added twice; out of range, both values stay
			// as they are.
			if (nowGestation >= 1 && nowGestation <= 40) {
				PrefsUtils.setGestation(this, nowGestation);
				PrefsUtils.setGestationSetupTime(this, System.currentTimeMillis());
			}
			
			lastCalendar.clear();
			currentCalendar.clear();
		}

	}

	private void updateCurrentGestationTextFromPrefs() {
		// When the stored gestation is not valid, the label shows the "unknown" text in place of a
		// number.
		if (!PrefsUtils.checkGestationValid(this)) {
			// not set
			mCurrentGestation.setText(R.string.current_gestation_unknown);
		} else {
			String formatInfo = getString(R.string.current_gestation);
			// The current_gestation resource is a format string that takes the stored week as its
			// single argument.
			mCurrentGestation.setText(String.format(formatInfo,
					PrefsUtils.getGestation(this)));
		}
	}

	private void showAboutFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(ABOUT_FULL);
		// Adds the fragment only when none has that tag, so repeated clicks do not stack copies;
		// commitAllowingStateLoss lets this run even after the activity state was saved.
		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.full_up_from_bottom, 0);	
			fragment = AboutFragment.newInstance();
			ft.add(R.id.full_frame, fragment, ABOUT_FULL);
			ft.commitAllowingStateLoss();
		}
	}

	private void hideAboutFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(ABOUT_FULL);
		if (fragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(0, R.anim.full_down_from_bottom);
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}
	}
		
	private boolean isAboutFragmentShowing() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(ABOUT_FULL);
		return (fragment != null);
	}

	private void showGestationFragment(boolean immediate) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(GESTATION_FULL);
		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			// When immediate is true, the enter animation is 0, meaning none.
			ft.setCustomAnimations(immediate ? 0 : R.anim.full_up_from_bottom,
					0);
			fragment = GestationFragment.newInstance();
			ft.add(R.id.full_frame, fragment, GESTATION_FULL);
			ft.commitAllowingStateLoss();
		}
		// Runs even when the fragment already existed, so the label is disabled whenever this
		// method is called.
		onShowGestation();
	}

	private void hideGestationFragment(boolean immediate) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(GESTATION_FULL);
		if (fragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(0, immediate ? 0
					: R.anim.full_down_from_bottom);
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}
		// Runs even when no fragment was found, so the label ends up clickable either way.
		onHideGestation();
	}

	private void onShowGestation() {
		mCurrentGestation.setClickable(false);
	}

	private void onHideGestation() {
		mCurrentGestation.setClickable(true);
	}
	
	private boolean isGestationFragmentShowing() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(GESTATION_FULL);
		return (fragment != null);
	}

	/**
	 * Puts a feedback card for the answered word in searchcontent_frame, in place of the current
	 * card when there is one, and registers this activity to be told when the feedback is
	 * committed.
	 */
	private void showSearchFeedbackFragment(String word, Answer.Type type) {
		FeedbackFragment feedback = FeedbackFragment.newInstance(word, type);
		feedback.setOnFeedbackCommitListener(this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.enter_left, R.anim.exit_left,
				R.anim.enter_left, R.anim.exit_left);
		Fragment current = fm.findFragmentByTag(CURRENT_CARD);
		if (current == null) {
			ft.add(R.id.searchcontent_frame, feedback, CURRENT_CARD);
		} else {
			ft.replace(R.id.searchcontent_frame, feedback, CURRENT_CARD);
		}
		ft.commitAllowingStateLoss();
		onShowCard();
	}

	private void showAnswerFragment(String word, String answer,
			Answer.Type type) {
		AnswerFragment answerFragment = AnswerFragment.newInstance(word,
				answer, type);
		answerFragment.setOnFeedbackClickListener(this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Answer cards slide in from the left; the upgrade card uses the right-hand animations,
		// and removeCurrentCard mirrors that choice when the card is taken away.
		ft.setCustomAnimations(R.anim.enter_left, R.anim.exit_cube,
				R.anim.enter_cube, R.anim.exit_left);
		Fragment current = fm.findFragmentByTag(CURRENT_CARD);
		if (current == null) {
			ft.add(R.id.searchcontent_frame, answerFragment, CURRENT_CARD);
		} else {
			ft.replace(R.id.searchcontent_frame, answerFragment, CURRENT_CARD);
		}
		ft.commitAllowingStateLoss();
		onShowCard();
	}

	private void showUpgradeFragment(String message, String url, String md5sum) {
		Fragment fragment = UpgradeFragment.newInstance(message, url, md5sum);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.enter_right, R.anim.exit_cube,
				R.anim.enter_cube, R.anim.exit_right);
		Fragment current = fm.findFragmentByTag(CURRENT_CARD);
		if (current == null) {
			ft.add(R.id.searchcontent_frame, fragment, CURRENT_CARD);
		} else {
			ft.replace(R.id.searchcontent_frame, fragment, CURRENT_CARD);
		}
		ft.commitAllowingStateLoss();
		onShowCard();
	}

	private boolean isCurrentCardShowing() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(CURRENT_CARD);
		return (fragment != null);
	}

	/**
	 * Expects a CURRENT_CARD fragment to exist; onBackPressed calls it only after
	 * isCurrentCardShowing returns true.
	 */
	private void removeCurrentCard() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(CURRENT_CARD);
		FragmentTransaction ft = fm.beginTransaction();
		// The animation side follows the card type: answer and feedback cards leave to the left,
		// anything else (the upgrade card) to the right.
		if (fragment instanceof AnswerFragment
				|| fragment instanceof FeedbackFragment) {
			// back
			ft.setCustomAnimations(R.anim.enter_left, R.anim.exit_left);
		} else {
			ft.setCustomAnimations(R.anim.enter_right, R.anim.exit_right);
		}
		ft.remove(fragment);
		ft.commitAllowingStateLoss();
		onHideCard();
	}
	
	/**
	 * Removes the card only when it is a FeedbackFragment, so a commit that arrives after another
	 * card took its place leaves that card untouched.
	 */
	private void removeFeedbackCard() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(CURRENT_CARD);
		if (fragment instanceof FeedbackFragment) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.enter_left, R.anim.exit_left);
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
			onHideCard();
		}
	}

	private void onShowCard() {
		// INVISIBLE keeps the label's layout space while a card covers the area; onHideCard shows
		// it again.
		mCurrentGestation.setVisibility(View.INVISIBLE);
	}

	private void onHideCard() {
		mCurrentGestation.setVisibility(View.VISIBLE);
	}

	private void checkUpgrade(boolean manual) {
		// A check still RUNNING is cancelled before a new one starts, so only the latest result
		// reaches the UI; the new task takes the manual flag that decides whether toasts appear.
		if (mCheckUpgradeTask != null
				&& AsyncTask.Status.RUNNING == mCheckUpgradeTask.getStatus()) {
			mCheckUpgradeTask.cancel(true);
			mCheckUpgradeTask = null;
		}
		mCheckUpgradeTask = new CheckUpgradeTask(manual);
		mCheckUpgradeTask.execute();
	}
	
	private void cancelCheckUpgrade() {
		if (mCheckUpgradeTask != null
				&& AsyncTask.Status.RUNNING == mCheckUpgradeTask.getStatus()) {
			mCheckUpgradeTask.cancel(true);
			mCheckUpgradeTask = null;
		}
	}

	private void startSearch(String queryString) {
		// filter the symbol
		queryString = StringFilter.filterSymbol(queryString);
		mSearchBox.setText(queryString);
		if (queryString != null && queryString.length() != 0) {
			if (mSearchTask != null
					&& AsyncTask.Status.RUNNING == mSearchTask.getStatus()) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}
			mSearchTask = new SearchTask();
			mSearchTask.execute(queryString);
		}
	}

	private void cancelSearch() {
		if (mSearchTask != null
				&& AsyncTask.Status.RUNNING == mSearchTask.getStatus()) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
	}

	private boolean isSearching() {
		return mSearchTask != null
				&& AsyncTask.Status.RUNNING == mSearchTask.getStatus();
	}

	class SearchTask extends AsyncTask<String, Void, Answer> {

		@Override
		protected Answer doInBackground(String... params) {
			// Bails out early when the task was cancelled before its background work began.
			if (isCancelled()) {
				return null;
			}
			// show progress
			publishProgress();
			return SearchRequest.requestSearch(HomeActivity.this, params[0]);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// show loading
			mSearchIcon.setVisibility(View.GONE);
			mSearchProgress.setVisibility(View.VISIBLE);
			mSearchProgressInContent.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Answer result) {
			// hide loading
			mSearchIcon.setVisibility(View.VISIBLE);
			mSearchProgress.setVisibility(View.GONE);
			mSearchProgressInContent.setVisibility(View.GONE);

			// A null Answer, as returned on early cancellation, changes nothing but the loading
			// views; each error state shows a toast, and any other state opens an answer card.
			if (result != null) {
				if (result.state == RequestModel.State.INNER_ERROR) {
					// Toast
					Toaster.show(HomeActivity.this, R.string.inner_error);
				} else if (result.state == RequestModel.State.NO_NETWORK) {
					Toaster.show(HomeActivity.this, R.string.no_network);
				} else if (result.state == RequestModel.State.SERVICE_ERROR) {
					Toaster.show(HomeActivity.this, R.string.service_error);
				} else {
					showAnswerFragment(result.word, result.message, result.type);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// hide progress
			mSearchIcon.setVisibility(View.VISIBLE);
			mSearchProgress.setVisibility(View.GONE);
			mSearchProgressInContent.setVisibility(View.GONE);
		}

	}
	
	class CheckUpgradeTask extends AsyncTask<Void, Void, Version> {
		
		/**
		 * True for a check started from the menu; only then do errors and "already newest" produce
		 * a toast.
		 */
		boolean manual = false;
		
		public CheckUpgradeTask (boolean manual) {
			this.manual = manual;
		}
		
		@Override
		protected Version doInBackground(Void... params) {
			if (!isCancelled()) {
				return UpgradeRequest.requestUpgrade(HomeActivity.this, getPackageName());
			}
			return null;
		}
		
        @Override
        protected void onPostExecute(Version result) {
        	if (result != null) {
        		if (result.state == RequestModel.State.INNER_ERROR) {
					// Toast
        			if (manual) {
        				Toaster.show(HomeActivity.this, R.string.inner_error);
        			}
				} else if (result.state == RequestModel.State.NO_NETWORK) {
					if (manual) {
						Toaster.show(HomeActivity.this, R.string.no_network);
					}
				} else if (result.state == RequestModel.State.SERVICE_ERROR) {
					if (manual) {
						Toaster.show(HomeActivity.this, R.string.service_error);
					}
				} else if (result.versionCode <= getCurrentVersionCode()) {
					// the newest version
					if (manual) {
						Toaster.show(HomeActivity.this, R.string.already_newest_version);
					}
				} else {
					String message = result.message;
					String url = result.url;
					String md5sum = result.md5sum;
					// The upgrade card appears only when both the download URL and md5sum are
					// non-empty; the message may be null.
					if (url != null && !"".equals(url)
							&& md5sum != null && !"".equals(md5sum)) {
						showUpgradeFragment(message, url, md5sum);
					}
				}
        	}
        }
	}
	
	private int getCurrentVersionCode () {
		// The Integer.MAX_VALUE default is what a failed lookup returns, and the caller then
		// treats the app as already up to date.
		int versionCode = Integer.MAX_VALUE;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logcat.e("Could NOT find the versionCode!", e);
		}
		return versionCode;
	}

}
