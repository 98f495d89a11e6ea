/*
 * Stand-in for the outside library's search box, which cannot be had: an EditText that reports
 * the keyboard's search or enter key and every change of its text, with only the members the app
 * calls.
 */
package org.nathaniel.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The constructor wires both callbacks, and each reads its listener field when an event fires, so
 * a listener set later still gets events. A search fires on the search action or on an enter
 * key-down; text changes are reported after each edit.
 */
public class QueryEditText extends EditText {

    private OnSearchListener mOnSearchListener;
    private OnQueryTextChangedListener mOnQueryTextChangedListener;

    public QueryEditText(Context context) {
        this(context, null);
    }

    public QueryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    return false;
                }
                if (mOnSearchListener != null) {
                    mOnSearchListener.onSearch(QueryEditText.this, getQuery());
                }
                return true;
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mOnQueryTextChangedListener != null) {
                    mOnQueryTextChangedListener.onQueryTextChanged(QueryEditText.this, getQuery());
                }
            }
        });
    }

    public String getQuery() {
        return getText().toString();
    }

    public void setOnSearchListener(OnSearchListener listener) {
        mOnSearchListener = listener;
    }

    public void setOnQueryTextChangedListener(OnQueryTextChangedListener listener) {
        mOnQueryTextChangedListener = listener;
    }

    public interface OnSearchListener {
        void onSearch(QueryEditText view, String queryString);
    }

    public interface OnQueryTextChangedListener {
        void onQueryTextChanged(QueryEditText view, String queryString);
    }

}
