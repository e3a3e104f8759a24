/*
 * Baby picker that narrows the list by each baby's right value and reports how it closed. The
 * "is_from_mall" extra widens the filter applied in updateBabyList. The result intent carries
 * "is_cancel" after the title-bar cancel or "is_back" after the back key, both with RESULT_OK.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelectBabyActivity extends SelectBabyBaseActivity {
    private boolean isFromMall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Must be read before super.onCreate, because the base onCreate calls updateBabyList,
        // which reads this flag.
        isFromMall = intent.getBooleanExtra("is_from_mall", false);
        super.onCreate(savedInstanceState);
        List<BabyData> babyDatas = BTEngine.singleton().getBabyMgr().getBabyList();

        // The cancel tool is added only when the manager has babies; with none, the tip is shown
        // and the activity closes.
        if (babyDatas != null && babyDatas.size() > 0) {
            TitleBar titleBar = ((TitleBar) findViewById(R.id.title_bar));
            titleBar.setRightTool(TitleBar.TOOL_CANCEL);
            titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
                @Override
                public void onCancel(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("is_cancel", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            CommonUI.showTipInfo(this, R.string.please_add_baby);
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back also returns RESULT_OK, so callers tell it apart from a pick by the "is_back"
        // extra; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("is_back", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return false;
    }

    @Override
    protected void updateBabyList(List<BabyData> babyDatas, int sel, boolean noEmptyTip
            , boolean updateSelect) {
        // Filters into a new list, leaving the list passed in unchanged. Example: rights 1, 0, 2
        // keep the first two from the mall and only the first otherwise.
        List<BabyData> tmpBabyList = new ArrayList<>();
        if (isFromMall) {
            // From the mall, babies with right 1 or 0 can be chosen
            for (BabyData tmpBabyData : babyDatas) {
                if(Utils.getBabyRight(tmpBabyData) == 1 || Utils.getBabyRight(tmpBabyData) == 0) {
                    tmpBabyList.add(tmpBabyData);
                }
            }
        } else {
            for (BabyData tmpBabyData : babyDatas) {
                if(Utils.getBabyRight(tmpBabyData) == 1) {
                    tmpBabyList.add(tmpBabyData);
                }
            }
        }
        babyDatas = tmpBabyList;
        super.updateBabyList(babyDatas, sel, noEmptyTip, updateSelect);
    }
}
