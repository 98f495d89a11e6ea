/*
 * Full-screen setup screen where the user picks the pregnancy week, from 1 to 40, and confirms it.
 * The host activity must implement OnSetupListener; onAttach checks this and fails otherwise, and
 * the listener receives the chosen week. The picker starts at the stored gestation when
 * preferences report it as valid, and at 20 otherwise. The plus and minus buttons step the value
 * through the picker. Confirmation is ignored while the picker is scrolling, which a scroll
 * listener tracks in mCurrentScrollState.
 */
package cn.velveza.health.gravidaassistant.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.util.PrefsUtils;
import cn.velveza.health.gravidaassistant.widget.GestationPicker;

public class GestationFragment extends AbsFullFragment implements View.OnClickListener {

    ViewGroup mPickerFrame;
    GestationPicker mPicker;
    ImageButton mGestationBtn;
    ImageButton mIncreaseBtn;
    ImageButton mDecreaseBtn;
    /**
     * Last scroll state reported by the picker. It starts at idle so that OK works before any
     * scroll happens.
     */
    int mCurrentScrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;

    OnSetupListener mOnSetupListener;

    public GestationFragment() {
    }

    /**
     * Takes no parameters; the arguments Bundle is set but stays empty.
     */
    public static GestationFragment newInstance() {
        GestationFragment fragment = new GestationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gestation, container, false);
        mPickerFrame = (ViewGroup) view.findViewById(R.id.gestation_picker_frame);
        mPicker = (GestationPicker) view.findViewById(R.id.gestation_picker);
        mGestationBtn = (ImageButton) view.findViewById(R.id.gestation_ok);
        mIncreaseBtn = (ImageButton) view.findViewById(R.id.gestation_picker_increase);
        mDecreaseBtn = (ImageButton) view.findViewById(R.id.gestation_picker_decrease);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Replaces the cast failure with a message naming the host, so a host missing the
            // interface fails at attach time.
            mOnSetupListener = (OnSetupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSetupListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Moving the step buttons to the front of the frame's child order draws them above its
        // other children, including the picker.
        mPickerFrame.bringChildToFront(mIncreaseBtn);
        mPickerFrame.bringChildToFront(mDecreaseBtn);

        mPicker.setMinValue(1);
        mPicker.setMaxValue(40);
        int gestation = PrefsUtils.getGestation(getActivity());
        // Example: a stored week of 12 that preferences report as valid gives 12; an invalid
        // stored value starts the picker at 20.
        mPicker.setValue(PrefsUtils.checkGestationValid(getActivity()) ? gestation: 20);
        mPicker.setOnScrollListener(new GestationPicker.OnScrollListener() {
            @Override public void onScrollStateChange(GestationPicker view, int scrollState) {
                mCurrentScrollState = scrollState;
            }
        });
        mGestationBtn.setOnClickListener(this);
        mIncreaseBtn.setOnClickListener(this);
        mDecreaseBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gestation_ok:
                // While the picker is still scrolling its value can change, so OK is ignored until
                // the scroll state is idle again.
                if (mCurrentScrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    onSetup(mPicker.getValue());
                }
                break;
            case R.id.gestation_picker_increase:
                mPicker.changeValueByOne(true);
                break;
            case R.id.gestation_picker_decrease:
                mPicker.changeValueByOne(false);
                break;
        }
    }

    /**
     * The null check only matters before onAttach has run, because onAttach throws if the host
     * lacks the interface.
     */
    private void onSetup(int weeks) {
        if (mOnSetupListener != null) {
            mOnSetupListener.onSetup(weeks);
        }
    }

    /**
     * Implemented by the host activity to receive the confirmed week, from 1 to 40.
     */
    public interface OnSetupListener {

        void onSetup(int weeks);

    }

}
