// Stand-in for the app's API server: its family data (users, babies, relatives, invite codes), in memory.
package com.bravero.webser.stub;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.adscreen.api.AdScreen;
import com.bravero.webser.auth.AppData;
import com.bravero.webser.auth.AppSessionData;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.RelationshipCode;
import com.bravero.webser.file.api.FileConfigRes;
import com.bravero.webser.baby.api.RelativeRecommend;
import com.bravero.webser.exception.RcException;
import com.bravero.webser.remind.api.UserRemindConfig;
import com.bravero.webser.user.api.UserData;

public class StubStore {

	static class Seed {
		List<AppData> apps;
		String webClientAppKey;
		List<UserData> users;
		List<BabyData> babies;
		List<Relative> relatives;
		List<InviteCode> inviteCodes;
		List<AppVersion> appVersions;
		ArrayList<RelationshipCode> relationships;
		List<AdScreen> adScreens;
		Map<String, String> adImages;
		FileConfigRes fileConfig;
		List<StoredFile> files;
		List<Activity> activities;
	}

	/** A file the farm serves: a picture drawn in color, or a media file of the media folder. */
	public static class StoredFile {
		public long fid;
		public String secret;
		public int width;
		public int height;
		public String color;
		public String media;
		/** The bytes of an uploaded file, in its own extension ext. */
		public byte[] bytes;
		public String ext;
	}

	/** A user bound to a baby, with the title, relationship and right they hold in its family. */
	static class Relative {
		long uid;
		long bid;
		String title;
		Integer relationship;
		Integer right;
	}

	/** A code that binds to the baby, as the relationship and right it gives (when it names them). */
	static class InviteCode {
		String code;
		long bid;
		boolean reusable;
		Integer relationship;
		Integer right;
	}

	/** The newest version of an app (btime.android.tv, btve.android). */
	static class AppVersion {
		String app;
		Integer versionCode;
		String downloadUrl;
		String des;
	}

	/** A feedback as it reached the server; uid is null when the device was signed out. */
	public static class Feedback {
		public final Long uid;
		public final String content;

		Feedback(Long uid, String content) {
			this.uid = uid;
			this.content = content;
		}
	}

	private final Seed seed;
	private final Map<Long, UserData> users = new HashMap<Long, UserData>();
	private final Map<Long, BabyData> babies = new HashMap<Long, BabyData>();
	private final Map<Long, Set<Long>> relatives = new HashMap<Long, Set<Long>>();
	private final Map<String, InviteCode> inviteCodes = new HashMap<String, InviteCode>();
	// Accounts: passwords apart from the user data the API answers; phone codes sent, by phone.
	private final Map<Long, String> passwords = new HashMap<Long, String>();
	private final Map<String, PhoneCode> phoneCodes = new HashMap<String, PhoneCode>();
	private final Random random = new Random();
	private long lastUid;
	// Settings: feedback received, reminder switches by user, ad visits by ad id.
	private final List<Feedback> feedbacks = new ArrayList<Feedback>();
	private final Map<Long, UserRemindConfig> remindConfigs = new HashMap<Long, UserRemindConfig>();
	private final Map<Integer, Integer> adVisits = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> recommendations = new HashMap<Integer, Integer>();
	// Files uploaded, by id; ids go on after the seed's.
	private final Map<Long, StoredFile> uploads = new HashMap<Long, StoredFile>();
	private long lastFid;

	private StubStore(Seed seed) {
		this.seed = seed;
		for (UserData user : seed.users) {
			users.put(user.getUID(), user);
			lastUid = Math.max(lastUid, user.getUID());
		}
		for (BabyData baby : seed.babies)
			babies.put(baby.getBID(), baby);
		for (Relative relative : seed.relatives) {
			babiesOf(relative.uid).add(relative.bid);
			joinFamily(relative.bid, relative.uid, relative.relationship, relative.title, relative.right);
		}
		for (InviteCode code : seed.inviteCodes)
			inviteCodes.put(code.code, code);
		if (seed.files != null) {
			for (StoredFile file : seed.files)
				lastFid = Math.max(lastFid, file.fid);
		}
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
			invite = babyInviteCode(code);
		if (invite == null)
			throw new RcException(7002);
		if (session.getUID() == null)
			session.setUID(newUser().getUID());
		if (!babiesOf(session.getUID()).add(invite.bid))
			throw new RcException(7001);
		if (!invite.reusable)
			inviteCodes.remove(code);
		joinFamily(invite.bid, session.getUID(), invite.relationship, null, invite.right);
		return babyFor(session.getUID(), invite.bid);
	}

