package com.dw.btime.view;

import android.content.Context;
import android.text.TextUtils;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.Comment;
import com.bravero.webser.activity.api.QuickLike;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.growth.api.GrowthData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.tv.SmileyParser;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An activity (a post) as the timeline shows it: its time, its photos, its video or its audio,
 * its comments and quick likes.
 */
public class ActiListItem extends Common.Item {
    /** Activity item types. */
    private static final int ITEM_PHOTO = 0;
    private static final int ITEM_VIDEO = 1;
    private static final int ITEM_AUDIO = 2;
    private static final int ITEM_GROWTH = 3;

    public long actId;
    public Date time;
    /** 1 when the post is a video, 2 audio, 3 a growth record, 0 photos. */
    public int actiType;
    /** The growth record of a growth post. */
    public GrowthData growthData;
    public List<ItemPhoto> photoList;
    public ItemPhoto video;
    /** The audio's LocalFileData when localAudio, else its FileData; null without audio. */
    public Object audioData;
    public boolean localAudio;
    /** Day of the baby's life the post is on, from 1; set by the timeline. */
    public int days;
    /** The label the timeline shows for that day. */
    public String festival;
    /** The post's text and the name of who posted it. */
    public String des;
    public String ownerName;
    /** The post's comments and quick likes; praiseNum counts both. */
    public List<ActCommentItem> commentList;
    public List<QuickLikeItem> likeList;
    public int praiseNum;
    /** The upload state of a local post (ActivityMgr.LocalObjectStatus); 0 on the server. */
    public int actState;

    /** A photo or video of a post. */
    public static class ItemPhoto {
        public long id;
        /** The file data as JSON, and parsed: LocalFileData when local, else FileData. */
        public String gsonData;
        public Object fileData;
        public boolean local;
        public boolean isVideo;
        /** The size the image is asked for. */
        public int displayWidth;
        public int displayHeight;
        public String url;
        public String cachedFile;
        /** 1 once the image has been loaded from cachedFile. */
        public int loadState;
        public Object loadTag;
        /** The photo gallery's page kind: 0 a photo or video (told apart by isVideo), 1 audio. */
        public int type;

        public ItemPhoto(long id) {
            this.id = id;
        }

        /** A gallery page of the kind; the gallery sets its id. */
        public ItemPhoto(int type) {
            this.type = type;
        }
    }

    public ActiListItem(Context context, BabyData baby, Activity act, int type) {
        super(type);
        update(act, baby, context);
    }

