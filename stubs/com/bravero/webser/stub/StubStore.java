// Stand-in for the app's API server: its family data (users, babies, relatives, invite codes), in memory.
package com.bravero.webser.stub;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bravero.webser.auth.AppData;
import com.bravero.webser.auth.AppSessionData;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.exception.RcException;
import com.bravero.webser.user.api.UserData;

public class StubStore {

	static class Seed {
		List<AppData> apps;
		String webClientAppKey;
		List<UserData> users;
		List<BabyData> babies;
		List<Relative> relatives;
		List<InviteCode> inviteCodes;
	}

	static class Relative {
		long uid;
		long bid;
	}

	static class InviteCode {
		String code;
		long bid;
		boolean reusable;
	}

	private final Seed seed;
	private final Map<Long, UserData> users = new HashMap<Long, UserData>();
	private final Map<Long, BabyData> babies = new HashMap<Long, BabyData>();
	private final Map<Long, Set<Long>> relatives = new HashMap<Long, Set<Long>>();
	private final Map<String, InviteCode> inviteCodes = new HashMap<String, InviteCode>();
	private long lastUid;

	private StubStore(Seed seed) {
		this.seed = seed;
		for (UserData user : seed.users) {
			users.put(user.getUID(), user);
			lastUid = Math.max(lastUid, user.getUID());
		}
		for (BabyData baby : seed.babies)
			babies.put(baby.getBID(), baby);
		for (Relative relative : seed.relatives)
			babiesOf(relative.uid).add(relative.bid);
		for (InviteCode code : seed.inviteCodes)
			inviteCodes.put(code.code, code);
	}

	/** Loads seed.json from the class path, beside this class. */
	public static StubStore load() {
		try (Reader in = new InputStreamReader(StubStore.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			return new StubStore(JsonController.GSON.fromJson(in, Seed.class));
		} catch (java.io.IOException e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	public List<AppData> getApps() {
		return seed.apps;
	}

	public String getWebClientAppKey() {
		return seed.webClientAppKey;
	}

	/**
	 * Binds the session's user to the baby of an invite code; a session without a user gets a
	 * new one. Unknown or used code: 7002; already bound: 7001.
	 */
	public synchronized BabyData useInviteCode(AppSessionData session, String code) {
		InviteCode invite = code == null ? null : inviteCodes.get(code);
		if (invite == null)
			throw new RcException(7002);
		if (session.getUID() == null)
			session.setUID(newUser().getUID());
		if (!babiesOf(session.getUID()).add(invite.bid))
			throw new RcException(7001);
		if (!invite.reusable)
			inviteCodes.remove(code);
		return babies.get(invite.bid);
	}

	public synchronized UserData getUser(long uid) {
		return users.get(uid);
	}

	private UserData newUser() {
		UserData user = new UserData();
		user.setUID(++lastUid);
		users.put(user.getUID(), user);
		return user;
	}

	private Set<Long> babiesOf(long uid) {
		Set<Long> bids = relatives.get(uid);
		if (bids == null) {
			bids = new HashSet<Long>();
			relatives.put(uid, bids);
		}
		return bids;
	}
}