	public synchronized UserData getUser(long uid) {
		return users.get(uid);
	}

	// Account errors.
	static final int RC_UNKNOWN_ACCOUNT = 2001;
	static final int RC_WRONG_PASSWORD = 2002;
	static final int RC_ACCOUNT_TAKEN = 2003;
	static final int RC_INVALID_PHONE = 2004;
	static final int RC_WRONG_CODE = 2005;
	static final int RC_INVALID_EMAIL = 2006;
	static final int RC_NO_PASSWORD = 2016;

	static class PhoneCode {
		String code;
		boolean checked;
	}

	public static boolean isPhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** A new 6-digit code for the phone, written to the log in place of a text message. */
	public synchronized void sendPhoneCode(String phone) {
		if (!isPhone(phone))
			throw new RcException(RC_INVALID_PHONE);
		PhoneCode sent = new PhoneCode();
		sent.code = String.format("%06d", random.nextInt(1000000));
		phoneCodes.put(phone, sent);
		JsonController.logger.info("SMS to " + phone + ": verification code " + sent.code);
	}

	/** The code sent to the phone, marked checked; wrong or none: RC_WRONG_CODE. */
	public synchronized void checkPhoneCode(String phone, String code) {
		PhoneCode sent = phone == null ? null : phoneCodes.get(phone);
		if (sent == null || !sent.code.equals(code))
			throw new RcException(RC_WRONG_CODE);
		sent.checked = true;
	}

	/** Uses up the phone's code: the one given, or with none given the one checked before. */
	private void usePhoneCode(String phone, String code) {
		PhoneCode sent = phone == null ? null : phoneCodes.get(phone);
		if (sent == null || (code == null ? !sent.checked : !sent.code.equals(code)))
			throw new RcException(RC_WRONG_CODE);
		phoneCodes.remove(phone);
	}

	public synchronized UserData findUser(String phoneOrEmail) {
		if (phoneOrEmail == null || phoneOrEmail.isEmpty())
			return null;
		for (UserData user : users.values()) {
			if (phoneOrEmail.equals(user.getPhone()) || phoneOrEmail.equalsIgnoreCase(user.getEmail()))
				return user;
		}
		return null;
	}

	public synchronized boolean hasPassword(long uid) {
		return passwords.containsKey(uid);
	}

	/**
	 * A new account with the phone (its code checked, or given) or email and the password. A
	 * phone another account holds moves to the new one only when its code is given.
	 */
	public synchronized UserData register(UserData data, String code) {
		String phone = data.getPhone();
		String email = data.getEmail();
		if (data.getPwd() == null || data.getPwd().length() < 6)
			throw new RcException(RC_WRONG_PASSWORD);
		if (phone != null) {
			if (!isPhone(phone))
				throw new RcException(RC_INVALID_PHONE);
			UserData holder = findUser(phone);
			if (holder != null && code == null)
				throw new RcException(RC_ACCOUNT_TAKEN);
			usePhoneCode(phone, code);
			if (holder != null)
				holder.setPhone(null);
		} else if (email == null || !email.contains("@")) {
			throw new RcException(RC_INVALID_EMAIL);
		} else if (findUser(email) != null) {
			throw new RcException(RC_ACCOUNT_TAKEN);
		}
		UserData user = newUser();
		user.setPhone(phone);
		user.setEmail(email);
		user.setScreenName(data.getScreenName());
		passwords.put(user.getUID(), data.getPwd());
		return user;
	}

	/** The account of the phone, signing in with the phone's code. */
	public synchronized UserData loginByCode(String phone, String code) {
		UserData user = findUser(phone);
		if (user == null)
			throw new RcException(RC_UNKNOWN_ACCOUNT);
		usePhoneCode(phone, code);
		return user;
	}

