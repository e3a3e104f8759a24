/*
 * Shows a settings screen that lists the user's babies, each with a checkbox that says whether
 * that baby's notices are accepted, and writes the unchecked babies back to the remind config when
 * the user leaves. onCreate seeds the list from saved state or from the config's off-babies list,
 * and loadBabies builds BabyItem rows, puts guardians first and binds them through BabyAdapter and
 * BabyItemView. Avatars load lazily: getView and loadVisibleHeadIcons start requests through
 * ImageLoader, and the listener posts results to onImageLoaded on the UI thread. Each BabyItem's
 * loadState drives this: 0 idle, 1 request pending, 2 bitmap received, 3 load returned no bitmap.
 * Scroll state gates loading, and back navigation ends in saveOffBabies, which also finishes the
 * activity.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.remind.api.UserRemindConfig;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingBabyNewsActivity extends BaseActivity implements AbsListView.OnScrollListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        View emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_alert_baby_notice);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                saveOffBabies();
            }
        });

        findViewById(R.id.progress).setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnScrollListener(this);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));

        headIconWidth = (int) getResources().getDimension(R.dimen.list_headicon_width);
        headIconHeight = (int) getResources().getDimension(R.dimen.list_headicon_height);

        destroyed = false;
        ArrayList<Long> offBabies = null;
        // After a restart, the ids come from onSaveInstanceState. There, "ids" holds the unchecked
        // babies, so they keep the same meaning as the config's off list. If every baby was
        // checked, nothing was stored, offBabies stays null and every row starts checked.
        if (savedInstanceState != null && savedInstanceState instanceof Bundle) {
            offBabies = (ArrayList<Long>) ((Bundle) savedInstanceState).getSerializable("ids");
        } else {
            // On a fresh start, the non-null ids are copied out of the stored config, so the list
            // handed to loadBabies is a separate list.
            Config config = BTEngine.singleton().getConfig();
            UserRemindConfig remindConfig = config.getUserRemindConfig();
            if (remindConfig != null) {
                if (remindConfig.getOffBabies() != null) {
                    ArrayList<Long> srcOffBabies = remindConfig.getOffBabies();
                    offBabies = new ArrayList<Long>();
                    for (Long id : srcOffBabies) {
                        if (id != null) {
                            offBabies.add(id);
                        }
                    }
                }
            }
        }
        loadBabies(offBabies);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only babies whose box is unchecked (off == false) are saved. This matches what
        // saveOffBabies writes, so a restored screen shows the same boxes as before.
        if (items != null) {
            ArrayList<Long> ids = new ArrayList<Long>();
            for (BabyItem item : items) {
                if (!item.off) {
                    ids.add(item.babyId);
                }
            }
            if (ids.size() > 0) {
                state.putSerializable("ids", ids);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The destroyed flag stops onImageLoaded from touching views when an image callback is
     * delivered after teardown. Pending requests are then cancelled through cancelImageLoads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (adapter != null) {
            adapter = null;
        }
        cancelImageLoads();
    }

    @Override
    public void onRegisterMessageReceiver() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        saveOffBabies();
    }

    /**
     * Compares two id lists position by position, so the same ids in a different order count as
     * different. For example, [5,7] against [7,5] returns false, and saveOffBabies then writes the
     * config even though the set is unchanged. A null element in ids1 also makes the lists differ.
     */
    private boolean isSameIds(ArrayList<Long> ids1, ArrayList<Long> ids2) {
        boolean same = false;
        if (ids2 == ids1) {
            same = true;
        } else if (ids2.size() == ids1.size()) {
            same = true;
            int size = ids2.size();
            for (int i = 0; i < size; i++) {
                Long id1 = ids1.get(i);
                Long id2 = ids2.get(i);
                if (id1 != null && id1.equals(id2)) {
                    continue;
                } else {
                    same = false;
                    break;
                }
            }
        }
        return same;
    }

    /**
     * Called from both the title bar back button and the system back key. It always finishes the
     * activity, whether or not anything was written.
     */
    private void saveOffBabies() {
        // An item's off field is true when its box is checked (notices accepted). So the babies
        // collected here, with off == false, are the ones whose notices are turned off.
        ArrayList<Long> disabledIds = new ArrayList<Long>();
        for (BabyItem babyItem : items) {
            if (!babyItem.off){
                disabledIds.add(babyItem.babyId);
            }
        }
        ArrayList<Long> orginIds = new ArrayList<Long>();
        Config config = BTEngine.singleton().getConfig();
        UserRemindConfig remindConfig = config.getUserRemindConfig();
        if (remindConfig != null) {
            if (remindConfig.getOffBabies() != null) {
                ArrayList<Long> srcOffBabies = remindConfig.getOffBabies();
                for (Long id : srcOffBabies) {
                    if (id != null) {
                        orginIds.add(id);
                    }
                }
            }
        }
        // The config and the engine are updated only when the new list differs from the stored
        // one. A missing UserRemindConfig is created first so the list has somewhere to go.
        if (!isSameIds(disabledIds, orginIds)) {
            if (remindConfig == null) {
                remindConfig = new UserRemindConfig();
            }
            remindConfig.setOffBabies(disabledIds);
            config.setUserRemindConfig(remindConfig);
            BTEngine.singleton().setUserRemindConfig(remindConfig);
        }
        finish();
    }

    /**
     * Only requests in loadState 1 are cancelled with the loader. Every item's bitmap reference is
     * dropped either way, while its loadState is left as it was.
     */
    private void cancelImageLoads() {
        if (items != null) {
            List<SettingBabyNewsActivity.BabyItem> cancelItems = items;
            int cancelCount = cancelItems.size();
            ImageLoader loader = BTEngine.singleton().getImageLoader();
            for (int i = 0; i < cancelCount; i++) {
                BabyItem item = cancelItems.get(i);
                if (item.loadState == 1) {
                    loader.loadCancel(item.loadListener);
                    item.loadListener = null;
                }
                if (item.bitmap != null) {
                    item.bitmap = null;
                }
            }
        }
    }

    /**
     * Holds one row of the list: the baby's fields copied from BabyData plus the avatar's
     * image-loading state. The off field is true when the row's box is checked.
     */
    static class BabyItem {
        public String thumbPath;
        public String imageUrl;
        public Bitmap bitmap;
        public int loadState;
        public Object loadListener;

        public FileData avatar;
        public long babyId;
        public String gender;
        public int right;
        public String nickName;
        public boolean off;

        /**
         * The avatar is stored as a JSON string on BabyData. If it fails to parse, avatar becomes
         * null and the row falls back to the default icon. A null BID maps to 0, and loadBabies
         * skips those rows.
         */
        public BabyItem(BabyData baby) {
            try {
                //解析头像
                avatar = GsonUtil.createGson().fromJson(baby.getAvatar(), FileData.class);
            } catch (Exception e){
                e.printStackTrace();
                avatar = null;
            }

            if (baby.getBID() != null) {
                babyId = baby.getBID();
            } else {
                babyId = 0;
            }
            gender = baby.getGender();
            right = Utils.getBabyRight(baby);
            nickName = baby.getNickName();
        }

        /**
         * 是否为同一头像
         * @param other
         * @return true表示一样，false表示不同
         */
        public boolean isSameAvatar(BabyItem other) {
            // Two avatars count as the same only when both are missing, or when both have equal,
            // non-zero file ids. Two avatars with null fids therefore compare as different, so
            // their image state is not reused.
            boolean same = false;
            if (other.avatar == null && avatar == null) {
                //都没有头像
                same = true;
            } else if (other.avatar == null || avatar == null) {
                //有一个没有头像
                same = false;
            } else {
                try {
                    //都有头像
                    long ofid = 0, fid = 0;
                    if (other.avatar.getFid() != null) {
                        ofid = other.avatar.getFid();
                    }
                    if (avatar.getFid() != null) {
                        fid = avatar.getFid();
                    }

                    if (ofid == fid && fid != 0) {
                        same = true;
                    } else {
                        same = false;
                    }
                } catch (Exception e) {
                    same = false;
                }
            }
            return same;
        }
    }

    /**
     * Stable two-pass partition that moves guardians (right == 1) to the front. For example,
     * rights [0,1,0,1] for A,B,C,D give the order B,D,A,C.
     */
    private List<BabyItem> sortItems(List<BabyItem> src) {
        List<BabyItem> result = new ArrayList<BabyItem>();
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                BabyItem item = src.get(i);
                if (item != null && item.right == 1) {
                    result.add(item);
                }
            }
            for (int i = 0; i < src.size(); i++) {
                BabyItem item = src.get(i);
                if (item != null && item.right != 1) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    private void loadBabies(ArrayList<Long> offBabies) {
        List<BabyData> babies = BTEngine.singleton().getBabyMgr().getBabyList();
        List<BabyItem> newItems = new ArrayList<BabyItem>();
        List<BabyItem> oldItems = items;
        int size = babies.size();
        if (babies != null && size > 0) {
            for (int i = 0; i < size; i++) {
                BabyData baby = babies.get(i);
                if (baby != null) {
                    BabyItem item = new BabyItem(baby);
                    //ID号为0时，过滤此项
                    if(item.babyId == 0){
                        continue;
                    }
                    if (oldItems != null) {
                        //存在旧宝宝
                        int oldSize = oldItems.size();
                        for (int j = 0; j < oldSize; j++) {
                            BabyItem oldItem = oldItems.get(j);
                            if (oldItem != null && oldItem.babyId == item.babyId) {
                                if (item.isSameAvatar(oldItem)) {
                                    //头像一样，取出旧的数据
                                    item.imageUrl = oldItem.imageUrl;
                                    item.thumbPath = oldItem.thumbPath;
                                    item.bitmap = oldItem.bitmap;
                                    item.loadState = oldItem.loadState;
                                    item.loadListener = oldItem.loadListener;
                                    oldItems.remove(j);
                                }
                                break;
                            }
                        }
                    }
                    boolean flag = false;//是否在关闭提醒的列表中
                    if(offBabies != null) {
                        for (Long id : offBabies) {
                            if (id != null && item.babyId == id) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    // The flag is inverted because off here means "checked/accepted". A baby found
                    // in offBabies gets off == false and shows an unchecked box.
                    item.off = !flag;
                    newItems.add(item);
                }
            }
        }
        cancelImageLoads();
        items = sortItems(newItems);
        if (adapter == null) {
            adapter = new BabyAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The thumbnail path and URL come from ImageUrlUtil once per item and are reused afterwards.
     * This method does not look at loadState, so callers that must not start a second request
     * check it themselves, as loadVisibleHeadIcons does.
     */
    private void loadHeadIcon(BabyItem item) {
        if (item.avatar != null) {
            long fid = 0;
            if (TextUtils.isEmpty(item.imageUrl)) {
                if (item.avatar != null && item.avatar.getFid() != null) {
                    fid = item.avatar.getFid();
                }
                String []thumb = ImageUrlUtil.getFitInImageUrl(item.avatar, headIconWidth, headIconHeight, true, true);
                if (thumb != null) {
                    item.thumbPath = thumb[0];
                    item.imageUrl = thumb[1];
                }
            }
            if (!TextUtils.isEmpty(item.imageUrl)) {
                // The callback carries the baby id instead of the item. This lets onImageLoaded
                // find whichever BabyItem holds that id when the result arrives.
                final long babyId = item.babyId;
                ImageLoader.OnLoadedListener listener = new ImageLoader.OnLoadedListener() {
                    @Override
                    public void onLoad(Object client, String url, final int state, final Bitmap bitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onImageLoaded(babyId, state, bitmap);
                            }
                        });
                    }

                    @Override
                    public void onProgress(String url, int progress, int state) {

                    }
                };
                item.loadListener = listener;
                BTEngine.singleton().getImageLoader().getBitmapFitOut(item.imageUrl, item.thumbPath, headIconWidth, headIconHeight, fid, listener, item.loadListener);
                // The item is marked pending only after the request is issued. cancelImageLoads
                // and loadVisibleHeadIcons rely on state 1 to know there is a listener to cancel.
                item.loadState = 1;
            }
        }
    }

    /**
     * Runs when scrolling stops. Visible rows without a pending request are loaded, including rows
     * in state 2 or 3, which are requested again. Rows outside the window have their pending
     * request cancelled or their bitmap dropped, and are reset to state 0.
     */
    private void loadVisibleHeadIcons() {
        if (listView != null && items != null) {
            ImageLoader loader = BTEngine.singleton().getImageLoader();
            int start = listView.getFirstVisiblePosition();
            int count = listView.getChildCount();
            for (int i = 0; i < items.size(); i++) {
                BabyItem item = items.get(i);
                if (i >= start && i < start + count) {
                    if (item.loadState != 1) {
                        loadHeadIcon(item);
                    }
                } else {
                    if (item.loadState == 1) {
                        // The state is reset only if the loader confirms the cancel. Otherwise the
                        // row stays pending and its result still goes through onImageLoaded.
                        if (loader.loadCancel(item.loadListener)) {
                            item.loadState = 0;
                            item.loadListener = null;
                        }
                    } else {
                        item.loadListener = null;
                        if (item.bitmap != null) {
                            item.bitmap = null;
                        }
                        item.loadState = 0;
                    }
                }
            }
        }
    }

    /**
     * Only acts on an item still in state 1, so a result for a cancelled or reset request is
     * ignored. A bitmap for a row that is now off screen is not kept, though the row is still
     * marked 2. A null bitmap marks the row 3.
     */
    private void onImageLoaded(long babyId, int state, Bitmap bitmap) {
        if (!destroyed && items != null && listView != null) {
            for (int i = 0; i < items.size(); i++) {
                BabyItem item = items.get(i);
                if (item.babyId == babyId) {
                    if (item.loadState == 1) {
                        int start = listView.getFirstVisiblePosition();
                        int count = listView.getChildCount();
                        item.loadListener = null;
                        if (bitmap != null) {
                            item.loadState = 2;
                            if (i >= start && i < start + count) {
                                item.bitmap = bitmap;
                                // Child views are indexed from the first visible position. For
                                // example, with start 4, the item at index 6 is child 2.
                                View child = listView.getChildAt(i - start);
                                if (child instanceof BabyItemView) {
                                    ((BabyItemView) child).setHeadIcon(item.bitmap);
                                }
                            } else {
                                item.bitmap = null;
                            }
                        } else {
                            item.loadState = 3;
                            item.bitmap = null;
                        }
                    }
                    break;
                }
            }
        }
    }

    class BabyAdapter extends BaseAdapter {
        private Context context;

        public BabyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null && position < items.size() ? items.get(position) : null;
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            BabyItem item;
            if (convertView == null) {
                v = new BabyItemView(context);
            } else {
                v = convertView;
            }
            item = (BabyItem)getItem(position);
            ((BabyItemView) v).bind(item);

            //正在MotionMove的话，不加载图片
            if (!scrolling){
                loadHeadIcon(item);
            }
            return v;
        }
    }

    class BabyItemView extends RelativeLayout {
        private ImageView headIcon;
        private TextView nameView;
        private ImageView guardianIcon;
        private ImageView genderIcon;
        private CheckBox acceptBox;
        /**
         * Remembers which baby this possibly recycled row currently shows. This lets the checkbox
         * listener update the right BabyItem.
         */
        private long babyId;

        public BabyItemView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.baby_notice_item, this, true);
            this.headIcon = (ImageView)view.findViewById(R.id.iv_headicon);
            nameView = (TextView)view.findViewById(R.id.tv_name);
            guardianIcon = (ImageView)view.findViewById(R.id.iv_guardian);
            genderIcon = (ImageView)view.findViewById(R.id.iv_gender);
            acceptBox = (CheckBox)view.findViewById(R.id.cb_accept);
            acceptBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setItemOff(babyId, isChecked);
                }
            });
        }

        /**
         * babyId is set before setChecked, so the change listener fired by setChecked writes the
         * new row's own value back to its own item. A gender other than "m", "f" or "n" leaves
         * whatever icon the recycled view last showed.
         */
        public void bind(BabyItem item) {
            if (item != null) {
                babyId = item.babyId;
                nameView.setText(item.nickName);
                if (item.right == 1) {
                    guardianIcon.setVisibility(View.VISIBLE);
                } else {
                    guardianIcon.setVisibility(View.INVISIBLE);
                }
                if ("m".equals(item.gender)) {
                    genderIcon.setImageResource(R.drawable.ic_male);
                } else if ("f".equals(item.gender)) {
                    genderIcon.setImageResource(R.drawable.ic_female);
                } else if ("n".equals(item.gender)) {
                    genderIcon.setImageResource(R.drawable.ic_gender_unknow);
                }
                acceptBox.setChecked(item.off);

                setHeadIcon(item.bitmap);
            }
        }

        /**
         * A null bitmap shows the default avatar. If the rounding in Utils throws
         * OutOfMemoryException, the view keeps its previous image.
         */
        public void setHeadIcon(Bitmap bitmap) {
            if (bitmap != null) {
                try {
                    headIcon.setImageBitmap(Utils.getCircleCornerBitmap(bitmap, 0));
                } catch (OutOfMemoryException e) {
                    e.printStackTrace();
                }
            } else {
                headIcon.setImageResource(R.drawable.ic_default_avater);
            }
        }
    }

    /**
     * Stops at the first item whose id matches. Here off == true means the box is checked and
     * notices are accepted.
     */
    private void setItemOff(long babyId, boolean off) {
        if (items != null){
            for (BabyItem item : items) {
                if (item.babyId == babyId) {
                    item.off = off;
                    return;
                }
            }
        }
    }

    private ListView listView;
    private List<BabyItem> items;
    private BabyAdapter adapter;
    /**
     * Set in onCreate and onDestroy, and read by onImageLoaded on the UI thread.
     */
    private boolean destroyed = false;
    /**
     * True during fling or touch scrolling. getView reads it to skip starting image loads.
     */
    private boolean scrolling = false;

    /**
     * Pixel size taken from dimension resources in onCreate. It is used both to pick the avatar
     * URL and to size the loaded bitmap.
     */
    private int headIconWidth = 0;
    private int headIconHeight = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;
            // Leaving the scrolling states is the only place that triggers loading for rows bound
            // while the list was moving.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                loadVisibleHeadIcons();
                break;
            default:
                break;
        }
    }
}
