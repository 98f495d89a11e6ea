/*
 * Small UI helpers. They apply one asset font cached in a static field, hide the soft keyboard for
 * a window token, and format ratios and byte counts as short strings.
 */
package cn.velveza.health.gravidaassistant.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Locale;

public class UIUtils {

    /**
     * The app's typeface, a font file in assets.
     */
    static final String TYPEFACE_ASSET = "fonts/DejaVuSans.ttf";

    /**
     * Loaded on the first wrapTypeface call and reused by every later call for the life of the
     * process.
     */
    private static Typeface sTypeface;

    /**
     * Sets the app's typeface on {@code view}; the font is loaded once.
     */
    public static void wrapTypeface(final Context context, final TextView view) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                                                 TYPEFACE_ASSET);
        }
        view.setTypeface(sTypeface);
    }

    public static void hideInputMethod(final Context context, final IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * 0.456f gives "45%".
     */
    public static String formatPercent(final float ratio) {
        // The cast truncates, so 0.999f gives "99%", not "100%".
        return (int) (ratio * 100) + "%";
    }

    /**
     * 512 gives "512B", 1536 gives "1.5KB", 3145728 gives "3.0MB".
     */
    public static String formatByte(final long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            // Locale.US keeps the decimal separator a dot whatever the device locale. 1048575
            // bytes still falls in this branch and gives "1024.0KB".
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        // Anything from 1048576 bytes up is shown in MB, with no larger unit.
        return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

}
