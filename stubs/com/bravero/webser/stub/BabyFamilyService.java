// Stand-in for the app's API server: the signed-in user's babies and their families (/baby/new, /baby/relative/...).
package com.bravero.webser.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthService;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.BabyDataRes;
import com.bravero.webser.baby.api.BabyListRes;
import com.bravero.webser.baby.api.NewBabyRes;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.baby.api.RelativeListRes;
import com.bravero.webser.baby.api.RelativeRecommend;
import com.bravero.webser.baby.api.RelativeRecommendListRes;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserData;

/**
 * /baby/new (param title, body the BabyData), /baby/list/get, /baby/info/update (body the
 * BabyData), /baby/invitation/code/reset (param bid); /baby/relative/list/get (param bid),
 * /baby/relative/add (params bid, uid, body the Relative), /baby/relative/remove (params bid, uid),
 * /baby/relative/info/update (body the Relative), /baby/relative/recommend/get (params bid,
 * count, startTime), /baby/relative/recommend/clean (param bid) and /baby/visit (param bid).
 */
public class BabyFamilyService extends JsonController {

	private final AuthService authService;
	private final StubStore store;

	public BabyFamilyService(AuthService authService, StubStore store) {
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String path = request.getRequestURI();
		long uid = authService.getSession().getUID();
		if (path.equals("/baby/new")) {
			Relative relative = store.newBaby(uid, read(request, BabyData.class), request.getParameter("title"));
			NewBabyRes res = new NewBabyRes();
			res.setBID(relative.getBID());
			res.setRelative(relative);
			return res;
		} else if (path.equals("/baby/list/get")) {
			BabyListRes res = new BabyListRes();
			res.setList(store.listBabies(uid));
			return res;
		} else if (path.equals("/baby/info/update")) {
			BabyDataRes res = new BabyDataRes();
			res.setBabyData(store.updateBaby(uid, read(request, BabyData.class)));
			return res;
		} else if (path.equals("/baby/invitation/code/reset")) {
			BabyDataRes res = new BabyDataRes();
			res.setBabyData(store.resetInviteCode(uid, bid(request)));
			return res;
		} else if (path.equals("/baby/relative/remove")) {
			store.removeRelative(uid, bid(request), Long.parseLong(request.getParameter("uid")));
			return new CommonRes();
		} else if (path.equals("/baby/relative/recommend/get")) {
			String start = request.getParameter("startTime");
			List<RelativeRecommend> list = store.recommendations(uid, bid(request),
					start == null ? null : new Date(Long.parseLong(start)), Integer.parseInt(request.getParameter("count")));
			List<UserData> users = new ArrayList<UserData>();
			for (RelativeRecommend recommend : list)
				users.add(store.getUser(recommend.getRecUid()));
			RelativeRecommendListRes res = new RelativeRecommendListRes();
			res.setList(list);
			res.setUserList(users);
			return res;
		} else if (path.equals("/baby/relative/recommend/clean")) {
			store.cleanRecommendations(uid, bid(request));
			return new CommonRes();
		} else if (path.equals("/baby/visit")) {
			store.visitBaby(uid, bid(request));
			return new CommonRes();
		}
		// the family lists: /baby/relative/list/get, and after /baby/relative/add and /info/update
		long bid;
		if (path.equals("/baby/relative/add")) {
			bid = bid(request);
			store.addRelative(uid, bid, Long.parseLong(request.getParameter("uid")), read(request, Relative.class));
		} else if (path.equals("/baby/relative/info/update")) {
			Relative relative = read(request, Relative.class);
			store.updateRelative(uid, relative);
			bid = relative.getBID();
		} else {
			bid = bid(request);
		}
		RelativeListRes res = new RelativeListRes();
		res.setList(store.relativesOf(uid, bid));
		return res;
	}

	private static long bid(HttpServletRequest request) {
		return Long.parseLong(request.getParameter("bid"));
	}
}
