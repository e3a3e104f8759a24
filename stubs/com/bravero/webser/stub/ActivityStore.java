// Stand-in for the app's API server: the babies' posts with their comments, quick likes and favourite items, in memory.
package com.bravero.webser.stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.ActivityStatis;
import com.bravero.webser.activity.api.ActivityStatisListRes;
import com.bravero.webser.activity.api.Comment;
import com.bravero.webser.activity.api.QuickLike;
import com.bravero.webser.exception.RcException;

/**
 * Posts of the babies a user is bound to (StubStore.RC_NOT_RELATIVE otherwise), starting with
 * those of the seed. A post has items (0 photo, 1 video, 2 audio: the file data of an uploaded
 * file), a text, comments and quick likes (one per user); items can be a baby's favourites.
 * Answers are copies.
 */
public class ActivityStore {

	static final int RC_EMPTY_ACTIVITY = 8001;
	static final int RC_NO_ACTIVITY = 8002;
	static final int RC_NO_COMMENT = 8003;
	/** How many posts a month's statistics carry. */
	private static final int STATIS_ACTS = 3;

	private static final int ITEM_PHOTO = 0;
	private static final int ITEM_VIDEO = 1;
	private static final int ITEM_AUDIO = 2;

	private final StubStore store;
	private final Map<Long, Activity> activities = new LinkedHashMap<Long, Activity>();
	/** Favourite items by baby, as "actid:itemid". */
	private final Map<Long, Set<String>> favors = new HashMap<Long, Set<String>>();
	private long lastActid;
	private long lastItemid;
	private long lastCid;

	private static final Comparator<Activity> NEWEST_FIRST = new Comparator<Activity>() {
		@Override
		public int compare(Activity a, Activity b) {
			int c = Long.compare(time(b), time(a));
			return c != 0 ? c : Long.compare(b.getActid(), a.getActid());
		}
	};

	public ActivityStore(StubStore store) {
		this.store = store;
		for (Activity act : store.getSeedActivities()) {
			lastActid = Math.max(lastActid, act.getActid() != null ? act.getActid() : 0);
			if (act.getItemList() != null) {
				for (ActivityItem item : act.getItemList())
					lastItemid = Math.max(lastItemid, item.getItemid() != null ? item.getItemid() : 0);
			}
		}
		for (Activity act : store.getSeedActivities()) {
			if (act.getActid() == null)
				act.setActid(++lastActid);
			prepare(act);
			activities.put(act.getActid(), act);
			store.countPosts(act.getBID(), 1);
		}
	}

	private static long time(Activity act) {
		return act.getActiTime() != null ? act.getActiTime().getTime() : 0;
	}

	/** Ids for new items, the media flags and counts; the items are on the server. */
	private void prepare(Activity act) {
		boolean photo = false;
		boolean video = false;
		boolean audio = false;
		if (act.getItemList() == null)
			act.setItemList(new ArrayList<ActivityItem>());
		for (ActivityItem item : act.getItemList()) {
			if (item.getItemid() == null)
				item.setItemid(++lastItemid);
			item.setActid(act.getActid());
			item.setLocal(null);
			Integer type = item.getType();
			photo |= type != null && type == ITEM_PHOTO;
			video |= type != null && type == ITEM_VIDEO;
			audio |= type != null && type == ITEM_AUDIO;
		}
		act.setItemNum(act.getItemList().size());
		act.setHasPhoto(photo);
		act.setHasVideo(video);
		act.setHasAudio(audio);
		act.setLocal(null);
		if (act.getCommentList() == null)
			act.setCommentList(new ArrayList<Comment>());
		if (act.getLikeList() == null)
			act.setLikeList(new ArrayList<QuickLike>());
	}

	private static Activity copy(Activity act) {
		return JsonController.GSON.fromJson(JsonController.GSON.toJson(act), Activity.class);
	}

	private Activity find(long uid, long actid) {
		Activity act = activities.get(actid);
		if (act == null)
			throw new RcException(RC_NO_ACTIVITY);
		store.getBabyOf(uid, act.getBID());
		return act;
	}

	private static boolean matches(Activity act, boolean hasPhoto, boolean hasVideo, boolean hasAudio) {
		if (hasPhoto && hasVideo && hasAudio)
			return true;
		return (hasPhoto && Boolean.TRUE.equals(act.getHasPhoto())) || (hasVideo && Boolean.TRUE.equals(act.getHasVideo()))
				|| (hasAudio && Boolean.TRUE.equals(act.getHasAudio()));
	}

