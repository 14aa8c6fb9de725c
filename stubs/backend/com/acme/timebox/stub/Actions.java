// Stand-in TimeBox backend, part 2 of 3: the one dispatcher that answers every "action" of the app
// from the in-memory Store, plus the sliced-upload assembly. Callers hold the Store's lock.
package com.acme.timebox.stub;

import com.acme.timebox.stub.Store.Day;
import com.acme.timebox.stub.Store.FileRec;
import com.acme.timebox.stub.Store.FriendRequest;
import com.acme.timebox.stub.Store.Going;
import com.acme.timebox.stub.Store.Link;
import com.acme.timebox.stub.Store.Msg;
import com.acme.timebox.stub.Store.Note;
import com.acme.timebox.stub.Store.Place;
import com.acme.timebox.stub.Store.Plan;
import com.acme.timebox.stub.Store.Sched;
import com.acme.timebox.stub.Store.User;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class Actions {

	/** A refused request: answered with status "1" and the message. */
	static class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refused(String msg) {
			super(msg);
		}
	}

	/** Actions answered without a session token. */
	private static final Set<String> OPEN = Set.of("getlastver", "mobileused", "verifycode", "gettoken",
			"setpassword", "userregist", "userlogin", "getsysimage", "getpublicplanlist");
	/** Array keys the client iterates; every refused or dead-token reply carries them empty. */
	private static final String[] ARRAYS = {"friends", "tags", "plans", "goings", "members", "msglist", "partner",
			"notes", "files", "cities", "sysimage"};
	private static final List<String> DEFAULT_TAGS = List.of("亲人", "朋友", "同事");

	private final Store s;
	private final Logger log;
	private final SecureRandom rnd = new SecureRandom();

	Actions(Store store, Logger log) {
		this.s = store;
		this.log = log;
	}

	static JSONObject reply(String status, String msg) {
		JSONObject r = new JSONObject(true);
		r.put("status", status);
		r.put("msg", msg);
		return r;
	}

	private static JSONObject refusedReply(String status, String msg) {
		JSONObject r = reply(status, msg);
		for (String k : ARRAYS) {
			r.put(k, new JSONArray());
		}
		return r;
	}

	private static void need(boolean ok, String msg) {
		if (!ok) {
			throw new Refused(msg);
		}
	}

	private static String str(JSONObject q, String key) {
		String v = q.getString(key);
		return v == null ? "" : v;
	}

	private static int num(JSONObject q, String key) {
		try {
			return q.getIntValue(key);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static double dbl(JSONObject q, String key) {
		try {
			return q.getDoubleValue(key);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static JSONArray arr(JSONObject q, String key) {
		Object v = q.get(key);
		if (v instanceof JSONArray) {
			return (JSONArray) v;
		}
		return v == null || v.toString().isEmpty() ? new JSONArray() : JSON.parseArray(v.toString());
	}

	private static <T> List<T> page(List<T> list, int index, int count) {
		if (count <= 0) {
			return list;
		}
		int from = Math.min(list.size(), Math.max(0, index) * count);
		return list.subList(from, Math.min(list.size(), from + count));
	}

	private String token() {
		byte[] b = new byte[16];
		rnd.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private Plan plan(String planid) {
		Plan p = s.plans.get(planid);
		need(p != null, "计划不存在");
		return p;
	}

	private static void member(Plan p, User me) {
		need(p.members.containsKey(me.userid), "您不是该计划的成员");
	}

	private static void owner(Plan p, User me) {
		need(p.owner.equals(me.userid), "只有队长可以操作");
	}

	private Going going(String goingid) {
		Going g = s.goings.get(goingid);
		need(g != null, "行程不存在");
		return g;
	}

	private static void touch(Plan p) {
		if (p != null) {
			p.version++;
		}
	}

	private FileRec newFile(int ownerType, String ownerId, String name, User me) {
		FileRec f = new FileRec();
		f.fileid = s.nextId();
		f.ownerType = ownerType;
		f.ownerId = ownerId;
		f.name = name;
		f.uploader = me.userid;
		s.files.put(f.fileid, f);
		return f;
	}

	private String currentGoing(User me) {
		for (Going g : s.goings.values()) {
			Plan p = s.plans.get(g.planid);
			if (g.state == 3 && p != null && s.partners(p).contains(me.userid)) {
				return g.goingid;
			}
		}
		return "";
	}

	private void putCurrent(JSONObject r, Plan p) {
		int i = s.currentDay(p);
		r.put("curr_day", "第" + (i + 1) + "天");
		r.put("curr_date", Store.plusDays(p.departTime, i));
		r.put("curr_dayid", p.days.get(i).dayId);
	}

	private void profile(JSONObject r, User u, String base) {
		r.put("userid", u.userid);
		r.put("mobile", u.mobile);
		r.put("nickname", u.nickname);
		r.put("headimg", s.headUrl(base, u));
		r.put("chatpwd", u.chatpwd);
		r.put("gender", u.gender);
	}

	private static byte[] base64(String text) {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new Refused("图片数据错误");
		}
	}

	/** Runs the chat-account command (system property timebox.chat.register) with USERID CHATPWD. */
	private void registerChat(User u) {
		String cmd = System.getProperty("timebox.chat.register", "").trim();
		if (cmd.isEmpty()) {
			return;
		}
		List<String> args = new ArrayList<>(Arrays.asList(cmd.split("\\s+")));
		args.add(u.userid);
		args.add(u.chatpwd);
		try {
			Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes()).trim();
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			log.info("chat register " + u.userid + " -> " + (ended ? p.exitValue() : "timeout") + " " + out);
			need(ended && p.exitValue() == 0, "聊天账号创建失败");
		} catch (java.io.IOException | InterruptedException e) {
			log.log(Level.SEVERE, "chat register " + u.userid, e);
			throw new Refused("聊天账号创建失败");
		}
	}

	/** Answers one request of the three interface paths. */
	JSONObject handle(JSONObject q, String base) {
		String action = str(q, "action");
		User me = s.user(s.tokens.get(str(q, "token")));
		JSONObject r = reply("0", "");
		try {
			if (me == null && !OPEN.contains(action)) {
				r = refusedReply("3", "登录已失效，请重新登录");
			} else {
				run(action, q, base, me, r);
			}
		} catch (Refused e) {
			r = refusedReply("1", e.getMessage());
		}
		log.fine("action " + action + " by " + (me == null ? "-" : me.userid) + " -> " + r.getString("status"));
		return r;
	}

	private void run(String action, JSONObject q, String base, User me, JSONObject r) {
		switch (action) {
		// ---- account ----
		case "getlastver":
			r.put("lastver", num(q, "currver"));
			r.put("url", "");
			break;
		case "mobileused":
			r.put("used", s.users.containsKey(str(q, "mobile")) ? "1" : "0");
			break;
		case "verifycode": {
			String mobile = str(q, "mobile");
			need(mobile.matches("1\\d{10}"), "手机号码格式不正确");
			String code = String.format("%06d", rnd.nextInt(1000000));
			s.codes.put(mobile, code);
			log.info("verifycode " + mobile + " " + code);
			break;
		}
		case "gettoken": {
			String mobile = str(q, "mobile");
			String code = s.codes.get(mobile);
			need(code != null && code.equals(str(q, "checkcode")), "验证码错误");
			s.codes.remove(mobile);
			String t = token();
			s.pendingTokens.put(t, mobile);
			r.put("token", t);
			break;
		}
		case "setpassword": {
			String mobile = str(q, "mobile"), t = str(q, "token");
			need(mobile.equals(s.pendingTokens.get(t)) || (me != null && me.mobile.equals(mobile)), "验证已失效，请重新获取验证码");
			User u = s.user(mobile);
			if (u != null) { // reset; for a number not yet registered userregist brings the password
				u.pwd = str(q, "pw");
				s.pendingTokens.remove(t);
				s.tokens.put(t, u.userid);
			}
			break;
		}
		case "userregist": {
			String mobile = str(q, "mobile"), t = str(q, "token");
			need(!s.users.containsKey(mobile), "该手机号已注册");
			need(mobile.equals(s.pendingTokens.get(t)), "验证已失效，请重新获取验证码");
			User u = new User();
			u.userid = mobile;
			u.mobile = mobile;
			u.pwd = str(q, "password");
			u.nickname = str(q, "nickname");
			u.pinyin = str(q, "pinyin");
			u.chatpwd = token().substring(0, 12);
			if (!str(q, "headimg").isEmpty()) {
				u.head = base64(str(q, "headimg"));
				u.headVer = 1;
			} else {
				u.syshead = str(q, "systemhead");
			}
			registerChat(u);
			s.users.put(u.userid, u);
			s.pendingTokens.remove(t);
			s.tokens.put(t, u.userid);
			profile(r, u, base);
			r.put("token", t);
			break;
		}
		case "userlogin": {
			User u = s.user(str(q, "mobile"));
			need(u != null, "该手机号未注册");
			need(u.pwd.equals(str(q, "password")), "密码错误");
			String t = token();
			s.tokens.put(t, u.userid);
			profile(r, u, base);
			r.put("token", t);
			break;
		}
		case "checktoken":
			r.put("curr_goingid", currentGoing(me));
			break;
		case "getsysimage": {
			JSONArray a = new JSONArray();
			for (String code : Store.SYS_HEADS) {
				JSONObject o = new JSONObject(true);
				o.put("url", base + "/timebox/files/sys/" + code + ".png");
				o.put("syscode", code);
				a.add(o);
			}
			r.put("sysimage", a);
			break;
		}
		case "uploadheadimg":
			if (!str(q, "content").isEmpty()) {
				me.head = base64(str(q, "content"));
				me.headVer++;
			} else if (!str(q, "systemhead").isEmpty()) {
				me.head = null;
				me.syshead = str(q, "systemhead");
			}
			if (!str(q, "nickname").isEmpty()) {
				me.nickname = str(q, "nickname");
			}
			r.put("headimg", s.headUrl(base, me));
			break;
		case "modifypwd":
			need(me.pwd.equals(str(q, "oldpwd")), "原密码错误");
			me.pwd = str(q, "newpwd");
			break;
		case "submitnickname":
			if (!str(q, "nickname").isEmpty()) {
				me.nickname = str(q, "nickname");
			}
			r.put("nickname", me.nickname);
			r.put("nikename", me.nickname);
			break;
		case "submitgender":
			me.gender = "1".equals(str(q, "gender")) ? "1" : "0";
			r.put("gender", me.gender);
			break;
		case "getselfinfo":
			profile(r, me, base);
			break;
		case "heartbeat":
			break;
		case "myfootmark": {
			int days = 0;
			double km = 0;
			for (Going g : s.goings.values()) {
				Plan p = s.plans.get(g.planid);
				if (p != null && s.partners(p).contains(me.userid)) {
					days += p.day;
					km += Store.km(g.tracks.getOrDefault(me.userid, List.of()));
				}
			}
			r.put("days", String.valueOf(days));
			r.put("distinces", Store.fmtKm(km));
			r.put("points", String.valueOf(s.sharedWith(me.userid, true).size()));
			r.put("partners", String.valueOf(s.sharedWith(me.userid, false).size()));
			r.put("picurl", base + "/timebox/page/footmark.png?userid=" + me.userid);
			break;
		}
		// ---- friends ----
		case "getfriends": {
			JSONArray a = new JSONArray();
			for (FriendRequest fr : s.requests) {
				if (fr.to.equals(me.userid)) {
					a.add(s.friendJson(base, me.userid, s.user(fr.from), 1, fr.desc));
				}
			}
			for (String id : s.friends.getOrDefault(me.userid, Map.of()).keySet()) {
				a.add(s.friendJson(base, me.userid, s.user(id), 0, ""));
			}
			r.put("friends", a);
			break;
		}
		case "getfrienddetail": {
			User f = s.user(str(q, "friendid"));
			need(f != null, "用户不存在");
			r.putAll(s.friendJson(base, me.userid, f, 0, ""));
			break;
		}
		case "hasconfirmed": {
			int n = 0;
			for (FriendRequest fr : s.requests) {
				n += fr.to.equals(me.userid) ? 1 : 0;
			}
			r.put("count", String.valueOf(n));
			break;
		}
		case "searchfromsys": {
			User f = s.user(str(q, "searchMobile"));
			need(f != me, "不能添加自己为好友");
			r.put("user_state", f == null ? 0 : s.link(me.userid, f.userid) != null ? 2 : 1);
			if (f != null) {
				r.put("nickname", f.nickname);
				r.put("mobile", f.mobile);
				r.put("headimg", s.headUrl(base, f));
				r.put("pingyin", f.pinyin);
				r.put("friendDesc", "");
			}
			break;
		}
		case "contactfriend": {
			JSONArray a = new JSONArray();
			for (String m : str(q, "nativemobiles").split("[,;\\s]+")) {
				User f = s.user(m);
				if (f != null && f != me) {
					JSONObject o = s.friendJson(base, me.userid, f, 0, "");
					o.put("user_state", s.link(me.userid, f.userid) != null ? 2 : 1);
					a.add(o);
				}
			}
			r.put("friends", a);
			break;
		}
		case "gettags": {
			Set<String> tags = new LinkedHashSet<>();
			for (Link l : s.friends.getOrDefault(me.userid, Map.of()).values()) {
				if (!l.tag.isEmpty() && !DEFAULT_TAGS.contains(l.tag)) {
					tags.add(l.tag);
				}
			}
			JSONArray a = new JSONArray();
			for (String t : tags) {
				a.add(new JSONObject(Map.of("tag", t)));
			}
			r.put("tags", a);
			break;
		}
		case "addfriend": {
			User f = s.user(str(q, "friendmobile"));
			need(f != null, "该用户不存在");
			need(f != me, "不能添加自己为好友");
			need(s.link(me.userid, f.userid) == null, "已经是好友");
			s.requests.removeIf(fr -> fr.from.equals(me.userid) && fr.to.equals(f.userid));
			FriendRequest fr = new FriendRequest();
			fr.from = me.userid;
			fr.to = f.userid;
			fr.desc = str(q, "requestdesc");
			fr.tag = str(q, "tag");
			fr.backupname = str(q, "backupname");
			s.requests.add(fr);
			s.msg(f.userid, 1, "好友请求", me.nickname + "请求添加您为好友" + (fr.desc.isEmpty() ? "" : "：" + fr.desc),
					me.userid, "");
			break;
		}
		case "confirmfriend": {
			User from = s.user(str(q, "confirmmobile"));
			FriendRequest fr = null;
			for (FriendRequest x : s.requests) {
				if (from != null && x.from.equals(from.userid) && x.to.equals(me.userid)) {
					fr = x;
				}
			}
			need(fr != null, "没有该好友请求");
			s.requests.remove(fr);
			if (num(q, "refused") == 0) {
				Link mine = new Link(), theirs = new Link();
				mine.tag = str(q, "tag");
				mine.backupname = str(q, "backupname");
				theirs.tag = fr.tag;
				theirs.backupname = fr.backupname;
				s.friends.computeIfAbsent(me.userid, k -> new HashMap<>()).put(from.userid, mine);
				s.friends.computeIfAbsent(from.userid, k -> new HashMap<>()).put(me.userid, theirs);
				s.msg(from.userid, 2, "好友请求已通过", me.nickname + "已同意您的好友请求", me.userid, "");
			} else {
				s.msg(from.userid, 3, "好友请求被拒绝", me.nickname + "拒绝了您的好友请求", me.userid, "");
			}
			break;
		}
		// ---- message center ----
		case "getmsginmsgcenter": {
			List<Msg> mine = new ArrayList<>();
			for (Msg m : s.msgs) {
				if (m.to.equals(me.userid)) {
					mine.add(0, m);
				}
			}
			JSONArray a = new JSONArray();
			for (Msg m : page(mine, num(q, "pageindex"), num(q, "pagecount"))) {
				a.add(s.msgJson(m));
			}
			r.put("msglist", a);
			break;
		}
		case "deletemsginmsgcenter":
			need(s.msgs.remove(myMsg(q, me)), "消息不存在");
			break;
		case "addreadmarkinmsgcenter":
			myMsg(q, me).view = 1;
			break;
		case "getmsginfo":
			r.putAll(s.msgJson(myMsg(q, me)));
			break;
		// ---- public lists and my trips ----
		case "getpublicplanlist":
			publicList(q, base, me, r);
			break;
		case "getgoinglist": {
			// my travel notes (type 1): sorttype 0 all, 1 published, 2 private; my albums (type 0) sort only
			int sort = num(q, "type") == 1 ? num(q, "sorttype") : 0;
			JSONArray a = new JSONArray();
			for (Going g : s.goings.values()) {
				Plan p = s.plans.get(g.planid);
				if (p == null || !s.partners(p).contains(me.userid) || (sort == 1 && !g.published)
						|| (sort == 2 && g.published)) {
					continue;
				}
				JSONObject o = new JSONObject(true);
				o.put("author", s.nick(p.owner));
				o.put("goingid", g.goingid);
				o.put("name", p.name);
				o.put("days", String.valueOf(p.day));
				o.put("type", "0");
				o.put("departtime", p.departTime);
				o.put("ispublished", g.published ? "1" : "0");
				String cover = g.coverFileId.isEmpty() ? p.coverFileId : g.coverFileId;
				o.put("fileid", cover);
				o.put("picsum", String.valueOf(s.photos(g.goingid, null).size()));
				o.put("traveldistance", Store.fmtKm(s.goingKm(g)));
				o.put("travelpic", s.fileUrl(base, cover));
				o.put("file_status", s.fileUrl(base, cover).isEmpty() ? "0" : "1");
				o.put("choice", String.valueOf(p.members.get(me.userid)));
				a.add(0, o);
			}
			r.put("goings", a);
			break;
		}
		// ---- plans ----
		case "getplanlist": {
			int type = num(q, "type");
			String text = str(q, "searchtext");
			List<Plan> list = new ArrayList<>();
			for (Plan p : s.plans.values()) {
				Integer c = p.members.get(me.userid);
				if (c != null && (type == 0 ? c == 0 : c != 0 && c != 2) && p.name.contains(text)) {
					list.add(0, p);
				}
			}
			JSONArray a = new JSONArray();
			for (Plan p : page(list, num(q, "pageindex"), num(q, "pagecount"))) {
				a.add(s.planJson(base, p, me.userid));
			}
			r.put("totalcount", String.valueOf(list.size()));
			r.put("plans", a);
			break;
		}
		case "getplanbase": {
			Plan p = plan(str(q, "planid"));
			r.put("planid", p.planid);
			r.put("name", p.name);
			r.put("day", p.day);
			for (String k : new String[] {"depart", "des"}) {
				Place pl = s.places.get(k.equals("des") ? p.desPlaceId : p.departPlaceId);
				r.put(k + "_place", pl == null ? "" : pl.name);
				r.put(k + "_placeid", pl == null ? "" : pl.id);
				r.put(k + "_gdgpsx", pl == null ? 0.0 : pl.x);
				r.put(k + "_gdgpsy", pl == null ? 0.0 : pl.y);
			}
			r.put("depart_time", p.departTime);
			r.put("version", String.valueOf(p.version));
			r.put("fileid", p.coverFileId);
			r.put("headimg", s.headUrl(base, s.user(p.owner)));
			r.put("pic_url", s.fileUrl(base, p.coverFileId));
			r.put("chat_id", p.chatId);
			Integer c = p.members.get(me.userid);
			r.put("choice", c == null ? "" : String.valueOf(c));
			r.put("state", String.valueOf(p.state));
			r.put("author", s.nick(p.owner));
			break;
		}
		case "getplandetail": {
			Plan p = plan(str(q, "planid"));
			need(p.published || p.members.containsKey(me.userid), "您不是该计划的成员");
			r.putAll(s.detailJson(base, p, p.planid, base + "/timebox/page/plan/preview.html?planid=" + p.planid,
					me.userid));
			break;
		}
		case "getplanpreview": {
			Plan p = plan(str(q, "planid"));
			r.put("previewurl", base + "/timebox/page/plan/preview.html?planid=" + p.planid);
			r.put("name", p.name);
			r.put("pic_url", s.fileUrl(base, p.coverFileId));
			break;
		}
		case "submitplanbase":
			submitPlanBase(q, me, r);
			break;
		case "deleteplan": {
			Plan p = plan(str(q, "planid"));
			if (p.owner.equals(me.userid)) {
				removePlan(p, me);
			} else {
				member(p, me);
				p.members.remove(me.userid);
			}
			break;
		}
		case "cancelplan": {
			Plan p = plan(str(q, "planid"));
			member(p, me);
			if (p.owner.equals(me.userid)) { // the leader calls the recruiting off: the others leave
				for (String uid : new ArrayList<>(p.members.keySet())) {
					if (!uid.equals(me.userid)) {
						p.members.remove(uid);
						s.msg(uid, 7, p.name, me.nickname + "取消了计划「" + p.name + "」", p.planid, p.planid);
					}
				}
				p.state = Math.min(p.state, 1);
				touch(p);
			} else {
				choose(p, me, 2);
			}
			break;
		}
		case "publishplan": {
			Plan p = plan(str(q, "planid"));
			owner(p, me);
			p.published = true;
			p.publishTime = System.currentTimeMillis();
			for (Map.Entry<String, Integer> e : p.members.entrySet()) {
				if (e.getValue() != 0 && e.getValue() != 2) {
					s.msg(e.getKey(), 9, p.name, me.nickname + "发布了计划「" + p.name + "」", p.planid, p.planid);
				}
			}
			break;
		}
		case "submitplanorder": {
			Plan p = plan(str(q, "planid"));
			member(p, me);
			for (Object o : arr(q, "days")) {
				JSONObject d = (JSONObject) o;
				Day day = s.days.get(str(d, "day_id"));
				if (day != null && day.planid.equals(p.planid)) {
					day.order = num(d, "day_order");
					day.folded = num(d, "folded");
				}
			}
			p.days.sort(Comparator.comparingInt(d -> d.order));
			for (int i = 0; i < p.days.size(); i++) {
				p.days.get(i).order = i;
			}
			touch(p);
			break;
		}
		case "getmembers": {
			Plan p = plan(str(q, "planid"));
			r.put("members", members(p, base));
			break;
		}
		case "submitchoice": {
			Plan p = plan(str(q, "planid"));
			member(p, me);
			need(!p.owner.equals(me.userid), "队长不能修改自己的选择");
			int c = num(q, "choice");
			need(c >= 1 && c <= 4, "选择不正确");
			choose(p, me, c);
			r.put("members", members(p, base));
			break;
		}
		case "invitedfriends": {
			Plan p = plan(str(q, "planid"));
			member(p, me);
			User f = s.user(str(q, "pid"));
			need(f != null, "该用户不存在");
			Integer was = p.members.get(f.userid); // undecided (1) or not attending (2): invited again
			need(was == null || was == 1 || was == 2, "已经邀请过该好友");
			need(p.state <= 2, "行程已开始");
			p.members.put(f.userid, 1);
			p.state = 2;
			touch(p);
			s.msg(f.userid, 4, p.name, me.nickname + "邀请您参加计划「" + p.name + "」", p.planid, p.planid);
			break;
		}
		// ---- places, days, schedules ----
		case "getcitys":
		case "searchcitylist": {
			String text = str(q, "searchtext");
			List<Place> list = new ArrayList<>();
			if (action.equals("getcitys")) {
				list = s.children(str(q, "pid"));
			} else {
				for (Place pl : s.places.values()) {
					if ((pl.owner.isEmpty() || pl.owner.equals(me.userid)) && !text.isEmpty() && pl.name.contains(text)) {
						list.add(pl);
					}
				}
			}
			JSONArray a = new JSONArray();
			for (Place pl : page(list, num(q, "pageindex"), num(q, "pagecount"))) {
				a.add(s.placeJson(pl));
			}
			r.put("cities", a);
			r.put("totalcount", list.size());
			break;
		}
		case "submitcity": {
			Day d = day(str(q, "day_id"), me);
			int type = q.containsKey("Type") ? num(q, "Type") : 1;
			Place pl = s.places.get(str(q, "cityid"));
			if (type == 0) {
				pl = null;
			} else if (pl == null) {
				pl = customPlace(str(q, "cityname"), str(q, "cityname"), dbl(q, "gdgps_x"), dbl(q, "gdgps_y"), me);
			}
			d.stopId = pl == null ? "" : pl.id;
			d.stopName = pl == null ? "" : pl.name;
			d.x = pl == null ? 0 : pl.x;
			d.y = pl == null ? 0 : pl.y;
			d.version++;
			touch(s.plans.get(d.planid));
			r.put("day_version", String.valueOf(d.version));
			r.put("cityid", d.stopId);
			r.put("gdgps_x", d.x);
			r.put("gdgps_y", d.y);
			break;
		}
		case "savecustompoint": {
			Place pl = s.places.get(str(q, "point_id"));
			String addr = str(q, "address").isEmpty() ? str(q, "province_name") + str(q, "city_name") : str(q, "address");
			if (pl == null || !pl.owner.equals(me.userid)) {
				pl = customPlace(str(q, "point_name"), addr, dbl(q, "gdgps_x"), dbl(q, "gdgps_y"), me);
			} else {
				pl.name = str(q, "point_name");
				pl.addr = addr;
				pl.x = dbl(q, "gdgps_x");
				pl.y = dbl(q, "gdgps_y");
				pl.version++;
			}
			r.put("point_id", pl.id);
			r.put("version", String.valueOf(pl.version));
			break;
		}
		case "addday": {
			Day d = day(str(q, "day_id"), me);
			Place pl = s.places.get(str(q, "stopping_id"));
			d.stopId = str(q, "stopping_id");
			d.stopName = pl != null ? pl.name : str(q, "stopping_name");
			d.x = pl != null ? pl.x : 0;
			d.y = pl != null ? pl.y : 0;
			d.version++;
			touch(s.plans.get(d.planid));
			r.put("day_id", d.dayId);
			r.put("version", String.valueOf(d.version));
			break;
		}
		case "saveschedule": {
			Day d = day(str(q, "day_id"), me);
			Sched sc = s.scheds.get(str(q, "s_id"));
			if (sc == null || !sc.dayId.equals(d.dayId)) {
				sc = new Sched();
				sc.sId = s.nextId();
				sc.dayId = d.dayId;
				s.scheds.put(sc.sId, sc);
				d.scheds.add(sc);
			}
			sc.type = num(q, "s_type");
			sc.order = num(q, "s_order");
			sc.name = str(q, "s_name");
			sc.code = str(q, "s_code");
			sc.dtype = num(q, "type");
			sc.x = dbl(q, "gdgps_x");
			sc.y = dbl(q, "gdgps_y");
			sc.version++;
			d.scheds.sort(Comparator.comparingInt(x -> x.order));
			touch(s.plans.get(d.planid));
			r.put("s_id", sc.sId);
			r.put("version", String.valueOf(sc.version));
			break;
		}
		// ---- notes ----
		case "getnote": {
			Note n = s.notes.get(str(q, "note_id"));
			need(n != null, "笔记不存在");
			need(n.noteType == 0 || n.author.equals(me.userid), "无权查看该笔记");
			r.put("note_id", n.noteId);
			r.put("note_version", String.valueOf(n.version));
			r.put("note_info", n.info);
			JSONArray a = new JSONArray();
			for (String id : n.files) {
				FileRec f = s.files.get(id);
				if (f != null && f.done) {
					JSONObject o = new JSONObject(true);
					o.put("fileid", f.fileid);
					o.put("filename", f.name);
					o.put("fileurl", s.fileUrl(base, f.fileid));
					o.put("filesize", (long) f.data.length);
					a.add(o);
				}
			}
			r.put("files", a);
			break;
		}
		case "savenote":
			saveNote(q, me, r);
			break;
		// ---- going and GPS ----
		case "submitgoing": {
			Plan p = plan(str(q, "planid"));
			owner(p, me);
			Going g = s.goings.get(p.goingid);
			need(g == null || g.state == 3, "行程已结束");
			if (g == null) {
				g = new Going();
				g.goingid = s.nextId();
				g.travelId = s.nextId();
				g.planid = p.planid;
				s.goings.put(g.goingid, g);
				p.goingid = g.goingid;
				p.state = 3;
				touch(p);
				for (String uid : s.partners(p)) {
					if (!uid.equals(me.userid)) {
						s.msg(uid, 10, p.name, "「" + p.name + "」行程已开始", g.goingid, p.planid);
					}
				}
			}
			r.put("goingid", g.goingid);
			break;
		}
		case "getgoingdetail": {
			Going g = going(str(q, "goingid"));
			Plan p = plan(g.planid);
			member(p, me);
			r.putAll(s.detailJson(base, p, g.goingid, base + "/timebox/page/travel/preview.html?goingid=" + g.goingid,
					me.userid));
			break;
		}
		case "getgpsinfo": {
			Going g = going(str(q, "goingid"));
			Plan p = plan(g.planid);
			member(p, me);
			long last = q.getLongValue("lasttime");
			JSONArray xs = new JSONArray(), ys = new JSONArray(), ts = new JSONArray();
			for (double[] pt : g.tracks.getOrDefault(me.userid, List.of())) {
				if (pt[2] > last) {
					xs.add(pt[0]);
					ys.add(pt[1]);
					ts.add((long) pt[2]);
				}
			}
			r.put("gdgpsx", xs);
			r.put("gdgpsy", ys);
			r.put("gpstime", ts);
			r.put("partner", s.partnerJson(base, g, me.userid));
			putCurrent(r, p);
			r.put("newchat", "0");
			r.put("newpic", String.valueOf(s.photos(g.goingid, null).size()));
			break;
		}
		case "submitgps": {
			Going g = s.goings.get(str(q, "goingid"));
			Plan p = g == null ? null : s.plans.get(g.planid);
			boolean on = p != null && g.state == 3 && s.partners(p).contains(me.userid);
			if (on) {
				JSONArray xs = arr(q, "gdgpsx"), ys = arr(q, "gdgpsy"), ts = arr(q, "gpstime");
				List<double[]> track = g.tracks.computeIfAbsent(me.userid, k -> new ArrayList<>());
				for (int i = 0; i < Math.min(xs.size(), Math.min(ys.size(), ts.size())); i++) {
					track.add(new double[] {xs.getDoubleValue(i), ys.getDoubleValue(i), ts.getLongValue(i)});
				}
				track.sort(Comparator.comparingDouble(pt -> pt[2]));
				putCurrent(r, p);
			}
			r.put("going_end", on ? "0" : "1");
			r.put("curr_goingid", currentGoing(me));
			r.put("newchat", 0);
			r.put("partner", on ? s.partnerJson(base, g, me.userid) : new JSONArray());
			break;
		}
		case "finishgoing": {
			Going g = going(str(q, "goingid"));
			Plan p = plan(g.planid);
			owner(p, me);
			if (g.state == 3) {
				g.state = 4;
				p.state = 4;
				touch(p);
				for (String uid : s.partners(p)) {
					if (!uid.equals(me.userid)) {
						s.msg(uid, 11, p.name, "「" + p.name + "」行程已结束", g.goingid, p.planid);
					}
				}
			}
			r.put("totalcount", "0");
			r.put("plans", new JSONArray());
			break;
		}
		// ---- travel notes ----
		case "gettraveldetail":
			travelDetail(q, base, me, r);
			break;
		case "submittraveltext":
			travelGoing(q, me).feeltext = str(q, "feeltext");
			break;
		case "submitdaytext":
		case "submitpictext": {
			Going g = travelGoing(q, me);
			for (Object o : arr(q, "days")) {
				JSONObject d = (JSONObject) o;
				g.dayText.put(str(d, "day_id"), str(d, "feeltext"));
				for (Object po : arr(d, "pics")) {
					FileRec f = s.files.get(str((JSONObject) po, "file_id"));
					if (f != null && f.ownerType == 2 && f.goingid.equals(g.goingid)) {
						f.caption = str((JSONObject) po, "feeltext");
					}
				}
			}
			break;
		}
		case "submittravelpic": {
			Going g = travelGoing(q, me);
			FileRec f = newFile(3, g.travelId, str(q, "filename"), me);
			f.goingid = g.goingid;
			r.put("file_id", f.fileid);
			break;
		}
		case "publishtravel": {
			Going g = travelGoing(q, me);
			g.published = true;
			g.publishTime = System.currentTimeMillis();
			break;
		}
		case "previewtravel": {
			Going g = going(str(q, "goingid"));
			member(plan(g.planid), me);
			r.put("url", base + "/timebox/page/travel/preview.html?goingid=" + g.goingid);
			break;
		}
		// ---- albums ----
		case "loadpics": {
			Going g = going(firstOf(q, "going_id", "goingid"));
			Plan p = plan(g.planid);
			member(p, me);
			JSONArray a = new JSONArray();
			for (Day d : p.days) {
				JSONObject o = new JSONObject(true);
				o.put("day_id", d.dayId);
				o.put("day_title", "第" + (d.order + 1) + "天");
				o.put("day_date", Store.plusDays(p.departTime, d.order));
				JSONArray pics = new JSONArray();
				for (FileRec f : s.photos(g.goingid, d.dayId)) {
					pics.add(s.photoJson(base, f));
				}
				o.put("pics", pics);
				o.put("schedule", new JSONArray());
				a.add(o);
			}
			r.put("days", a);
			break;
		}
		case "uploadpics": {
			JSONArray in = arr(q, "days");
			need(!in.isEmpty(), "没有要上传的照片");
			JSONArray out = new JSONArray();
			for (Object o : in) {
				JSONObject d = (JSONObject) o;
				Day day = day(str(d, "day_id"), me);
				Plan p = s.plans.get(day.planid);
				need(s.goings.containsKey(p.goingid), "行程不存在");
				JSONArray pics = new JSONArray();
				for (Object po : arr(d, "pics")) {
					JSONObject pic = (JSONObject) po;
					FileRec f = s.files.get(str(pic, "file_id"));
					if (f == null) {
						f = newFile(2, day.dayId, str(pic, "filename"), me);
						f.goingid = p.goingid;
						f.time = str(pic, "time");
						f.gx = str(pic, "gdgps_x");
						f.gy = str(pic, "gdgps_y");
						f.memo = str(pic, "filememo");
					}
					JSONObject po2 = new JSONObject(true);
					po2.put("filename", f.name);
					po2.put("file_id", f.fileid);
					pics.add(po2);
				}
				JSONObject od = new JSONObject(true);
				od.put("day_id", day.dayId);
				od.put("pics", pics);
				out.add(od);
			}
			r.put("days", out);
			break;
		}
		case "deletepics":
			for (Object o : arr(q, "pics")) {
				FileRec f = s.files.get(str((JSONObject) o, "file_id"));
				if (f != null && f.ownerType == 2) {
					day(f.ownerId, me);
					s.files.remove(f.fileid);
				}
			}
			break;
		default:
			throw new Refused("未知的操作: " + action);
		}
	}

	private static String firstOf(JSONObject q, String a, String b) {
		return str(q, a).isEmpty() ? str(q, b) : str(q, a);
	}

	private Msg myMsg(JSONObject q, User me) {
		for (Msg m : s.msgs) {
			if (m.id.equals(str(q, "msgid")) && m.to.equals(me.userid)) {
				return m;
			}
		}
		throw new Refused("消息不存在");
	}

	private Day day(String dayId, User me) {
		Day d = s.days.get(dayId);
		need(d != null, "该天不存在");
		member(plan(d.planid), me);
		return d;
	}

	private Place customPlace(String name, String addr, double x, double y, User me) {
		Place pl = new Place();
		pl.id = s.nextId();
		pl.name = name;
		pl.addr = addr;
		pl.x = x;
		pl.y = y;
		pl.owner = me.userid;
		s.places.put(pl.id, pl);
		return pl;
	}

	private JSONArray members(Plan p, String base) {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Integer> e : p.members.entrySet()) {
			a.add(s.memberJson(base, e.getKey(), e.getValue()));
		}
		return a;
	}

	/** A member's choice; the leader hears of it (5 attending, 6 not attending, 8 otherwise). */
	private void choose(Plan p, User me, int choice) {
		p.members.put(me.userid, choice);
		String[] words = {"", "还在考虑", "不参加", "围观", "参加"};
		s.msg(p.owner, choice == 4 ? 5 : choice == 2 ? 6 : 8, p.name,
				me.nickname + words[choice] + "计划「" + p.name + "」", p.planid, p.planid);
		touch(p);
	}

	private void submitPlanBase(JSONObject q, User me, JSONObject r) {
		String planid = str(q, "planid");
		int day = num(q, "day");
		need(day > 0, "请填写旅行天数");
		need(!str(q, "depart_time").isEmpty(), "请选择出发日期");
		Plan p;
		if (planid.isEmpty()) {
			p = new Plan();
			p.planid = s.nextId();
			p.owner = me.userid;
			p.chatId = "timebox" + p.planid;
			p.members.put(me.userid, 0);
			s.plans.put(p.planid, p);
		} else {
			p = plan(planid);
			owner(p, me);
			need(p.state <= 2, "行程已开始，不能修改");
			touch(p);
		}
		p.name = str(q, "name");
		p.day = day;
		p.departPlaceId = str(q, "depart_placeid");
		p.desPlaceId = str(q, "des_placeid");
		p.departTime = str(q, "depart_time");
		while (p.days.size() < day) {
			Day d = new Day();
			d.dayId = s.nextId();
			d.planid = p.planid;
			d.order = p.days.size();
			p.days.add(d);
			s.days.put(d.dayId, d);
		}
		while (p.days.size() > day) {
			Day d = p.days.remove(p.days.size() - 1);
			s.notes.values().removeIf(n -> (n.ownerType == 1 && n.ownerId.equals(d.dayId))
					|| (n.ownerType == 2 && d.scheds.stream().anyMatch(x -> x.sId.equals(n.ownerId))));
			d.scheds.forEach(x -> s.scheds.remove(x.sId));
			s.days.remove(d.dayId);
		}
		String fileid = str(q, "fileid");
		if (fileid.isEmpty()) { // the new cover is uploaded to this file next (ownertype 0)
			fileid = newFile(0, p.planid, "cover.jpg", me).fileid;
		}
		r.put("planid", p.planid);
		r.put("version", String.valueOf(p.version));
		r.put("fileid", fileid);
		r.put("chat_id", p.chatId);
	}

	private void removePlan(Plan p, User me) {
		s.notes.values().removeIf(n -> s.planOfOwner(n.ownerType, n.ownerId) == p);
		for (Day d : p.days) {
			d.scheds.forEach(x -> s.scheds.remove(x.sId));
			s.days.remove(d.dayId);
		}
		s.goings.remove(p.goingid);
		s.plans.remove(p.planid);
		for (String uid : p.members.keySet()) {
			if (!uid.equals(me.userid)) {
				s.msg(uid, 7, p.name, me.nickname + "删除了计划「" + p.name + "」", p.planid, p.planid);
			}
		}
	}

	private void saveNote(JSONObject q, User me, JSONObject r) {
		Note n = s.notes.get(str(q, "note_id"));
		if (n == null) {
			int ot = num(q, "owner_type"), nt = num(q, "note_type");
			String oid = str(q, "owner_id");
			Plan p = s.planOfOwner(ot, oid);
			need(p != null, "笔记所属的计划不存在");
			member(p, me);
			for (Note x : s.notes.values()) { // one public note per owner, one private note per owner and user
				if (x.ownerType == ot && x.ownerId.equals(oid) && x.noteType == nt && (nt == 0 || x.author.equals(me.userid))) {
					n = x;
				}
			}
			if (n == null) {
				n = new Note();
				n.noteId = s.nextId();
				n.ownerType = ot;
				n.ownerId = oid;
				n.noteType = nt;
				n.author = me.userid;
				n.version = 0;
				s.notes.put(n.noteId, n);
			}
		} else {
			member(s.planOfOwner(n.ownerType, n.ownerId), me);
			need(n.noteType == 0 || n.author.equals(me.userid), "无权修改该笔记");
		}
		n.info = str(q, "note_info");
		n.version++;
		touch(s.planOfOwner(n.ownerType, n.ownerId));
		JSONArray out = new JSONArray();
		for (Object o : arr(q, "files")) {
			String name = str((JSONObject) o, "filename");
			FileRec f = null;
			for (String id : n.files) {
				FileRec x = s.files.get(id);
				if (x != null && x.name.equals(name)) {
					f = x; // sent again: it is uploaded again into the same file
				}
			}
			if (f == null) {
				f = newFile(1, n.noteId, name, me);
				n.files.add(f.fileid);
			} else {
				f.slices.clear();
				f.done = false;
			}
			out.add(new JSONObject(Map.of("fileid", f.fileid)));
		}
		r.put("note_id", n.noteId);
		r.put("note_version", String.valueOf(n.version));
		r.put("note_shorttext", Store.shortText(n.info));
		r.put("files", out);
	}

	/** A going whose travel note the caller may edit (an attending member). */
	private Going travelGoing(JSONObject q, User me) {
		Going g = going(str(q, "goingid"));
		need(s.partners(plan(g.planid)).contains(me.userid), "只有参加行程的成员可以编辑游记");
		return g;
	}

	private void travelDetail(JSONObject q, String base, User me, JSONObject r) {
		Going g = going(str(q, "goingid"));
		Plan p = plan(g.planid);
		need(g.published || p.members.containsKey(me.userid), "您不是该计划的成员");
		String cover = g.coverFileId.isEmpty() ? p.coverFileId : g.coverFileId;
		r.put("travel_id", g.travelId);
		r.put("travelpic", s.fileUrl(base, cover));
		r.put("travelname", p.name);
		r.put("nickname", s.nick(p.owner));
		r.put("headimg", s.headUrl(base, s.user(p.owner)));
		r.put("travel_days", String.valueOf(p.day));
		r.put("depart_date", p.departTime);
		r.put("depart_place", s.placeName(p.departPlaceId));
		r.put("des_place", s.placeName(p.desPlaceId));
		JSONArray days = new JSONArray();
		for (Day d : p.days) {
			JSONObject o = new JSONObject(true);
			o.put("day_id", d.dayId);
			o.put("day_order", String.valueOf(d.order));
			o.put("dayfeeltext", g.dayText.getOrDefault(d.dayId, ""));
			JSONArray pics = new JSONArray();
			for (FileRec f : s.photos(g.goingid, d.dayId)) {
				JSONObject pj = new JSONObject(true);
				pj.put("filename", f.name);
				pj.put("file_id", f.fileid);
				pj.put("file_url", s.fileUrl(base, f.fileid));
				pj.put("filebref_url", s.fileUrl(base, f.fileid));
				pj.put("feeltext", f.caption);
				pics.add(pj);
			}
			o.put("pics", pics);
			days.add(o);
		}
		r.put("days", days);
		r.put("file_id", cover);
		r.put("gpsmap", base + "/timebox/page/travel/gpsmap.html?goingid=" + g.goingid);
		r.put("feeltext", g.feeltext);
	}

	private void publicList(JSONObject q, String base, User me, JSONObject r) {
		boolean travels = num(q, "mediatype") == 1;
		boolean hottest = num(q, "sorttype") == 3 || num(q, "level") == 2;
		String text = str(q, "searchtext");
		List<Object[]> items = new ArrayList<>(); // {publish time, views, json}
		for (Plan p : s.plans.values()) {
			Going g = s.goings.get(p.goingid);
			boolean shown = travels ? g != null && g.published : p.published;
			if (!shown || !p.name.contains(text)) {
				continue;
			}
			String cover = travels && !g.coverFileId.isEmpty() ? g.coverFileId : p.coverFileId;
			JSONObject o = new JSONObject(true);
			o.put("name", p.name);
			o.put("author", s.nick(p.owner));
			o.put("days", String.valueOf(p.day));
			o.put("departtime", p.departTime);
			o.put("pic_url", s.fileUrl(base, cover));
			o.put("viewsum", String.valueOf(travels ? g.viewsum : p.viewsum));
			o.put("previewurl", travels ? base + "/timebox/page/travel/preview.html?goingid=" + g.goingid
					: base + "/timebox/page/plan/preview.html?planid=" + p.planid);
			o.put("traveldistance", Store.fmtKm(g == null ? 0 : s.goingKm(g)));
			items.add(new Object[] {travels ? g.publishTime : p.publishTime, travels ? g.viewsum : p.viewsum, o});
		}
		items.sort(Comparator.comparingLong((Object[] x) -> hottest ? ((Integer) x[1]).longValue() : (Long) x[0])
				.reversed());
		JSONArray a = new JSONArray();
		for (Object[] x : page(items, num(q, "pageindex"), num(q, "pagecount"))) {
			a.add(x[2]);
		}
		r.put("plans", travels ? new JSONArray() : a);
		r.put("goings", travels ? a : new JSONArray());
		r.put("newmessage_sum", String.valueOf(me == null ? 0 : s.unread(me.userid, null)));
	}

	/** One slice of a sliced upload (8 KiB or 512 KiB slices): header JSON and the slice bytes. Replies plain JSON. */
	JSONObject upload(JSONObject h, byte[] data) {
		int sliceno = num(h, "sliceno");
		long off = h.getLongValue("sliceoffset");
		if (off <= 0 && sliceno > 0) {
			off = sliceno * h.getLongValue("datasize");
		}
		JSONObject r = reply("0", "");
		r.put("sliceno", sliceno);
		r.put("sliceoffset", off);
		User me = s.user(s.tokens.get(str(h, "token")));
		FileRec f = s.files.get(str(h, "fileid"));
		if (me == null || f == null) {
			r.put("status", me == null ? "3" : "1");
			r.put("msg", me == null ? "登录已失效，请重新登录" : "文件不存在");
			return r;
		}
		long size = h.getLongValue("filesize");
		if (f.data.length != size) {
			f.data = Arrays.copyOf(f.data, (int) size);
		}
		int n = (int) Math.max(0, Math.min(data.length, size - off));
		System.arraycopy(data, 0, f.data, (int) Math.min(off, size), n);
		f.slices.put(sliceno, n);
		if (f.name.isEmpty() || f.ownerType == 0) {
			f.name = str(h, "filename");
		}
		long got = f.slices.values().stream().mapToLong(Integer::longValue).sum();
		if (!f.done && (f.slices.size() >= num(h, "slices") || got >= size)) {
			f.done = true;
			if (f.ownerType == 0 && s.plans.containsKey(f.ownerId)) {
				Plan p = s.plans.get(f.ownerId);
				p.coverFileId = f.fileid;
				touch(p);
			} else if (f.ownerType == 1 && s.notes.containsKey(f.ownerId)) {
				Note note = s.notes.get(f.ownerId);
				note.version++;
				touch(s.planOfOwner(note.ownerType, note.ownerId));
			} else if (f.ownerType == 3 && s.goings.containsKey(f.goingid)) {
				s.goings.get(f.goingid).coverFileId = f.fileid;
			}
			log.fine("file " + f.fileid + " " + f.name + " complete, " + size + " bytes");
		}
		return r;
	}
}
