/*
 * Empty support-library Fragment base, extended by the answer and feedback cards.
 */
package cn.velveza.health.gravidaassistant.ui.fragment;

import android.support.v4.app.Fragment;

public class AbsCardFragment extends Fragment {

}