	/**
	 * The baby's posts with a time in [start, end] (either may be null), of the media asked,
	 * newest first (oldest first when ascending), at most count. The scope "babyLiked" takes only
	 * posts with favourite items.
	 */
	public synchronized List<Activity> getList(long uid, long bid, String scope, Long start, Long end, int count,
			boolean ascending, boolean hasPhoto, boolean hasVideo, boolean hasAudio) {
		store.getBabyOf(uid, bid);
		List<Activity> all = new ArrayList<Activity>();
		for (Activity act : activities.values()) {
			long t = time(act);
			if (act.getBID() != bid || (start != null && t < start) || (end != null && t > end))
				continue;
			if (!matches(act, hasPhoto, hasVideo, hasAudio))
				continue;
			if ("babyLiked".equals(scope) && !hasFavor(bid, act))
				continue;
			all.add(act);
		}
		Collections.sort(all, NEWEST_FIRST);
		if (ascending)
			Collections.reverse(all);
		List<Activity> list = new ArrayList<Activity>();
		for (int i = 0; i < all.size() && i < count; i++)
			list.add(copy(all.get(i)));
		return list;
	}

	private boolean hasFavor(long bid, Activity act) {
		Set<String> set = favors.get(bid);
		if (set != null) {
			for (String key : set) {
				if (key.startsWith(act.getActid() + ":"))
					return true;
			}
		}
		return false;
	}

	/** A new post of the user; one with no item and no text is refused. */
	public synchronized Activity add(long uid, Activity act) {
		if (act.getBID() == null)
			throw new RcException(RC_EMPTY_ACTIVITY);
		store.getBabyOf(uid, act.getBID());
		boolean noItems = act.getItemList() == null || act.getItemList().isEmpty();
		if (noItems && (act.getDes() == null || act.getDes().trim().isEmpty()))
			throw new RcException(RC_EMPTY_ACTIVITY);
		act.setActid(++lastActid);
		act.setOwner(uid);
		Date now = new Date();
		if (act.getActiTime() == null)
			act.setActiTime(now);
		act.setCreateTime(now);
		act.setUpdateTime(now);
		act.setCommentList(null);
		act.setLikeList(null);
		prepare(act);
		activities.put(act.getActid(), act);
		store.countPosts(act.getBID(), 1);
		return copy(act);
	}

	/** The post's text, time, privacy and items as given; comments and likes stay. */
	public synchronized Activity update(long uid, Activity changed) {
		if (changed.getActid() == null)
			throw new RcException(RC_NO_ACTIVITY);
		Activity act = find(uid, changed.getActid());
		boolean noItems = changed.getItemList() == null || changed.getItemList().isEmpty();
		if (noItems && (changed.getDes() == null || changed.getDes().trim().isEmpty()))
			throw new RcException(RC_EMPTY_ACTIVITY);
		act.setDes(changed.getDes());
		if (changed.getActiTime() != null)
			act.setActiTime(changed.getActiTime());
		act.setPrivacy(changed.getPrivacy());
		act.setVisible(changed.getVisible());
		act.setItemList(changed.getItemList());
		act.setUpdateTime(new Date());
		prepare(act);
		return copy(act);
	}

	public synchronized void remove(long uid, long actid) {
		Activity act = find(uid, actid);
		activities.remove(actid);
		store.countPosts(act.getBID(), -1);
		Set<String> set = favors.get(act.getBID());
		if (set != null) {
			for (Iterator<String> it = set.iterator(); it.hasNext();) {
				if (it.next().startsWith(actid + ":"))
					it.remove();
			}
		}
	}

	public synchronized Activity addComment(long uid, Comment comment) {
		if (comment.getActid() == null)
			throw new RcException(RC_NO_ACTIVITY);
		Activity act = find(uid, comment.getActid());
		comment.setCid(++lastCid);
		comment.setOwner(uid);
		comment.setCreateTime(new Date());
		act.getCommentList().add(comment);
		return copy(act);
	}

	public synchronized Activity removeComment(long uid, long actid, long cid) {
		Activity act = find(uid, actid);
		for (Iterator<Comment> it = act.getCommentList().iterator(); it.hasNext();) {
			if (it.next().getCid() == cid) {
				it.remove();
				return copy(act);
			}
		}
		throw new RcException(RC_NO_COMMENT);
	}

	/** The user's quick like of the type; it replaces the user's earlier one. */
	public synchronized Activity addQuickLike(long uid, QuickLike like) {
		if (like.getActid() == null)
			throw new RcException(RC_NO_ACTIVITY);
		Activity act = find(uid, like.getActid());
		removeLikeOf(act, uid);
		like.setOwner(uid);
		act.getLikeList().add(like);
		return copy(act);
	}

	public synchronized Activity removeQuickLike(long uid, QuickLike like) {
		if (like.getActid() == null)
			throw new RcException(RC_NO_ACTIVITY);
		Activity act = find(uid, like.getActid());
		removeLikeOf(act, uid);
		return copy(act);
	}

