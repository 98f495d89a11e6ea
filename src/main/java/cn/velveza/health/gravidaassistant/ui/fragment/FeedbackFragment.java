/*
 * Feedback card where the user proposes a food type and a remark for a word, then submits them on
 * a background task. The word and the current type arrive through the newInstance arguments, and
 * the type preselects a radio button. Submission is refused while the checked type still equals
 * that preset type. A submission with preset UNKNOWN goes as an add and any other as an update,
 * together with the gestation week from preferences. While the request runs, the controls are
 * disabled under a cover view. When it finishes, a toast reports the outcome and, on success, the
 * registered commit listener is notified.
 */
package cn.velveza.health.gravidaassistant.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.io.SearchFeedbackRequest;
import cn.velveza.health.gravidaassistant.io.model.Answer;
import cn.velveza.health.gravidaassistant.io.model.Feedback;
import cn.velveza.health.gravidaassistant.io.model.RequestModel;
import cn.velveza.health.gravidaassistant.util.PrefsUtils;
import cn.velveza.health.gravidaassistant.util.UIUtils;
import cn.velveza.health.gravidaassistant.widget.Toaster;

public class FeedbackFragment extends AbsCardFragment implements View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back by getFoodName and getDefaultFoodType.
     */
    static final String KEY_WORD = "key_word";
    static final String KEY_TYPE = "key_type";

    TextView mNameView;
    RadioGroup mTypeView;
    RadioButton mCanRadio;
    RadioButton mCannotRadio;
    RadioButton mLittleRadio;
    RadioButton mNotfoodRadio;
    EditText mRemarkView;
    Button mCommitView;
    /**
     * Overlay that setEnabled(false) makes visible over the card while a submission is in
     * progress.
     */
    View mCardCover;

    private OnFeedbackCommitListener mOnFeedbackCommitListener;
    /**
     * Holds at most one submission. commitFeedback cancels a running one before starting a new
     * one, and onDestroy cancels it too.
     */
    FeedbackTask mFeedbackTask;

    public FeedbackFragment() {
    }

    /**
     * The type is stored as toString() text and parsed back with Answer.Type.valueOf in
     * getDefaultFoodType, so the two must agree.
     */
    public static FeedbackFragment newInstance(String word, Answer.Type type) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(KEY_WORD, word);
        args.putString(KEY_TYPE, type.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        mNameView = (TextView) view.findViewById(R.id.feedback_name);
        UIUtils.wrapTypeface(getActivity(), mNameView);
        mTypeView = (RadioGroup) view.findViewById(R.id.feedback_type);
        mCanRadio = (RadioButton) view.findViewById(R.id.foodtype_can);
        mCannotRadio = (RadioButton) view.findViewById(R.id.foodtype_cannot);
        mLittleRadio = (RadioButton) view.findViewById(R.id.foodtype_little);
        mNotfoodRadio = (RadioButton) view.findViewById(R.id.foodtype_notfood);
        UIUtils.wrapTypeface(getActivity(), mCanRadio);
        UIUtils.wrapTypeface(getActivity(), mCannotRadio);
        UIUtils.wrapTypeface(getActivity(), mLittleRadio);
        UIUtils.wrapTypeface(getActivity(), mNotfoodRadio);
        mRemarkView = (EditText) view.findViewById(R.id.feedback_remark);
        UIUtils.wrapTypeface(getActivity(), mRemarkView);
        mCommitView = (Button) view.findViewById(R.id.feedback_btn_commit);
        UIUtils.wrapTypeface(getActivity(), mCommitView);
        mCardCover = view.findViewById(R.id.card_cover);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mNameView.setText(getArguments().getString(KEY_WORD));
        // Must run after onCreateView has bound mTypeView, because it checks a radio button in
        // that group.
        setDefaultFoodType();
        mCommitView.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCommitFeedback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_btn_commit:
                // A submission must change the type. With preset UNKNOWN and nothing checked, both
                // sides are UNKNOWN, so the user is asked to pick a type. With preset CAN and CAN
                // still checked, the same-type toast appears.
                if (getDefaultFoodType() == getCurrentFoodType()) {
                    if (Answer.Type.UNKNOWN == getCurrentFoodType()) {
                        Toaster.show(getActivity(), R.string.choose_a_food_type);
                    } else {
                        Toaster.show(getActivity(), R.string.same_food_type);
                    }
                } else {
                    commitFeedback();
                }
                break;
            default:
        }
    }

    /**
     * Types without a radio button, such as UNKNOWN or SENSITIVE, leave the group unchecked, and
     * getCurrentFoodType reads that as UNKNOWN.
     */
    private void setDefaultFoodType() {
        switch (getDefaultFoodType()) {
            case CAN:
                mTypeView.check(R.id.foodtype_can);
                break;
            case CANNOT:
                mTypeView.check(R.id.foodtype_cannot);
                break;
            case LITTLE:
                mTypeView.check(R.id.foodtype_little);
                break;
            case NOTFOOD:
                mTypeView.check(R.id.foodtype_notfood);
                break;
        }
    }

    private Answer.Type getDefaultFoodType() {
        return Answer.Type.valueOf(getArguments().getString(KEY_TYPE));
    }

    /**
     * Inverse of setDefaultFoodType. With no button checked, the id is -1, which falls to the
     * default branch and maps to UNKNOWN.
     */
    private Answer.Type getCurrentFoodType() {
        switch (mTypeView.getCheckedRadioButtonId()) {
            case R.id.foodtype_can:
                return Answer.Type.CAN;
            case R.id.foodtype_cannot:
                return Answer.Type.CANNOT;
            case R.id.foodtype_little:
                return Answer.Type.LITTLE;
            case R.id.foodtype_notfood:
                return Answer.Type.NOTFOOD;
            default:
                return Answer.Type.UNKNOWN;
        }
    }

    /**
     * Depends only on the preset type: preset UNKNOWN submits ACTION_ADD and any other preset
     * submits ACTION_UPDATE, whatever type the user chose.
     */
    private int getCommitAction() {
        return Answer.Type.UNKNOWN == getDefaultFoodType() ? Feedback.ACTION_ADD : Feedback.ACTION_UPDATE;
    }

    private String getFoodName() {
        return getArguments().getString(KEY_WORD);
    }

    private String getFoodRemark() {
        return mRemarkView.getText().toString();
    }

    /**
     * Disabling turns off the group, every radio and the remark field, makes the commit button
     * unclickable, and shows the cover. Enabling reverses each of these steps.
     */
    private void setEnabled(boolean enable) {
        if (enable) {
            mTypeView.setEnabled(true);
            mCanRadio.setEnabled(true);
            mCannotRadio.setEnabled(true);
            mLittleRadio.setEnabled(true);
            mNotfoodRadio.setEnabled(true);
            mRemarkView.setEnabled(true);
            mCommitView.setClickable(true);
            mCardCover.setVisibility(View.GONE);
        } else {
            mTypeView.setEnabled(false);
            mCanRadio.setEnabled(false);
            mCannotRadio.setEnabled(false);
            mLittleRadio.setEnabled(false);
            mNotfoodRadio.setEnabled(false);
            mRemarkView.setEnabled(false);
            mCommitView.setClickable(false);
            mCardCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The form values are copied into a Feedback on the UI thread before the task starts, so the
     * background work reads no views.
     */
    private void commitFeedback() {
        Feedback feedback = new Feedback();
        feedback.action = getCommitAction();
        feedback.remark = getFoodRemark();
        feedback.word = getFoodName();
        feedback.type = getCurrentFoodType();
        feedback.week = PrefsUtils.getGestation(getActivity());
        // A still-running task is cancelled with interruption, so only the newest submission
        // reports back. A pending or finished task is simply replaced.
        if (mFeedbackTask != null && AsyncTask.Status.RUNNING == mFeedbackTask.getStatus()) {
            mFeedbackTask.cancel(true);
            mFeedbackTask = null;
        }
        mFeedbackTask = new FeedbackTask();
        mFeedbackTask.execute(feedback);
    }

    /**
     * Called from onDestroy. Once cancelled, AsyncTask calls onCancelled instead of onPostExecute,
     * so no toast or commit callback follows. Tasks that are not RUNNING are left as they are.
     */
    private void cancelCommitFeedback() {
        if (mFeedbackTask != null && AsyncTask.Status.RUNNING == mFeedbackTask.getStatus()) {
            mFeedbackTask.cancel(true);
            mFeedbackTask = null;
        }
    }

    private void onFeedbackCommit() {
        if (mOnFeedbackCommitListener != null) {
            mOnFeedbackCommitListener.onFeedbackCommit();
        }
    }

    public void setOnFeedbackCommitListener(OnFeedbackCommitListener listener) {
        mOnFeedbackCommitListener = listener;
    }

    /**
     * Implemented by the host to learn that a submission succeeded.
     */
    public interface OnFeedbackCommitListener {

        void onFeedbackCommit();

    }

    /**
     * Runs the submission; the state of the server's answer decides the toast.
     */
    class FeedbackTask extends AsyncTask<Feedback, Void, Feedback> {

        /**
         * Returns null if cancelled before starting. Otherwise it publishes a progress tick so the
         * UI thread disables the form, then blocks on the request and returns its result. A null
         * result is ignored by onPostExecute.
         */
        @Override
        protected Feedback doInBackground(Feedback... params) {
            if (isCancelled()) {
                return null;
            }
            publishProgress();
            return SearchFeedbackRequest.requestFeedback(getActivity(), params[0]);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread, so the views are disabled here rather than in doInBackground.
            setEnabled(false);
        }

        @Override
        protected void onPostExecute(Feedback result) {
            // The form is re-enabled whatever the outcome. A null result produces no toast and no
            // callback.
            setEnabled(true);
            if (result != null) {
                // Any state other than the three error states checked below counts as success and
                // notifies the listener.
                if (result.state == RequestModel.State.INNER_ERROR) {
                    Toaster.show(getActivity(), R.string.inner_error);
                } else if (result.state == RequestModel.State.NO_NETWORK) {
                    Toaster.show(getActivity(), R.string.no_network);
                } else if (result.state == RequestModel.State.SERVICE_ERROR) {
                    Toaster.show(getActivity(), R.string.service_error);
                } else {
                    Toaster.show(getActivity(), R.string.commit_success);
                    onFeedbackCommit();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Re-enables the form after a cancel, because onPostExecute is not called in that
            // case.
            setEnabled(true);
        }
    }
}
