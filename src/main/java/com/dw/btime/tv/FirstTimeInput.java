/*
 * Lets the user type or pick a label of at most 16 characters and returns it to the caller as the
 * "last_input_ft_name" extra with RESULT_OK. The same extra in the launching intent prefills the
 * field. A list shows the engine's saved history. When that list is not empty, one extra row
 * holding the clear-history string is appended, and both the click handler and the adapter treat
 * the last position as that row. Confirming stores a new, non-duplicate value in the engine
 * history before finishing.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;

import java.util.List;

public class FirstTimeInput extends BaseActivity {
    private EditText inputField;

    private ListView historyList;
    /**
     * History from the engine, plus the clear row at its end when not empty. It backs the adapter
     * directly and is cleared and set to null in onDestroy.
     */
    private List<String> ftHistory;
    private HistoryAdapter historyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String ftImageIds = intent.getStringExtra("last_input_ft_name");

        setContentView(R.layout.first_time_input);

        //set title
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_title_bar_title_first_time);
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            @Override
            public void onCancel(View v) {
                hideKeyboard(inputField);
                finish();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
        titleBar.setOnConfirmListener(new TitleBar.OnConfirmListener() {
            @Override
            public void onConfirm(View v) {
                // Not trimmed, so an entry made only of spaces passes the empty check.
                String first = inputField.getText().toString();
                if (TextUtils.isEmpty(first)) {
                    CommonUI.showTipInfo(FirstTimeInput.this, R.string.str_add_new_first_time_null);
                } else {
                    String prefix = getResources().getString(R.string.str_add_new_first_time);
                    // A leading copy of the resource prefix is stripped, so only the part after it
                    // is returned and stored. For example, with prefix "P", "Pwalk" becomes
                    // "walk".
                    if (first.startsWith(prefix)) {
                        first = first.substring(prefix.length(), first.length());
                    }
                    // Duplicates are checked against the in-memory list, which also holds the
                    // clear row's text.
                    addHistory(first);

                    hideKeyboard(inputField);
                    Intent intent = new Intent();
                    intent.putExtra("last_input_ft_name", first);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        //input area
        inputField = (EditText) findViewById(R.id.ft_input);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the text at 16 characters. For example, a pasted 20-character string is cut
                // to its first 16, the cursor moves to the end and a tip is shown. setText fires
                // this watcher again, but the length is then 16, so it stops there.
                if (s.length() > 16) {
                    String subString = s.subSequence(0, 16).toString();
                    inputField.setText(subString);
                    inputField.setSelection(subString.length());

                    CommonUI.showTipInfo(FirstTimeInput.this, R.string.str_add_new_first_time_length);
                }
            }
        });
        // The prefill goes through setText and therefore through the watcher above, so a longer
        // prefill is also cut to 16.
        if (!TextUtils.isEmpty(ftImageIds)) {
            try {
                inputField.setText(ftImageIds);
                inputField.setSelection(ftImageIds.length());
            } catch (Exception e) {
                // Nothing
            }
        }

        // add history area
        historyList = (ListView) findViewById(R.id.list);
        ftHistory = BTEngine.singleton().getFirstTimeMgr().getFtHistoryList();
        if (ftHistory != null && !ftHistory.isEmpty()) {
            // The clear row is added only to a non-empty list, so an empty history shows no rows
            // at all.
            ftHistory.add(getResources().getString(R.string.str_ft_clear_history));
        }
        historyAdapter = new HistoryAdapter(this);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Turns the list position into an adapter index by subtracting header rows, since
                // the adapter indexes ftHistory from 0.
                int delPos = position - historyList.getHeaderViewsCount();
                handleHistoryClick((ListView) parent, view, delPos, id);
            }
        });
    }

    private void handleHistoryClick(ListView l, View v, int position, long id) {
        if (historyAdapter != null) {
            // The last index is the clear row appended in onCreate. Any other index copies that
            // entry into the input field and puts the cursor at its end.
            if (position == historyAdapter.getCount() - 1) {//最后一个为"clear all history"
                clearHistory();
            } else {
                String first = (String) historyAdapter.getItem(position);
                if (!TextUtils.isEmpty(first)) {
                    inputField.setText(first);
                    inputField.setSelection(first.length());
                }
            }
        }
    }

    //clean history
    private void clearHistory() {
        if (ftHistory != null) {
            ftHistory.clear();
        }
        // Clears both the in-memory list and the engine's stored history, then refreshes the list,
        // which is left with no rows.
        BTEngine.singleton().getFirstTimeMgr().clearFtHistory();
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    //add history
    private void addHistory(String first) {
        // Empty values are skipped, and a value already in ftHistory is not added again.
        if (!TextUtils.isEmpty(first)) {
            if (!containsString(ftHistory, first)) {
                BTEngine.singleton().getFirstTimeMgr().addFtHistory(first);
            }
        }
    }

    /**
     * Exact, case-sensitive match found by a linear scan. Returns false for a null list or an
     * empty value.
     */
    private boolean containsString(List<String> list, String first) {
        if (list != null && !TextUtils.isEmpty(first)) {
            for (int i = 0; i < list.size(); i++) {
                String temp = list.get(i);
                if (first.equals(temp)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter before dropping references, so the list no longer reads ftHistory
        // once it is cleared.
        if (historyList != null) {
            historyList.setAdapter(null);
            historyList = null;
        }
        historyAdapter = null;

        if (ftHistory != null) {
            ftHistory.clear();
            ftHistory = null;
        }
    }

    //adapter for history
    class HistoryAdapter extends BaseAdapter {
        private Context context;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count includes the clear row when it is present.
            return ftHistory == null ? 0 : ftHistory.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions and a null list give null, and getView then leaves the title
            // text unset.
            return (ftHistory != null && position >= 0 && position < ftHistory.size()
                    ? ftHistory.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; click handling works by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            HistoryItemHolder holder = null;
            // Recycles rows through HistoryItemHolder. The title's gravity from the inflated
            // layout is remembered, or -1 when it has no layout params, so a row can be restored
            // after it has served as the clear row.
            if (view == null) {
                holder = new HistoryItemHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(R.layout.first_time_history_item, null);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                LinearLayout.LayoutParams inflatedParams = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
                holder.defaultGravity = inflatedParams != null ? inflatedParams.gravity : -1;
                view.setTag(holder);
            } else {
                holder = (HistoryItemHolder) view.getTag();
            }
            String title = (String) getItem(position);
            if (!TextUtils.isEmpty(title)) {
                holder.titleView.setText(title);
            }
            // The last row, which is the clear row, gets gravity 1. Other rows get back their
            // remembered gravity, because a recycled view may have been the clear row before.
            if (position == getCount() - 1) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = 1;
                    holder.titleView.setLayoutParams(params);
                } else {
                    params.gravity = 1;
                }
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
                if (params != null) {
                    params.gravity = holder.defaultGravity;
                }
            }
            return view;
        }
    }

    /**
     * Per-row cache kept in the row view's tag: the title view and its gravity from the layout.
     */
    class HistoryItemHolder {
        public TextView titleView;
        public int defaultGravity;
    }

    //hide keyboard
    private void hideKeyboard(EditText editText) {
        // Does nothing for a null field; otherwise hides the soft keyboard using the field's
        // window token.
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
