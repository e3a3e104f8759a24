/*
 * Binds three notification toggles, for vaccine, growth and activity alerts, to flags in the
 * shared Config, starting each checkbox from the stored value. Each toggle writes its flag at
 * once, so there is no save step and back simply finishes. The growth and activity toggles also
 * broadcast "action_alert_notify_changed"; the vaccine toggle only writes the config.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;

public class SettingParentingActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parenting);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_alert_parenting);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finish();
            }
        });
        boolean nofiVaccOn, nofiGrowthOn, nofiActiOn;
        // Declared final so the three anonymous listeners below can write to the same Config
        // instance.
        final Config config = BTEngine.singleton().getConfig();
        nofiVaccOn = config.isNofiVaccOn();
        nofiGrowthOn = config.isNofiGrowthOn();
        nofiActiOn = config.isNofiActiOn();

        View itemView;
        CheckBox boxView;
        TextView textView;
        itemView = findViewById(R.id.vaccine);
        itemView.setBackgroundResource(R.drawable.btn_settings_alone);
        textView = (TextView)itemView.findViewById(R.id.sic_content_title);
        textView.setText(R.string.str_alert_vaccine);
        boxView = (CheckBox)itemView.findViewById(R.id.sic_content_cb);
        // The initial state is set before the listener is attached, so loading the screen neither
        // writes the config nor sends a broadcast.
        boxView.setChecked(nofiVaccOn);
        boxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other two toggles, this one changes only the stored flag and sends no
                // broadcast.
                config.setNofiVaccOn(isChecked);
            }
        });

        itemView = findViewById(R.id.growth);
        itemView.setBackgroundResource(R.drawable.btn_settings_alone);
        textView = (TextView)itemView.findViewById(R.id.sic_content_title);
        textView.setText(R.string.str_alert_growth);
        boxView = (CheckBox)itemView.findViewById(R.id.sic_content_cb);
        boxView.setChecked(nofiGrowthOn);
        boxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setNofiGrowthOn(isChecked);
                // Notifies receivers registered for this action that the alert settings changed.
                // The activity toggle sends the same broadcast.
                sendBroadcast(new Intent("action_alert_notify_changed"));
            }
        });

        itemView = findViewById(R.id.activity);
        itemView.setBackgroundResource(R.drawable.btn_settings_alone);
        textView = (TextView)itemView.findViewById(R.id.sic_content_title);
        textView.setText(R.string.str_alert_activity);
        boxView = (CheckBox)itemView.findViewById(R.id.sic_content_cb);
        boxView.setChecked(nofiActiOn);
        boxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setNofiActiOn(isChecked);
                sendBroadcast(new Intent("action_alert_notify_changed"));
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRegisterMessageReceiver() {
    }
}
