package cn.velveza.health.gravidaassistant;

import android.app.Application;

import org.nathaniel.android.util.Logcat;

/**
 * Gravida Assitant Application
 */
public class GAApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Debug log on startup
		if (BuildConfig.DEBUG) {
			// Logs only the class name, to show that application startup reached this point.
			Logcat.d(GAApplication.class.getName());
		}
	}

}
