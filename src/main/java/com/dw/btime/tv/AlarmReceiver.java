/*
 * Turns a scheduled alarm broadcast into a birthday or vaccine notification. The extras give an
 * alarm type, a prompt-time value pt, names and ids. Types 1 and 2 choose a birthday text for pt 0
 * or 3, and type 2 uses the lunar string variants. Type 0 chooses a vaccine text by pt, and only
 * for a baby still present in the engine's baby list.
 */
package com.dw.btime.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String vacc_name = intent.getStringExtra("alarm_vacc_name");
		String baby_name = intent.getStringExtra("alarm_baby_name");
		// The -1 defaults make missing extras fail the checks below: hasBaby rejects ids of 0 or
		// less, and a negative pt posts no vaccine prompt.
		long bid = intent.getLongExtra("alarm_baby_id", -1);
		float pt = intent.getFloatExtra("alarm_prompt_time", -1);
		long vacc_time = intent.getLongExtra("alarm_vacc_time", 0);
		int requestCode = intent.getIntExtra("alarm_requestcode", -1); 
		int alarmType = intent.getIntExtra("alarm_type", -1); 
		
		String text = "";
		if (alarmType == 1) {
			// For birthday alarms any pt other than 0 or 3 leaves text empty, and the prompt is
			// still shown with that empty text.
			if(pt == 0){
				text = context.getResources().getString(R.string.str_babyinfo_birth_alarm_0day, baby_name);
			}else if(pt == 3){
				text = context.getResources().getString(R.string.str_babyinfo_birth_alarm_3day, baby_name);
			}
			BTEngine.singleton().getNotifyMgr().showBirthPrompt(context, requestCode, text);	
		} else if (alarmType == 2) {
			text = "";
			if (pt == 0) {
				text = context.getResources().getString(R.string.str_babyinfo_birth_alarm_0day_lunar, baby_name);
			} else if(pt == 3) {
				text = context.getResources().getString(R.string.str_babyinfo_birth_alarm_3day_lunar, baby_name);
			}
			BTEngine.singleton().getNotifyMgr().showBirthPrompt(context, requestCode, text);
		} else if (alarmType == 0) {
			text = "";
			boolean isToVaccinate = false;
			if (hasBaby(bid)) {
				if (pt >= 0) {
					// pt is compared exactly as a float, and only pt 0 sets isToVaccinate. For pt
					// 3 the value is passed as the int 3 into the format string. Any other
					// non-negative pt posts the prompt with empty text.
					if (pt == 0) {
						isToVaccinate = true;
						text = context.getResources().getString(R.string.str_vaccine_remind_to_complete_0_pm, baby_name);
					} else if (pt == 0.5f) {
						isToVaccinate = false;
						text = context.getResources().getString(R.string.str_vaccine_remind_to_complete_0_am, baby_name, vacc_name);
					} else if (pt == 1) {
						isToVaccinate = false;
						text = context.getResources().getString(R.string.str_vaccine_remind_to_complete_1, baby_name, vacc_name);
					} else if (pt == 3) {
						isToVaccinate = false;
						text = context.getResources().getString(R.string.str_vaccine_remind_to_complete_3, baby_name, (int)pt, vacc_name);
					}
					BTEngine.singleton().getNotifyMgr().showVaccPrompt(context, requestCode, text, bid, vacc_time, isToVaccinate);
				}
			}		
		}
	}
	
	/**
	 * Scans the engine's baby list for a matching BID; a null list, null entries and ids of 0 or
	 * less all give false.
	 */
	private boolean hasBaby(long bId) {
		if (bId > 0) {
			List<BabyData> babyList = BTEngine.singleton().getBabyMgr().getBabyList();
			if (babyList != null) {
				for (int i = 0; i < babyList.size(); i++) {
					BabyData baby = babyList.get(i);
					if (baby != null && baby.getBID().longValue() == bId) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
