/*
 * Base baby picker that builds a list screen when the baby manager has any babies and hands them
 * to updateBabyList. On an item tap it finishes with RESULT_OK and the tapped baby's id in the
 * "bid" extra. With no babies it shows the add-baby tip and closes. sortBabyList moves babies with
 * right 1 to the front.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.view.Common;

import java.util.ArrayList;
import java.util.List;

public class SelectBabyBaseActivity extends BabyListBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<BabyData> babyDatas = BTEngine.singleton().getBabyMgr().getBabyList();

        if (babyDatas != null && babyDatas.size() > 0) {
            // The layout and its views are set up only in this branch, so mListView and mTextEmpty
            // are assigned only when babies exist.
            mShowRecord = false;
            setContentView(R.layout.list);
            findViewById(R.id.empty).setVisibility(View.GONE);
            ((TitleBar) findViewById(R.id.title_bar))
                    .setTitle(R.string.str_title_bar_title_babylist);
            View vProgress = findViewById(R.id.progress);
            vProgress.setVisibility(View.GONE);
            mTextEmpty = findViewById(R.id.text_empty);
            mListView = (ListView) findViewById(R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    returnSelectedBaby((ListView) parent, view, position, id);
                }
            });
            mListView.setDivider(new ColorDrawable(
                    getResources().getColor(R.color.list_divider)));
            mListView.setDividerHeight(getResources()
                    .getDimensionPixelSize(R.dimen.list_divider_height));
            // A subclass that overrides updateBabyList gets this call during onCreate, before any
            // code after its own super.onCreate runs.
            updateBabyList(babyDatas, -1, false, false);
        } else {
            CommonUI.showTipInfo(this, R.string.please_add_baby);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected List<Common.BabyItem> sortBabyList(List<Common.BabyItem> babyItems) {
        // Stable two-pass partition that drops null items; a null input gives an empty list.
        // Example: rights A=0, B=1, C=1, D=2 become B, C, A, D.
        List<Common.BabyItem> items = new ArrayList<Common.BabyItem>();
        if(babyItems != null){
            // Babies with right 1 first, then the rest
            for(int i=0; i<babyItems.size(); i++){
                Common.BabyItem item = babyItems.get(i);
                if(item != null && item.right == 1){
                    items.add(item);
                }
            }
            for(int i=0; i<babyItems.size(); i++){
                Common.BabyItem item = babyItems.get(i);
                if(item != null && item.right != 1){
                    items.add(item);
                }
            }
        }
        return items;
    }

    private void returnSelectedBaby(ListView listView, View v, int position, long id) {
        // Taps past the end of mBabyList are ignored. Any exception while reading the id leaves
        // bid at 0, and that 0 is still returned.
        if (mBabyList != null && position < mBabyList.size()) {
            long bid = 0;
            try {
                bid = mBabyList.get(position).babyId;
            } catch (Exception e) {
            }
            Intent intent = new Intent();
            intent.putExtra("bid", bid);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
