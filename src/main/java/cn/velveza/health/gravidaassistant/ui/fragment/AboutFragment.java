/*
 * Inflates the about layout, sets the app's shared typeface on the version text and fills it with
 * this package's versionName read from the PackageManager. newInstance returns an instance that
 * already has an empty arguments Bundle.
 */
package cn.velveza.health.gravidaassistant.ui.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.util.UIUtils;

import org.nathaniel.android.util.Logcat;

/**
 * Full-screen about panel showing the app's version.
 */
public class AboutFragment extends AbsFullFragment {

    public AboutFragment() {
    }

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionInfo = (TextView) view.findViewById(R.id.version_info);
        UIUtils.wrapTypeface(getActivity(), versionInfo);
        // The version name is the format argument of the version_name string. When the lookup
        // fails it is the empty string, so the label shows the format with no version in it.
        versionInfo.setText(getString(R.string.version_name, getVersionName()));
        return view;
    }

    /**
     * Reads this package's versionName with no flags. It runs from onCreateView, while the
     * fragment is attached to its activity.
     */
    private String getVersionName() {
        try {
            return getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logcat.e("Could NOT find the versionName!", e);
            return "";
        }
    }

}
