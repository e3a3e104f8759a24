// Stand-in for the app's API server: the babies' posts (/acti/...), their comments, quick likes and favourites.
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityListRes;
import com.bravero.webser.activity.api.ActivityStatisListRes;
import com.bravero.webser.activity.api.Comment;
import com.bravero.webser.activity.api.NewActivityRes;
import com.bravero.webser.activity.api.QuickLike;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;

/**
 * /acti/get (bid, count, start and end in ms, sort ASC, hasPhoto/hasVideo/hasAudio, scope),
 * /acti/album/statis/get (bid, count, year and month to page, the media flags), /acti/statis/get
 * (bid, year, month); /acti/new and /acti/update (body the post), /acti/del (actid);
 * /acti/comment/add (body the comment), /acti/comment/del (actid, cid); /acti/quicklike/add and
 * /acti/quicklike/del (body the like); /acti/item/like/add and /acti/item/like/del (actid,
 * itemid). Changes of a post answer the post.
 */
public class ActivityService extends JsonController {

	private final AuthService authService;
	private final ActivityStore activities;

	public ActivityService(AuthService authService, ActivityStore activities) {
		this.authService = authService;
		this.activities = activities;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String path = request.getRequestURI();
		long uid = authService.getSession().getUID();
		if (path.equals("/acti/get")) {
			ActivityListRes res = new ActivityListRes();
			res.setList(activities.getList(uid, longParam(request, "bid"), request.getParameter("scope"),
					optLong(request, "start"), optLong(request, "end"), intParam(request, "count", 20),
					"ASC".equals(request.getParameter("sort")), flag(request, "hasPhoto"), flag(request, "hasVideo"),
					flag(request, "hasAudio")));
			return res;
		}
		if (path.equals("/acti/album/statis/get")) {
			return activities.getMediaStatis(uid, longParam(request, "bid"), intParam(request, "year", 0),
					intParam(request, "month", 0), intParam(request, "count", 200), flag(request, "hasPhoto"),
					flag(request, "hasVideo"), flag(request, "hasAudio"));
		}
		if (path.equals("/acti/statis/get")) {
			ActivityStatisListRes res = new ActivityStatisListRes();
			res.setList(activities.getStatis(uid, longParam(request, "bid"), intParam(request, "year", 0),
					intParam(request, "month", 0)));
			return res;
		}
		if (path.equals("/acti/del")) {
			activities.remove(uid, longParam(request, "actid"));
			return new CommonRes();
		}
		if (path.equals("/acti/item/like/add") || path.equals("/acti/item/like/del")) {
			activities.setFavor(uid, longParam(request, "actid"), longParam(request, "itemid"), path.endsWith("/add"));
			return new CommonRes();
		}
		NewActivityRes res = new NewActivityRes();
		if (path.equals("/acti/new")) {
			res.setActi(activities.add(uid, read(request, Activity.class)));
		} else if (path.equals("/acti/update")) {
			res.setActi(activities.update(uid, read(request, Activity.class)));
		} else if (path.equals("/acti/comment/add")) {
			res.setActi(activities.addComment(uid, read(request, Comment.class)));
		} else if (path.equals("/acti/comment/del")) {
			res.setActi(activities.removeComment(uid, longParam(request, "actid"), longParam(request, "cid")));
		} else if (path.equals("/acti/quicklike/add")) {
			res.setActi(activities.addQuickLike(uid, read(request, QuickLike.class)));
		} else if (path.equals("/acti/quicklike/del")) {
			res.setActi(activities.removeQuickLike(uid, read(request, QuickLike.class)));
		}
		return res;
	}

	private static long longParam(HttpServletRequest request, String name) {
		return Long.parseLong(request.getParameter(name));
	}

	private static Long optLong(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? null : Long.valueOf(value);
	}

	private static int intParam(HttpServletRequest request, String name, int def) {
		String value = request.getParameter(name);
		return value == null ? def : Integer.parseInt(value);
	}

	/** A media flag; absent means yes. */
	private static boolean flag(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null || Boolean.parseBoolean(value);
	}
}
