package com.dw.btime.tv;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.view.BTDialog;

/**
 * The main screen of the phone-style flow: the tab host that embeds the baby list (BabyListActivity,
 * whose parent it is) through its LocalActivityManager. The members are those the list calls on its
 * parent: they open what the list asks for (a baby's timeline, the invite screen, a new baby) and
 * keep the merge state. There is no tab bar and no merge zone.
 */
public class MainTabActivity extends ActivityGroup {
    private static final int REQUEST_ADD_BABY = 25;
    private static final int REQUEST_TIMELINE = 121;

    private int mClientConfigRequestId;
    private boolean mCanMerge = true;
    private boolean mCheckingMerge;
    private ProgressDialog mWaitDialog;
    private final BTMessageLooper.OnMessageListener mClientConfigListener = new BTMessageLooper.OnMessageListener() {
        @Override
        public void onMessage(Message msg) {
            // the relationships a new baby needs have come: the new baby form can open
            if (mClientConfigRequestId != 0 && msg.getData().getInt("requestId", 0) == mClientConfigRequestId) {
                mClientConfigRequestId = 0;
                hideWaitDialog();
                if (BaseActivity.isMessageOK(msg)) {
                    startActivityForResult(new Intent(MainTabActivity.this, BabyCreateActivity.class), REQUEST_ADD_BABY);
                } else {
                    CommonUI.showError(MainTabActivity.this, msg.arg1);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BTEngine.singleton().getMessageLooper().registerReceiver("/commons/client/config/get", mClientConfigListener);
        Intent list = new Intent(this, BabyListActivity.class);
        list.putExtra("from_url", isFromURL());
        setContentView(getLocalActivityManager().startActivity("babylist", list).getDecorView());
    }

    @Override
    protected void onDestroy() {
        BTEngine.singleton().getMessageLooper().unregisterReceiver("/commons/client/config/get", mClientConfigListener);
        hideWaitDialog();
        super.onDestroy();
    }

    /** Opened from an invite link (the list then adds the invite's baby). */
    public boolean isFromURL() {
        return getIntent().getBooleanExtra("from_url", false);
    }

    /** The client config request whose answer opens the new baby form. */
    public void setRequestId(int requestId) {
        mClientConfigRequestId = requestId;
        showWaitDialog();
    }

    /** Asks whether to join a family with an invite code or to add a new baby. */
    public void showAddBabyDlg(boolean fromEmpty) {
        BTDialog.showListDialog(this, R.string.str_title_bar_title_qbb6,
                new String[]{getString(R.string.str_babylist_btn_invite), getString(R.string.str_babylist_btn_add)},
                true, new BTDialog.OnDlgListItemClickListener() {
                    @Override
                    public void onListItemClick(int which) {
                        if (which == 0) {
                            Intent accept = new Intent(MainTabActivity.this, AcceptInvite.class);
                            accept.putExtra("from_login", false);
                            startActivityForResult(accept, REQUEST_ADD_BABY);
                        } else if (which == 1) {
                            startActivityForResult(new Intent(MainTabActivity.this, BabyCreateActivity.class), REQUEST_ADD_BABY);
                        }
                    }
                });
    }

    /** Opens the baby's timeline. */
    public void onSelected(long bid) {
        if (bid > 0) {
            Intent intent = new Intent(this, TVTimelineActivity_.class);
            intent.putExtra("bid", bid);
            startActivityForResult(intent, REQUEST_TIMELINE);
        }
    }

    /** There is no tab bar here. */
    public void setBottomBarVisible(boolean visible) {
    }

    /** There is no merge zone here. */
    public void setMergeBabyZoneViewVisible(boolean visible) {
    }

    public boolean canMergeBaby() {
        return mCanMerge && !mCheckingMerge;
    }

    public void setCanMerge(boolean canMerge) {
        mCanMerge = canMerge;
    }

    public void startCheckMergeBaby() {
        mCheckingMerge = true;
    }

    public void stopCheckMergeBaby() {
        mCheckingMerge = false;
    }

    /** The pair waiting to be merged is done with. */
    public void setMergedBabyIds() {
        BTEngine.singleton().getConfig().setRepeatedBabysNeed2Merge(null);
    }

    public void hideWaitDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    private void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
            mWaitDialog.setMessage(getString(R.string.waiting));
            mWaitDialog.setIndeterminate(true);
        }
        mWaitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_BABY && resultCode == RESULT_OK) {
            BTEngine.singleton().getBabyMgr().refreshBabyList();
        }
    }
}
