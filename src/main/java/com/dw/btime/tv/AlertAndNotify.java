/*
 * Builds the notification settings screen, in which each row is a checkbox bound either to a
 * Config flag or to a code in the user remind config's off-item list. The message, audio, vibrate
 * and parent switches write their boolean straight to Config. The tabloid, forum and event
 * switches add or remove the codes "0", "4" and "6" in the off-item list and store the updated
 * config. The message switch also shows or hides the baby-notice links and the news row through
 * setNoticeVisible, which onCreate applies once at the end with the saved value.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravero.webser.remind.api.UserRemindConfig;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;

import java.util.ArrayList;

public class AlertAndNotify extends BaseActivity {
	/**
	 * Kept as fields because setNoticeVisible, called from the message checkbox listener, changes
	 * them after onCreate returns.
	 */
	private View noticeView;
	private View noticeTipView;

	/**
	 * The same view as the tabloid row; it is assigned before setNoticeVisible is first called.
	 */
	private View newsView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_notify);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.str_alert_title);
		titleBar.setLeftTool(TitleBar.TOOL_BACK);
		titleBar.setOnBackListener(new TitleBar.OnBackListener() {
			
			@Override
			public void onBack(View v) {
				AlertAndNotify.this.finish();
			}
		});

		final Config config = BTEngine.singleton().getConfig();
		final boolean nofiMsgOn = config.isNofiMsgOn();
		final UserRemindConfig remindConfig = config.getUserRemindConfig();
		// Each row starts on, and an off-item code in the saved config turns its row off. Example:
		// off items ["4"] leave tabloid and event on and forum off.
		boolean tabloidOn = true, forumOn = true, eventOn = true;
		if (remindConfig != null) {
			if (remindConfig.getOffItems() != null) {
				for (String s : remindConfig.getOffItems()) {
					if ("0".equals(s)) {
						tabloidOn = false;
					} else if ("4".equals(s)) {
						forumOn = false;
					} else if ("6".equals(s)) {
						eventOn = false;
					}
				}
			}
		}

		View noticeArea, vibrateArea, audioArea, tabloidArea, parentArea, forumArea,eventArea;
		final boolean notifyAudioOn = config.isNotifyAudioOn();
		final boolean notifyVibrateOn = config.isNotifyVibrateOn();
		final boolean notifyParentOn = config.isNotifyParentOn();

		noticeArea = findViewById(R.id.news);
		// Every area uses the same child ids, sic_content_title and sic_content_cb, so tv and cb
		// are looked up again inside each area.
		TextView tv = (TextView)noticeArea.findViewById(R.id.sic_content_title);
		tv.setText(R.string.str_alert_message);
		CheckBox cb = (CheckBox)noticeArea.findViewById(R.id.sic_content_cb);
		cb.setChecked(nofiMsgOn);
		// The listener is attached after setChecked, so setting the initial state does not write
		// back to Config.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setNofiMsgOn(isChecked);
				setNoticeVisible(isChecked);
			}
		});
		
		audioArea = findViewById(R.id.audio);
		tv = (TextView)audioArea.findViewById(R.id.sic_content_title);
		tv.setText(R.string.str_alert_audio);
		cb = (CheckBox)audioArea.findViewById(R.id.sic_content_cb);
		cb.setChecked(notifyAudioOn);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setNotifyAudioOn(isChecked);
			}
		});
		
		vibrateArea = findViewById(R.id.vibrate);
		tv = (TextView)vibrateArea.findViewById(R.id.sic_content_title);
		tv.setText(R.string.str_alert_vibrate);
		
		cb = (CheckBox)vibrateArea.findViewById(R.id.sic_content_cb);
		cb.setChecked(notifyVibrateOn);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setNotifyVibrateOn(isChecked);
			}
		});

		tabloidArea = findViewById(R.id.tabloid);
		
		newsView = tabloidArea;
		tv = (TextView)tabloidArea.findViewById(R.id.sic_content_title);
		tv.setText(R.string.str_title_bar_title_news);
		cb = (CheckBox)tabloidArea.findViewById(R.id.sic_content_cb);
		cb.setChecked(tabloidOn);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking creates the remind config and its list when they are missing and
				// appends "0"; checking removes the first "0" found and leaves any later copies.
				UserRemindConfig rc = config.getUserRemindConfig();
				if (!isChecked) {
					if (rc == null) {
						rc = new UserRemindConfig();
					}
					ArrayList<String> offItems = rc.getOffItems();
					if (offItems == null) {
						offItems = new ArrayList<String>();
						rc.setOffItems(offItems);
					}
					offItems.add("0");
				} else {
					if (rc != null && rc.getOffItems() != null) {
						ArrayList<String> offItems = rc.getOffItems();
						for (int i = 0; i < offItems.size(); i++) {
							String s = offItems.get(i);
							if ("0".equals(s)) {
								offItems.remove(i);
								break;
							}
						}
					}
				}
				// The config is stored back because rc may have been created in this listener.
				config.setUserRemindConfig(rc);
			}
		});
		// The two notice entries open separate settings screens.
		noticeView = findViewById(R.id.tv_baby_notice);
		noticeTipView = findViewById(R.id.tv_baby_notice_tip);
		noticeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(AlertAndNotify.this, SettingBabyNewsActivity.class);
				startActivity(i);
			}
		});
		View parentView = findViewById(R.id.tv_parenting);
		parentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(AlertAndNotify.this, SettingParentingActivity.class);
				startActivity(i);
			}
		});
		
		// The audio and vibrate rows are wired up but hidden.
		audioArea.setVisibility(View.GONE);
		vibrateArea.setVisibility(View.GONE);

		forumArea = findViewById(R.id.forum);
		tv = (TextView)forumArea.findViewById(R.id.sic_content_title);
		tv.setText(R.string.str_forum_msg);
		cb = (CheckBox)forumArea.findViewById(R.id.sic_content_cb);
		cb.setChecked(forumOn);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserRemindConfig rc = config.getUserRemindConfig();
				if (!isChecked) {
					if (rc == null) {
						rc = new UserRemindConfig();
					}
					ArrayList<String> offItems = rc.getOffItems();
					if (offItems == null) {
						offItems = new ArrayList<String>();
						rc.setOffItems(offItems);
					}
					offItems.add("4");
				} else {
					if (rc != null && rc.getOffItems() != null) {
						ArrayList<String> offItems = rc.getOffItems();
						for (int i = 0; i < offItems.size(); i++) {
							String s = offItems.get(i);
							if ("4".equals(s)) {
								offItems.remove(i);
								break;
							}
						}
					}
				}
				// The forum change is saved in Config and also passed to the engine.
				config.setUserRemindConfig(rc);
				BTEngine.singleton().setUserRemindConfig(rc);
			}
		});

		parentArea = findViewById(R.id.parent);
		tv = (TextView)parentArea.findViewById(R.id.sic_content_title);
		tv.setText(R.string.str_parent_task);
		cb = (CheckBox)parentArea.findViewById(R.id.sic_content_cb);
		cb.setChecked(notifyParentOn);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setNotifyParentOn(isChecked);
			}
		});
		
		eventArea = findViewById(R.id.event);
		tv = (TextView)eventArea.findViewById(R.id.sic_content_title);
		tv.setText(R.string.str_event);
		cb = (CheckBox)eventArea.findViewById(R.id.sic_content_cb);
		cb.setChecked(eventOn);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserRemindConfig rc = config.getUserRemindConfig();
				if (!isChecked) {
					if (rc == null) {
						rc = new UserRemindConfig();
					}
					ArrayList<String> offItems = rc.getOffItems();
					if (offItems == null) {
						offItems = new ArrayList<String>();
						rc.setOffItems(offItems);
					}
					offItems.add("6");
				} else {
					if (rc != null && rc.getOffItems() != null) {
						ArrayList<String> offItems = rc.getOffItems();
						for (int i = 0; i < offItems.size(); i++) {
							String s = offItems.get(i);
							if ("6".equals(s)) {
								offItems.remove(i);
								break;
							}
						}
					}
				}
				config.setUserRemindConfig(rc);
				BTEngine.singleton().setUserRemindConfig(rc);
			}
		});
		
		// Applies the saved message setting so the notice views and news row start in the matching
		// state.
		setNoticeVisible(nofiMsgOn);
	}
	
	@Override
	public void onRegisterMessageReceiver() {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Shows or hides both notice links, their two dividers and the tabloid row together; the
	 * dividers are looked up on each call.
	 */
	private void setNoticeVisible(boolean visible) {
		if (visible) {
			noticeView.setVisibility(View.VISIBLE);
			noticeTipView.setVisibility(View.VISIBLE);
			findViewById(R.id.iv_baby_notice_top_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_baby_notice_bottom_divider).setVisibility(View.VISIBLE);
			newsView.setVisibility(View.VISIBLE);
		} else {
			noticeView.setVisibility(View.GONE);
			noticeTipView.setVisibility(View.GONE);
			findViewById(R.id.iv_baby_notice_top_divider).setVisibility(View.GONE);
			findViewById(R.id.iv_baby_notice_bottom_divider).setVisibility(View.GONE);
			newsView.setVisibility(View.GONE);
		}
	}
}
