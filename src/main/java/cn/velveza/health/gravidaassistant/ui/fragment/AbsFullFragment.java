/*
 * Empty support-library Fragment base, extended by the gestation setup screen.
 */
package cn.velveza.health.gravidaassistant.ui.fragment;

import android.support.v4.app.Fragment;

public class AbsFullFragment extends Fragment {

}
