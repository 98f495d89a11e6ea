/*
 * Inflates the toaster layout, applies the shared typeface to its message, sets the string
 * resource and shows it as a short Toast with a custom view.
 */
package cn.velveza.health.gravidaassistant.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.util.UIUtils;

/**
 * A short toast of one string in the app's own layout.
 */
public class Toaster {

    public static void show(final Context context, final int resId) {
        // Inflated without a parent, so the layout root's own layout params are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.toaster, null);
        TextView message = (TextView) view.findViewById(R.id.message);
        UIUtils.wrapTypeface(context, message);
        message.setText(resId);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

}
