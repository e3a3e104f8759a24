/*
 * Offers three times for an activity: the capture time, the create or current time, and a custom
 * date, each passed in as an intent extra where -1 means absent. Tapping a row calls
 * returnSelectedTime, which returns the chosen time with its type code and closes the screen; the
 * custom row opens a date picker first.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dw.btime.view.BTDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SelectActTimeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean editMode = intent.getBooleanExtra("edit_activity", false);
        // -1 is the default for a missing time. The rows below test for values below 0 or at least
        // 0, so 0 counts as a real time.
        final long captureTime = intent.getLongExtra("capture_time", -1);
        final long currentTime = intent.getLongExtra("current_time", -1);
        final long customTime = intent.getLongExtra("custom_time", -1);

        setContentView(R.layout.select_act_time);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.time_select_title);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finish();
            }
        });
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.data_format_3));
        final View captureView = findViewById(R.id.capture);
        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedTime(captureTime, 1);
            }
        });
        final View createView = findViewById(R.id.create);
        createView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedTime(currentTime, 0);
            }
        });
        findViewById(R.id.custom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the existing custom time, or at today when there is none.
                final Calendar calendar = Calendar.getInstance();
                if (customTime >= 0) {
                    calendar.setTimeInMillis(customTime);
                } else {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }
                BTDialog.showDatePickerDialog(SelectActTimeActivity.this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                        System.currentTimeMillis(), new BTDialog.OnDlgDatePickerListener() {
                            @Override
                            public void onDateSeted(DatePicker view, int year, int month, int day) {
                                // Calendar.set leaves the hour, minute and second from getInstance
                                // in place, so the result is the picked day at the moment of
                                // picking. The month is zero-based, matching the Calendar.MONTH
                                // value used to seed the picker.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day);
                                returnSelectedTime(calendar.getTimeInMillis(), 2);
                            }
                        });
            }
        });
        // Without a capture time its row is hidden and the create row gets side padding; with one,
        // only the capture label is filled.
        if (captureTime < 0) {
            captureView.setVisibility(View.GONE);
            createView.setPadding(getResources().getDimensionPixelSize(R.dimen.addnew_setting_left_padding),
                    0, getResources().getDimensionPixelSize(R.dimen.addnew_setting_right_padding), 0);
        } else {
            ((TextView)findViewById(R.id.tv_capture_time)).setText(simpleDateFormat.format(new Date(captureTime)));
        }
        // Must run after the capture row's visibility is decided, so the divider disappears
        // together with that row.
        findViewById(R.id.create_top_divider).setVisibility(captureView.getVisibility());
        TextView createTitle = (TextView)findViewById(R.id.tv_create_title);
        if (editMode) {
            createTitle.setText(R.string.time_create);
        } else {
            createTitle.setText(R.string.time_current);
        }
        TextView createTime = (TextView)findViewById(R.id.tv_create_time);
        // Outside edit mode the label shows the moment the screen opened, while a tap on the row
        // still returns the current_time extra.
        if (editMode) {
            createTime.setText(simpleDateFormat.format(new Date(currentTime)));
        } else {
            createTime.setText(simpleDateFormat.format(new Date()));
        }
        TextView customTimeView = (TextView)findViewById(R.id.tv_custom_time);
        // With no custom time the label keeps its layout text.
        if (customTime >= 0) {
            customTimeView.setText(simpleDateFormat.format(new Date(customTime)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // type: 0 create time, 1 capture time, 2 custom time
    private void returnSelectedTime(long seletedTime, int type) {
        Intent intent = new Intent();
        intent.putExtra("date_type", type);
        intent.putExtra("selected_time", seletedTime);
        setResult(RESULT_OK, intent);
        finish();
    }
}