	private static void removeLikeOf(Activity act, long uid) {
		for (Iterator<QuickLike> it = act.getLikeList().iterator(); it.hasNext();) {
			QuickLike like = it.next();
			if (like.getOwner() != null && like.getOwner() == uid)
				it.remove();
		}
	}

	/** Marks (or unmarks) an item of a post as one of the baby's favourites. */
	public synchronized void setFavor(long uid, long actid, long itemid, boolean favor) {
		Activity act = find(uid, actid);
		Set<String> set = favors.get(act.getBID());
		if (set == null) {
			set = new HashSet<String>();
			favors.put(act.getBID(), set);
		}
		if (favor)
			set.add(actid + ":" + itemid);
		else
			set.remove(actid + ":" + itemid);
	}

	/**
	 * The baby's posts of the media asked, counted by month (date year * 100 + month), newest
	 * month first, each with its newest posts; only months before year/month when those are
	 * given, at most count months. With the newest photo, video and favourite posts.
	 */
	public synchronized ActivityStatisListRes getMediaStatis(long uid, long bid, int year, int month, int count,
			boolean hasPhoto, boolean hasVideo, boolean hasAudio) {
		store.getBabyOf(uid, bid);
		Integer before = year > 0 && month > 0 ? year * 100 + month + 1 : null;
		ActivityStatisListRes res = new ActivityStatisListRes();
		res.setList(statis(bid, before, count, hasPhoto, hasVideo, hasAudio));
		for (Activity act : sorted(bid)) {
			if (res.getLatestPhotoAct() == null && Boolean.TRUE.equals(act.getHasPhoto()))
				res.setLatestPhotoAct(copy(act));
			if (res.getLatestVideoAct() == null && Boolean.TRUE.equals(act.getHasVideo()))
				res.setLatestVideoAct(copy(act));
			if (res.getLatestLikeAct() == null && hasFavor(bid, act))
				res.setLatestLikeAct(copy(act));
		}
		return res;
	}

	/** The baby's posts counted by month: of the year (all months at year 0), of one month given. */
	public synchronized List<ActivityStatis> getStatis(long uid, long bid, int year, int month) {
		store.getBabyOf(uid, bid);
		List<ActivityStatis> list = statis(bid, null, Integer.MAX_VALUE, true, true, true);
		for (Iterator<ActivityStatis> it = list.iterator(); it.hasNext();) {
			int date = it.next().getDate();
			if ((year > 0 && date / 100 != year) || (month > 0 && date % 100 != month))
				it.remove();
		}
		return list;
	}

	private List<Activity> sorted(long bid) {
		List<Activity> list = new ArrayList<Activity>();
		for (Activity act : activities.values()) {
			if (act.getBID() == bid)
				list.add(act);
		}
		Collections.sort(list, NEWEST_FIRST);
		return list;
	}

	private List<ActivityStatis> statis(long bid, Integer before, int count,
			boolean hasPhoto, boolean hasVideo, boolean hasAudio) {
		LinkedHashMap<Integer, ActivityStatis> months = new LinkedHashMap<Integer, ActivityStatis>();
		Calendar calendar = Calendar.getInstance();
		for (Activity act : sorted(bid)) {
			if (!matches(act, hasPhoto, hasVideo, hasAudio))
				continue;
			calendar.setTimeInMillis(time(act));
			int date = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
			if (before != null && date >= before)
				continue;
			ActivityStatis statis = months.get(date);
			if (statis == null) {
				if (months.size() >= count)
					break;
				statis = new ActivityStatis();
				statis.setBid(bid);
				statis.setDate(date);
				statis.setCount(0);
				statis.setPhotoNum(0);
				statis.setVideoNum(0);
				statis.setAudioNum(0);
				statis.setActList(new ArrayList<Activity>());
				statis.setUpdateTime(act.getUpdateTime());
				months.put(date, statis);
			}
			statis.setCount(statis.getCount() + 1);
			for (ActivityItem item : act.getItemList()) {
				Integer type = item.getType();
				if (type == null)
					continue;
				if (type == ITEM_PHOTO)
					statis.setPhotoNum(statis.getPhotoNum() + 1);
				else if (type == ITEM_VIDEO)
					statis.setVideoNum(statis.getVideoNum() + 1);
				else if (type == ITEM_AUDIO)
					statis.setAudioNum(statis.getAudioNum() + 1);
			}
			if (statis.getActList().size() < STATIS_ACTS)
				statis.getActList().add(copy(act));
		}
		return new ArrayList<ActivityStatis>(months.values());
	}
}
