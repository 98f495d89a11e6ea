/*
 * A NumberPicker whose scroll callback hands listeners this subclass, and whose value can be
 * stepped by one from code.
 */
package cn.velveza.health.gravidaassistant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The gestation week picker.
 */
public class GestationPicker extends NumberPicker {

    public GestationPicker(Context context) {
        super(context);
    }

    public GestationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        // The caller's listener is wrapped so that it receives this GestationPicker. The wrapper
        // calls it unconditionally, so it must not be null.
        super.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                listener.onScrollStateChange(GestationPicker.this, scrollState);
            }
        });
    }

    /**
     * Steps the value up or down by one, wrapping as the wheel does.
     */
    public void changeValueByOne(boolean increment) {
        // setValue wraps past the ends only when the selector wheel wraps, and otherwise clamps to
        // the min or max.
        setValue(getValue() + (increment ? 1 : -1));
    }

    public interface OnScrollListener {

        void onScrollStateChange(GestationPicker view, int scrollState);

    }

}
