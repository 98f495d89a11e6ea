/*
 * Shows one answer card for a searched word. The card holds the answer text, a role image chosen
 * by the answer type, and, for some types, a button to correct or add the entry. The word, answer
 * and type travel only through the arguments Bundle set in newInstance, so the framework restores
 * them when it re-creates the fragment. onCreateView binds the views, onActivityCreated fills
 * them, and onResume and onPause start and stop the role animation. Tapping the answer swaps it
 * with a hover copy and back, and tapping the button passes the word and type to the listener set
 * through setOnFeedbackClickListener.
 */
package cn.velveza.health.gravidaassistant.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.io.model.Answer;
import cn.velveza.health.gravidaassistant.util.UIUtils;

public class AnswerFragment extends AbsCardFragment implements View.OnClickListener {

    /**
     * Bundle keys under which newInstance stores the values that onActivityCreated and onClick
     * read back.
     */
    static final String KEY_TYPE = "key_type";
    static final String KEY_WORD = "key_word";
    static final String KEY_ANSWER = "key_answer";

    TextView mAnswerView;
    TextView mAnswerViewHover;
    ImageView mRoleView;
    Button mCardButton;
    /**
     * Nullable; while no listener is set, feedback clicks are dropped.
     */
    private OnFeedbackClickListener mOnFeedbackClickListener;

    public AnswerFragment() {
    }

    /**
     * The type is stored as its toString() text and later parsed with Answer.Type.valueOf, so the
     * two must agree. A null type throws NullPointerException here.
     */
    public static AnswerFragment newInstance(String word, String answer, Answer.Type type) {
        AnswerFragment fragment = new AnswerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_WORD, word);
        args.putString(KEY_ANSWER, answer);
        args.putString(KEY_TYPE, type.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_answer, container, false);
        mAnswerView = (TextView) view.findViewById(R.id.card_answer);
        UIUtils.wrapTypeface(getActivity(), mAnswerView);
        mAnswerViewHover = (TextView) view.findViewById(R.id.card_answer_hover);
        UIUtils.wrapTypeface(getActivity(), mAnswerViewHover);
        mRoleView = (ImageView) view.findViewById(R.id.card_role);
        mCardButton = (Button) view.findViewById(R.id.card_button);
        UIUtils.wrapTypeface(getActivity(), mCardButton);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views exist here because onCreateView runs first. The plain view and the hover view
        // carry the same answer text and take turns being visible.
        mAnswerView.setText(getArguments().getString(KEY_ANSWER));
        mAnswerView.setOnClickListener(this);
        mAnswerViewHover.setText(getArguments().getString(KEY_ANSWER));
        mAnswerViewHover.setOnClickListener(this);
        // setRole also decides whether the card button is shown, so it must run after the views
        // are bound.
        setRole(Answer.Type.valueOf(getArguments().getString(KEY_TYPE)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // An AnimationDrawable does not play until start() is called. Starting it here and
        // stopping it in onPause keeps the role animating only while the fragment is resumed.
        startRoleAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRoleAnimation();
    }

    @Override
    public void onClick(View v) {
        // Only the three views this fragment registers itself on reach this switch; any other id
        // is ignored.
        switch (v.getId()) {
            case R.id.card_answer:
                showAnswerHover();
                break;
            case R.id.card_answer_hover:
                hideAnswerHover();
                break;
            case R.id.card_button:
                // The type is re-read from the arguments, so the listener always receives the type
                // the card was created with.
                onFeedbackClick(getArguments().getString(KEY_WORD), Answer.Type.valueOf(getArguments().getString(KEY_TYPE)));
                break;
        }
    }

    /**
     * The button listener is registered again here, but its visibility is left alone, so a button
     * that setRole hid stays hidden.
     */
    private void showAnswerHover() {
        mAnswerView.setVisibility(View.GONE);
        mAnswerViewHover.setVisibility(View.VISIBLE);
        mCardButton.setOnClickListener(this);
    }

    private void hideAnswerHover() {
        mAnswerView.setVisibility(View.VISIBLE);
        mAnswerViewHover.setVisibility(View.GONE);
    }

    /**
     * The correct and add buttons differ only in label; both fire the same feedback callback with
     * the card's word and type.
     */
    private void showCorrectButton() {
        mCardButton.setText(R.string.card_btn_correct);
        mCardButton.setVisibility(View.VISIBLE);
        mCardButton.setOnClickListener(this);
    }

    private void showAddButton() {
        mCardButton.setText(R.string.card_btn_add);
        mCardButton.setVisibility(View.VISIBLE);
        mCardButton.setOnClickListener(this);
    }

    private void hideCardButton() {
        mCardButton.setVisibility(View.GONE);
    }

    /**
     * Maps each type to a role drawable and a button mode. CAN, CANNOT, LITTLE and NOTFOOD offer a
     * correction, UNKNOWN offers adding the word, and SENSITIVE, APPROVALING and LIMITED hide the
     * button. For example, CANNOT shows role_no_animator with the correct label.
     */
    private void setRole(Answer.Type type) {
        switch (type) {
            case CAN:
                mRoleView.setImageResource(R.drawable.role_yes_animator);
                showCorrectButton();
                break;
            case CANNOT:
                mRoleView.setImageResource(R.drawable.role_no_animator);
                showCorrectButton();
                break;
            case LITTLE:
                mRoleView.setImageResource(R.drawable.role_yes_animator);
                showCorrectButton();
                break;
            case SENSITIVE:
                mRoleView.setImageResource(R.drawable.role_embarrassing_animator);
                hideCardButton();
                break;
            case UNKNOWN:
                mRoleView.setImageResource(R.drawable.role_thinking_animator);
                showAddButton();
                break;
            case NOTFOOD:
                mRoleView.setImageResource(R.drawable.role_embarrassing_animator);
                showCorrectButton();
                break;
            case APPROVALING:
                mRoleView.setImageResource(R.drawable.role_thinking_animator);
                hideCardButton();
                break;
            case LIMITED:
                mRoleView.setImageResource(R.drawable.role_embarrassing_animator);
                hideCardButton();
                break;
            // Any other type keeps whatever image the layout set and only hides the button.
            default:
                hideCardButton();
        }
    }

    private void startRoleAnimation() {
        // Guards against a call made before onCreateView has bound the view. Drawables that are
        // not AnimationDrawable are left untouched.
        if (mRoleView != null) {
            Drawable d = mRoleView.getDrawable();
            if (d instanceof AnimationDrawable) {
                ((AnimationDrawable) d).start();
            }
        }
    }

    private void stopRoleAnimation() {
        if (mRoleView != null) {
            Drawable d = mRoleView.getDrawable();
            if (d instanceof AnimationDrawable) {
                ((AnimationDrawable) d).stop();
            }
        }
    }

    /**
     * Forwards the word and type to the listener if one is set; otherwise the click does nothing.
     */
    private void onFeedbackClick(String word, Answer.Type type) {
        if (mOnFeedbackClickListener != null) {
            mOnFeedbackClickListener.onFeedbackClick(word, type);
        }
    }

    public void setOnFeedbackClickListener(OnFeedbackClickListener listener) {
        mOnFeedbackClickListener = listener;
    }

    /**
     * Implemented by the host to react when the user asks to correct or add the word shown on the
     * card.
     */
    public interface OnFeedbackClickListener {

        void onFeedbackClick(String word, Answer.Type type);

    }

}