	/** Sets a new password with the phone's code; the account then signs in. */
	public synchronized UserData resetPasswordByCode(String phone, String code, String pwd) {
		UserData user = findUser(phone);
		if (user == null)
			throw new RcException(RC_UNKNOWN_ACCOUNT);
		if (pwd == null || pwd.length() < 6)
			throw new RcException(RC_WRONG_PASSWORD);
		usePhoneCode(phone, code);
		passwords.put(user.getUID(), pwd);
		return user;
	}

	/** The account of the phone or email whose password this is. */
	public synchronized UserData verifyPassword(String phoneOrEmail, String pwd) {
		UserData user = findUser(phoneOrEmail);
		if (user == null)
			throw new RcException(RC_UNKNOWN_ACCOUNT);
		if (pwd == null || !pwd.equals(passwords.get(user.getUID())))
			throw new RcException(RC_WRONG_PASSWORD);
		return user;
	}

	/** A new password, sent to the phone or email (the log stands in for both). */
	public synchronized void resetPassword(String phoneOrEmail) {
		UserData user = findUser(phoneOrEmail);
		if (user == null)
			throw new RcException(RC_UNKNOWN_ACCOUNT);
		String pwd = String.format("%08d", random.nextInt(100000000));
		passwords.put(user.getUID(), pwd);
		JsonController.logger.info("message to " + phoneOrEmail + ": new password " + pwd);
	}

	/** Changes the password; one already set must be given as old. */
	public synchronized void changePassword(long uid, String old, String pwd) {
		String current = passwords.get(uid);
		if (current != null && !current.equals(old))
			throw new RcException(RC_WRONG_PASSWORD);
		if (pwd == null || pwd.length() < 6)
			throw new RcException(RC_WRONG_PASSWORD);
		passwords.put(uid, pwd);
	}

	/** Stores the fields given; a new phone needs its code checked; one another account holds is refused. */
	public synchronized UserData updateProfile(long uid, UserData data) {
		UserData user = users.get(uid);
		if (data.getPhone() != null && !data.getPhone().equals(user.getPhone())) {
			if (!isPhone(data.getPhone()))
				throw new RcException(RC_INVALID_PHONE);
			if (findUser(data.getPhone()) != null)
				throw new RcException(RC_ACCOUNT_TAKEN);
			usePhoneCode(data.getPhone(), null);
			user.setPhone(data.getPhone());
		}
		if (data.getEmail() != null && !data.getEmail().equalsIgnoreCase(user.getEmail())) {
			if (!data.getEmail().contains("@"))
				throw new RcException(RC_INVALID_EMAIL);
			if (findUser(data.getEmail()) != null)
				throw new RcException(RC_ACCOUNT_TAKEN);
			user.setEmail(data.getEmail());
		}
		if (data.getPwd() != null)
			passwords.put(uid, data.getPwd());
		if (data.getScreenName() != null)
			user.setScreenName(data.getScreenName());
		if (data.getAvatar() != null)
			user.setAvatar(data.getAvatar());
		if (data.getGender() != null)
			user.setGender(data.getGender());
		if (data.getBirthday() != null)
			user.setBirthday(data.getBirthday());
		if (data.getProvince() != null)
			user.setProvince(data.getProvince());
		if (data.getCity() != null)
			user.setCity(data.getCity());
		if (data.getLocation() != null)
			user.setLocation(data.getLocation());
		if (data.getDes() != null)
			user.setDes(data.getDes());
		return user;
	}

	/** Binds the phone, by its code, to the account, taking it from any other; sets a password given. */
	public synchronized UserData rebindPhone(long uid, String phone, String code, String pwd) {
		usePhoneCode(phone, code);
		UserData holder = findUser(phone);
		if (holder != null)
			holder.setPhone(null);
		UserData user = users.get(uid);
		user.setPhone(phone);
		if (pwd != null)
			passwords.put(uid, pwd);
		return user;
	}