    public void update(Activity act, BabyData baby, Context context) {
        actId = act.getActid() != null ? act.getActid() : 0L;
        time = act.getActiTime();
        actiType = 0;
        video = null;
        audioData = null;
        localAudio = false;
        growthData = null;
        List<ItemPhoto> photos = new ArrayList<ItemPhoto>();
        List<ActivityItem> items = act.getItemList();
        if (items != null) {
            for (ActivityItem item : items) {
                if (item == null || item.getType() == null) {
                    continue;
                }
                int itemType = item.getType();
                if (itemType == ITEM_PHOTO || itemType == ITEM_VIDEO) {
                    ItemPhoto photo = newPhoto(item, itemType == ITEM_VIDEO);
                    if (itemType == ITEM_VIDEO) {
                        video = photo;
                        actiType = 1;
                    } else {
                        photos.add(photo);
                    }
                } else if (itemType == ITEM_AUDIO) {
                    localAudio = ActivityMgr.isLocal(item);
                    try {
                        audioData = GsonUtil.createGson().fromJson(item.getData(),
                                localAudio ? LocalFileData.class : FileData.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (actiType == 0) {
                        actiType = 2;
                    }
                } else if (itemType == ITEM_GROWTH) {
                    growthData = Utils.isSt(act);
                    actiType = 3;
                }
            }
        }
        photoList = photos;
        actState = act.getLocal() != null ? act.getLocal() : 0;
        des = act.getDes();
        ownerName = act.getOwnerName();
        commentList = new ArrayList<ActCommentItem>();
        if (act.getCommentList() != null) {
            for (Comment comment : act.getCommentList()) {
                if (comment != null) {
                    commentList.add(new ActCommentItem(comment, 0, false, context));
                }
            }
        }
        likeList = new ArrayList<QuickLikeItem>();
        if (act.getLikeList() != null) {
            for (QuickLike like : act.getLikeList()) {
                if (like != null) {
                    likeList.add(new QuickLikeItem(like));
                }
            }
        }
        praiseNum = commentList.size() + likeList.size();
    }

    private static ItemPhoto newPhoto(ActivityItem item, boolean isVideo) {
        ItemPhoto photo = new ItemPhoto(item.getItemid() != null ? item.getItemid() : 0L);
        photo.isVideo = isVideo;
        photo.gsonData = item.getData();
        photo.local = ActivityMgr.isLocal(item);
        return photo;
    }

    /**
     * The name a comment or like of the user on the baby shows: the user's title for the baby,
     * else the user's screen name.
     */
    public static String getLocalCommentOwner(long uid, long bid) {
        BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
        if (baby != null && baby.getRelationship() != null) {
            String title = Utils.getTitleByRelationship(baby.getRelationship());
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        UserData user = BTEngine.singleton().getUserMgr().getUserDataByUID(uid);
        return user != null ? user.getScreenName() : null;
    }

    /** A comment of a post as the list shows it. */
    public static class ActCommentItem extends Common.Item {
        /** Longer texts are cut in the list; the full text shows on request. */
        private static final int MAX_SHOWN_LENGTH = 100;

        public long cid;
        public long actid;
        public long owner;
        public String ownerName;
        /** The text with smileys, and as typed. */
        public CharSequence text;
        public String oriText;
        public Date createTime;
        /** JSON array of the names replied to. */
        public String replytoName;
        /** 0 a text comment, 1 another kind. */
        public int commentType;
        /** Added after the list was cut at its first comments. */
        public boolean isAfterMore;
        public boolean isToolong;

        public ActCommentItem(Comment comment, int type, boolean afterMore, Context context) {
            super(type);
            cid = comment.getCid() != null ? comment.getCid() : 0;
            actid = comment.getActid() != null ? comment.getActid() : 0;
            owner = comment.getOwner() != null ? comment.getOwner() : 0;
            createTime = comment.getCreateTime();
            replytoName = comment.getReplytoName();
            commentType = comment.getType() != null ? comment.getType() : 0;
            isAfterMore = afterMore;
            oriText = comment.getText();
            if (oriText != null) {
                isToolong = oriText.length() > MAX_SHOWN_LENGTH;
                String shown = isToolong ? oriText.substring(0, MAX_SHOWN_LENGTH) + "..." : oriText;
                text = context != null ? SmileyParser.getInstance().addSmileySpans(context, shown, true) : shown;
            }
            UserData user = BTEngine.singleton().getUserMgr().getUserDataByUID(owner);
            ownerName = user != null ? user.getScreenName() : null;
        }
    }

    /** A quick like of a post. */
    public static class QuickLikeItem {
        public long kid;
        public long owner;
        /** 1 cute, 2 love, 3 embarrassed, 4 smile. */
        public int likeType;

        public QuickLikeItem(QuickLike like) {
            owner = like.getOwner() != null ? like.getOwner() : 0;
            likeType = like.getType() != null ? like.getType() : 0;
        }
    }

    /** A comment kept on the device with its post until the post is on the server. */
    public static class CommentEx {
        private long id;
        private Activity activity;
        private Comment comment;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public Comment getComment() {
            return comment;
        }

        public void setComment(Comment comment) {
            this.comment = comment;
        }
    }

    /** A quick like kept on the device with its post until the post is on the server. */
    public static class QuickLikeEx {
        private long id;
        private Activity activity;
        private QuickLike quickLike;

        public void setId(long id) {
            this.id = id;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public QuickLike getQuickLike() {
            return quickLike;
        }

        public void setQuickLike(QuickLike quickLike) {
            this.quickLike = quickLike;
        }
    }
}
