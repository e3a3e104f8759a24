package com.dw.btime.tv;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.module.qbb_fun.imageloader.DWImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.Common;
import com.dw.btime.base_library.view.RefreshableView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the screens that list the user's babies: the list's items, its state and the size
 * avatars are loaded at.
 */
public class BabyListBaseActivity extends BaseActivity implements AbsListView.OnScrollListener {
    protected List<Common.BabyItem> mBabyList;
    /** Between onPause and onResume; errors are not shown then. */
    protected boolean mPause;
    /** 0 normal, 1 loading. */
    protected int mState;
    protected int mAvatarWidth;
    protected int mAvatarHeight;
    // The list of the phone-style screens (BabyListActivity, the baby pickers); the TV list has none.
    protected ListView mListView;
    protected BaseAdapter mAdapter;
    protected View mProgress;
    protected RefreshableView mUpdateBar;
    /** Shown when loading found no baby. */
    protected View mTextEmpty;
    /** The empty list's invite and add buttons, inflated by initEmptyViewStub. */
    protected View mEmpty;
    protected int mHeadViewCount;
    protected boolean mDestroy;
    /** Rows show how many posts a baby has. */
    protected boolean mShowRecord = true;
    private ProgressDialog mWaitDialog;

    /** 0 shown, 1 loading, 2 refreshing: the progress shows while loading an empty list. */
    protected void setState(int state, boolean isLogin, boolean reload) {
        mState = state;
        boolean empty = mBabyList == null || mBabyList.isEmpty();
        if (mProgress != null) {
            mProgress.setVisibility(state == 1 && empty ? View.VISIBLE : View.GONE);
        }
        if (state == 0) {
            if (mUpdateBar != null) {
                mUpdateBar.finishRefresh();
            }
            updateEmptyView();
        }
    }

    private void updateEmptyView() {
        boolean empty = mBabyList == null || mBabyList.isEmpty();
        if (empty && mListView != null) {
            initEmptyViewStub();
        }
        if (mEmpty != null) {
            mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        } else if (mTextEmpty != null) {
            mTextEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /** Inflates mEmpty, for screens that have one. */
    protected void initEmptyViewStub() {
    }

    /** Called on every new list of BabyListActivity: shows what merging two babies needs. */
    protected void setMergeBabyOverlayIfNeed() {
    }

    protected void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
            mWaitDialog.setMessage(getString(R.string.waiting));
            mWaitDialog.setIndeterminate(true);
            mWaitDialog.setCancelable(true);
        }
        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    protected void displayLoading() {
        setState(1, false, false);
    }

    protected boolean isBabyList() {
        return false;
    }

    /** The order the list shows the babies in. */
    protected List<Common.BabyItem> sortBabyList(List<Common.BabyItem> babyItems) {
        return babyItems;
    }

    /** Builds the list's items from the babies. */
    protected void updateBabyList(List<BabyData> datas, int pos, boolean triggerRefresh, boolean isShowPromotion) {
        List<Common.BabyItem> items = new ArrayList<Common.BabyItem>();
        if (datas != null) {
            for (BabyData data : datas) {
                if (data != null) {
                    items.add(new Common.BabyItem(data, 0, pos, 0, isShowPromotion));
                }
            }
        }
        babyItemRecycle();
        mBabyList = sortBabyList(items);
        if (mListView != null) {
            if (mAdapter == null) {
                mAdapter = new BabyAdapter();
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            updateEmptyView();
            if (isBabyList()) {
                setMergeBabyOverlayIfNeed();
            }
        }
    }

    /** A baby per row: avatar, nickname, age and (with mShowRecord) the number of posts. */
    private class BabyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBabyList == null ? 0 : mBabyList.size();
        }

        @Override
        public Object getItem(int position) {
            return mBabyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mBabyList.get(position).babyId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(BabyListBaseActivity.this).inflate(R.layout.babylist_item, parent, false);
            Common.BabyItem item = mBabyList.get(position);
            ((TextView) view.findViewById(R.id.tv_name)).setText(item.nickName);
            String age = item.birthday != null
                    ? Utils.getFullMonths(BabyListBaseActivity.this, item.birthday, new Date()) : null;
            String info = age != null ? age : "";
            if (mShowRecord) {
                info = age != null ? getString(R.string.str_babylist_item_record, age, item.actiNum)
                        : getString(R.string.str_babylist_item_posts, item.actiNum);
            }
            ((TextView) view.findViewById(R.id.tv_info)).setText(info);
            final ImageView avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            avatar.setImageResource(R.drawable.ic_default_avater);
            avatar.setTag(item.babyId);
            loadAvatar(item, avatar);
            return view;
        }
    }

    /** The avatar file of the item, fetched when missing, shown if the row still holds it. */
    private void loadAvatar(final Common.BabyItem item, final ImageView view) {
        if (item.fileData == null) {
            return;
        }
        int size = getResources().getDimensionPixelSize(R.dimen.list_headicon_width);
        String[] urls = DWImageUrlUtil.getFitInImageUrl(item.fileData, size, size, true, true);
        if (urls == null) {
            return;
        }
        BTEngine.singleton().getImageLoader().getBitmapFitOut(urls[1], urls[0], size, size, 0,
                new ImageLoader.OnLoadedListener() {
                    @Override
                    public void onLoad(Object key, String fileName, int state, final Bitmap bitmap) {
                        if (bitmap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Long.valueOf(item.babyId).equals(view.getTag())) {
                                        view.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(String url, int progress, int max) {
                    }
                }, item);
    }

    /** Lets go of the items the rebuilt list no longer holds. */
    protected void babyItemRecycle() {
        if (mBabyList != null) {
            mBabyList.clear();
        }
    }
}