	/** Binds the email; an account without a password must set one with it (RC_NO_PASSWORD). */
	public synchronized UserData bindEmail(long uid, String email, String pwd) {
		if (email == null || !email.contains("@"))
			throw new RcException(RC_INVALID_EMAIL);
		UserData holder = findUser(email);
		if (holder != null && holder.getUID() != uid)
			throw new RcException(RC_ACCOUNT_TAKEN);
		if (pwd == null && !passwords.containsKey(uid))
			throw new RcException(RC_NO_PASSWORD);
		UserData user = users.get(uid);
		user.setEmail(email);
		if (pwd != null)
			passwords.put(uid, pwd);
		return user;
	}

	public synchronized void unbindPhone(long uid) {
		users.get(uid).setPhone(null);
	}

	public synchronized void unbindEmail(long uid) {
		users.get(uid).setEmail(null);
	}

	static final int RC_NOT_RELATIVE = 7003;

	/** The baby, when the user is bound to it; RC_NOT_RELATIVE otherwise. */
	public synchronized BabyData getBabyOf(long uid, long bid) {
		if (!babiesOf(uid).contains(bid) || babies.get(bid) == null)
			throw new RcException(RC_NOT_RELATIVE);
		return babies.get(bid);
	}

	static final int RC_EMPTY_FEEDBACK = 3001;

	public synchronized void addFeedback(Long uid, String content) {
		if (content == null || content.trim().isEmpty())
			throw new RcException(RC_EMPTY_FEEDBACK);
		feedbacks.add(new Feedback(uid, content));
		JsonController.logger.info("feedback from " + uid + ": " + content);
	}

	/** The newest version of the app, or null when the data names none. */
	public AppVersion getAppVersion(String app) {
		for (AppVersion version : seed.appVersions) {
			if (version.app.equals(app))
				return version;
		}
		return null;
	}

	public ArrayList<RelationshipCode> getRelationships() {
		return new ArrayList<RelationshipCode>(seed.relationships);
	}

	public synchronized void setRemindConfig(long uid, UserRemindConfig config) {
		remindConfigs.put(uid, config);
	}

	/** The first ad whose show time holds now, or null. */
	public AdScreen getAdScreen() {
		Date now = new Date();
		for (AdScreen ad : seed.adScreens) {
			if (!now.before(ad.getStartTime()) && now.before(ad.getEndTime()))
				return ad;
		}
		return null;
	}

	/** The colour (#RRGGBB) an ad image is drawn in, or null for an unknown image. */
	public String getAdImageColor(String name) {
		return seed.adImages.get(name);
	}

	/** The file servers (their url a path on this server) and file types. */
	public FileConfigRes getFileConfig() {
		return seed.fileConfig;
	}

	/** The file of the farm by its id, or null. */
	public synchronized StoredFile getFile(long fid) {
		for (StoredFile file : seed.files) {
			if (file.fid == fid)
				return file;
		}
		return uploads.get(fid);
	}

	/** Keeps an uploaded file under a new id and secret. */
	public synchronized StoredFile addFile(byte[] bytes, String ext, int width, int height) {
		StoredFile file = new StoredFile();
		file.fid = ++lastFid;
		file.secret = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		file.bytes = bytes;
		file.ext = ext;
		file.width = width;
		file.height = height;
		uploads.put(file.fid, file);
		return file;
	}

	/** The posts the data starts with (none when it names none). */
	public List<Activity> getSeedActivities() {
		return seed.activities != null ? seed.activities : new ArrayList<Activity>();
	}

	public synchronized void addRecommendation(int type) {
		Integer count = recommendations.get(type);
		recommendations.put(type, count == null ? 1 : count + 1);
	}

	public synchronized void visitAdScreen(int id) {
		Integer count = adVisits.get(id);
		adVisits.put(id, count == null ? 1 : count + 1);
		JsonController.logger.info("ad " + id + " visited " + adVisits.get(id) + " times");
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

	// Babies' families (babies and relatives screens): each member's title, relationship and right.

	static final int RC_NOT_GUARDIAN = 7004;
	static final int RC_GUARDIAN_NOT_REMOVABLE = 7005;
	static final int RC_EMPTY_NICKNAME = 7006;
	/** Relationships of invite codes made for mom ("M" + code) and dad ("A" + code); "other family". */
	static final int RELATIONSHIP_MOM = 0;
	static final int RELATIONSHIP_DAD = 1;
	static final int RELATIONSHIP_OTHER = 8;

	private static class Member {
		final com.bravero.webser.baby.api.Relative relative;
		final Date joined = new Date();

		Member(com.bravero.webser.baby.api.Relative relative) {
			this.relative = relative;
		}
	}

	/** By baby, then user. */
	private final Map<Long, Map<Long, Member>> family = new HashMap<Long, Map<Long, Member>>();
	/** Recommendations a user cleared, by baby then user: the recommended users. */
	private final Map<Long, Map<Long, Set<Long>>> clearedRecommends = new HashMap<Long, Map<Long, Set<Long>>>();
	private long lastRelativeId;

	private Map<Long, Member> familyOf(long bid) {
		Map<Long, Member> members = family.get(bid);
		if (members == null) {
			members = new HashMap<Long, Member>();
			family.put(bid, members);
		}
		return members;
	}

	/**
	 * The baby of a code the app makes for it: its id and invite secret, after "M" (for mom) or
	 * "A" (for dad), who become guardians; null when no baby has it.
	 */
	private InviteCode babyInviteCode(String code) {
		if (code == null || code.isEmpty())
			return null;
		Integer relationship = null;
		String rest = code;
		if (code.startsWith("M") || code.startsWith("A")) {
			relationship = code.startsWith("M") ? RELATIONSHIP_MOM : RELATIONSHIP_DAD;
			rest = code.substring(1);
		}
		for (BabyData baby : babies.values()) {
			if (baby.getSecret() != null && rest.equals(baby.getBID() + baby.getSecret())) {
				InviteCode invite = new InviteCode();
				invite.code = code;
				invite.bid = baby.getBID();
				invite.reusable = true;
				invite.relationship = relationship;
				invite.right = relationship != null ? 1 : 0;
				return invite;
			}
		}
		return null;
	}

	/**
	 * Records the user in the baby's family: a title of none given is the relationship's, or the
	 * user's name; relationship "other family" and right 0 (may post) when none is given.
	 */
	private com.bravero.webser.baby.api.Relative joinFamily(long bid, long uid, Integer relationship, String title, Integer right) {
		com.bravero.webser.baby.api.Relative relative = new com.bravero.webser.baby.api.Relative();
		relative.setID(++lastRelativeId);
		relative.setBID(bid);
		relative.setUID(uid);
		relative.setRelationship(relationship != null ? relationship : RELATIONSHIP_OTHER);
		UserData user = users.get(uid);
		if (title == null)
			title = relationship != null ? relationshipTitle(relationship) : null;
		if (title == null && user != null)
			title = user.getScreenName();
		relative.setTitle(title != null ? title : relationshipTitle(RELATIONSHIP_OTHER));
		relative.setRight(right != null ? right : 0);
		relative.setGuardian(relative.getRight() == 1);
		familyOf(bid).put(uid, new Member(relative));
		return relative;
	}

	private String relationshipTitle(int relationship) {
		for (RelationshipCode code : seed.relationships) {
			if (code.getId() != null && code.getId() == relationship)
				return code.getTitle();
		}
		return null;
	}

	private Member memberOf(long uid, long bid) {
		Member member = babies.containsKey(bid) ? familyOf(bid).get(uid) : null;
		if (member == null)
			throw new RcException(RC_NOT_RELATIVE);
		return member;
	}

	private Member guardianOf(long uid, long bid) {
		Member member = memberOf(uid, bid);
		if (member.relative.getRight() == null || member.relative.getRight() != 1)
			throw new RcException(RC_NOT_GUARDIAN);
		return member;
	}

	/** The baby as the user sees it: with the user's relationship and right, and the family's size. */
	public synchronized BabyData babyFor(long uid, long bid) {
		com.bravero.webser.baby.api.Relative relative = memberOf(uid, bid).relative;
		BabyData baby = JsonController.GSON.fromJson(JsonController.GSON.toJson(babies.get(bid)), BabyData.class);
		baby.setRelationship(relative.getRelationship());
		baby.setRight(relative.getRight());
		baby.setGuardian(relative.getRight() == 1);
		baby.setRelativesNum(familyOf(bid).size());
		return baby;
	}

	/** Counts a post added to (1) or removed from (-1) the baby; ActivityStore calls it holding its own lock. */
	synchronized void countPosts(long bid, int change) {
		BabyData baby = babies.get(bid);
		baby.setActiNum((baby.getActiNum() != null ? baby.getActiNum() : 0) + change);
	}

	/** The babies the user is bound to. */
	public synchronized List<BabyData> listBabies(long uid) {
		List<BabyData> list = new ArrayList<BabyData>();
		for (Long bid : babiesOf(uid)) {
			if (babies.containsKey(bid))
				list.add(babyFor(uid, bid));
		}
		return list;
	}

	/** A new baby whose guardian is the user, as the relative titled title. */
	public synchronized com.bravero.webser.baby.api.Relative newBaby(long uid, BabyData data, String title) {
		if (data == null || data.getNickName() == null || data.getNickName().trim().isEmpty())
			throw new RcException(RC_EMPTY_NICKNAME);
		long bid = 100;
		for (Long id : babies.keySet())
			bid = Math.max(bid, id);
		BabyData baby = new BabyData();
		baby.setBID(bid + 1);
		baby.setSecret(newSecret());
		copyProfile(data, baby);
		baby.setActiNum(0);
		babies.put(baby.getBID(), baby);
		babiesOf(uid).add(baby.getBID());
		return joinFamily(baby.getBID(), uid, data.getRelationship(), title, 1);
	}

	/** Stores the profile a guardian edited: nickname, birthday, gender, blood type, avatar, cover. */
	public synchronized BabyData updateBaby(long uid, BabyData data) {
		if (data == null || data.getBID() == null)
			throw new RcException(RC_NOT_RELATIVE);
		guardianOf(uid, data.getBID());
		if (data.getNickName() == null || data.getNickName().trim().isEmpty())
			throw new RcException(RC_EMPTY_NICKNAME);
		copyProfile(data, babies.get(data.getBID()));
		return babyFor(uid, data.getBID());
	}

	private static void copyProfile(BabyData from, BabyData to) {
		to.setNickName(from.getNickName().trim());
		to.setBirthday(from.getBirthday());
		to.setGender(from.getGender());
		to.setBlood(from.getBlood());
		to.setAvatar(from.getAvatar());
		to.setCover(from.getCover());
	}

	private String newSecret() {
		String letters = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder secret = new StringBuilder();
		for (int i = 0; i < 4; i++)
			secret.append(letters.charAt(random.nextInt(letters.length())));
		return secret.toString();
	}

	/** A new invite secret: codes made with the old one stop working. */
	public synchronized BabyData resetInviteCode(long uid, long bid) {
		guardianOf(uid, bid);
		babies.get(bid).setSecret(newSecret());
		return babyFor(uid, bid);
	}

	/** The baby's relatives, each with the avatar of their account. */
	public synchronized List<com.bravero.webser.baby.api.Relative> relativesOf(long uid, long bid) {
		memberOf(uid, bid);
		List<com.bravero.webser.baby.api.Relative> list = new ArrayList<com.bravero.webser.baby.api.Relative>();
		for (Member member : familyOf(bid).values()) {
			com.bravero.webser.baby.api.Relative relative = member.relative;
			UserData user = users.get(relative.getUID());
			relative.setAvatar(user != null ? user.getAvatar() : null);
			list.add(relative);
		}
		return list;
	}

	/** A guardian adds a user (a recommended one) to the family, as info describes. */
	public synchronized void addRelative(long uid, long bid, long other, com.bravero.webser.baby.api.Relative info) {
		guardianOf(uid, bid);
		if (!users.containsKey(other))
			throw new RcException(RC_UNKNOWN_ACCOUNT);
		if (!babiesOf(other).add(bid))
			throw new RcException(7001);
		com.bravero.webser.baby.api.Relative relative = joinFamily(bid, other, info.getRelationship(), info.getTitle(), info.getRight());
		relative.setRsName(info.getRsName());
	}

	/** A user leaves the family, or a guardian removes a relative who is no guardian. */
	public synchronized void removeRelative(long uid, long bid, long other) {
		if (other != uid) {
			guardianOf(uid, bid);
			Integer right = memberOf(other, bid).relative.getRight();
			if (right != null && right == 1)
				throw new RcException(RC_GUARDIAN_NOT_REMOVABLE);
		} else {
			memberOf(uid, bid);
		}
		familyOf(bid).remove(other);
		babiesOf(other).remove(bid);
	}

	/**
	 * Stores a relative's title, relationship and custom relationship name; the user edits their
	 * own, a guardian anyone's, and only a guardian changes rights.
	 */
	public synchronized void updateRelative(long uid, com.bravero.webser.baby.api.Relative info) {
		if (info == null || info.getBID() == null)
			throw new RcException(RC_NOT_RELATIVE);
		long bid = info.getBID();
		long other = info.getUID() != null ? info.getUID() : uid;
		Member caller = memberOf(uid, bid);
		boolean guardian = caller.relative.getRight() != null && caller.relative.getRight() == 1;
		if (other != uid && !guardian)
			throw new RcException(RC_NOT_GUARDIAN);
		com.bravero.webser.baby.api.Relative relative = memberOf(other, bid).relative;
		if (info.getTitle() != null && !info.getTitle().trim().isEmpty())
			relative.setTitle(info.getTitle().trim());
		if (info.getRelationship() != null)
			relative.setRelationship(info.getRelationship());
		relative.setRsName(info.getRsName());
		if (info.getRight() != null && guardian) {
			relative.setRight(info.getRight());
			relative.setGuardian(info.getRight() == 1);
		}
	}

	/** The user visits the baby: their relative's visit count and last visit time. */
	public synchronized void visitBaby(long uid, long bid) {
		com.bravero.webser.baby.api.Relative relative = memberOf(uid, bid).relative;
		relative.setVisitNum(relative.getVisitNum() == null ? 1 : relative.getVisitNum() + 1);
		relative.setVisitTime(new Date());
	}

	/**
	 * Relatives the user may add to the baby: the family of the user's other babies who are not
	 * in this one's and were not cleared, newest first, added before startTime (null: any).
	 */
	public synchronized List<RelativeRecommend> recommendations(long uid, long bid, Date startTime, int count) {
		memberOf(uid, bid);
		Set<Long> cleared = clearedOf(uid, bid);
		List<RelativeRecommend> list = new ArrayList<RelativeRecommend>();
		Set<Long> seen = new HashSet<Long>();
		for (Long other : babiesOf(uid)) {
			if (other == bid || !babies.containsKey(other))
				continue;
			for (Member member : familyOf(other).values()) {
				long recUid = member.relative.getUID();
				if (familyOf(bid).containsKey(recUid) || cleared.contains(recUid) || !seen.add(recUid))
					continue;
				if (startTime != null && !member.joined.before(startTime))
					continue;
				RelativeRecommend recommend = new RelativeRecommend();
				recommend.setBid(bid);
				recommend.setRecUid(recUid);
				recommend.setStatus(0);
				recommend.setType(1);
				recommend.setRecNickName(babies.get(other).getNickName());
				recommend.setAddTime(member.joined);
				recommend.setData(JsonController.GSON.toJson(member.relative));
				list.add(recommend);
			}
		}
		Collections.sort(list, new Comparator<RelativeRecommend>() {
			@Override
			public int compare(RelativeRecommend a, RelativeRecommend b) {
				return b.getAddTime().compareTo(a.getAddTime());
			}
		});
		return list.size() > count ? list.subList(0, count) : list;
	}

	public synchronized void cleanRecommendations(long uid, long bid) {
		Set<Long> cleared = clearedOf(uid, bid);
		for (RelativeRecommend recommend : recommendations(uid, bid, null, Integer.MAX_VALUE))
			cleared.add(recommend.getRecUid());
	}

	private Set<Long> clearedOf(long uid, long bid) {
		Map<Long, Set<Long>> byUser = clearedRecommends.get(bid);
		if (byUser == null) {
			byUser = new HashMap<Long, Set<Long>>();
			clearedRecommends.put(bid, byUser);
		}
		Set<Long> cleared = byUser.get(uid);
		if (cleared == null) {
			cleared = new HashSet<Long>();
			byUser.put(uid, cleared);
		}
		return cleared;
	}
}
