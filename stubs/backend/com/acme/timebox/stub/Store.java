// Stand-in TimeBox backend, part 1 of 3: the in-memory state (users, friends, plans with days, schedules and
// notes, files, goings with GPS tracks, travel notes, album photos, messages, places) and the JSON views
// of it that the client reads, with the key names and types that it expects.
package com.acme.timebox.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

	static class User {
		String userid, mobile, pwd, nickname, pinyin = "", chatpwd, gender = "0", syshead = "";
		byte[] head;
		int headVer;
	}

	/** One side of a friendship: what the owner calls the friend. */
	static class Link {
		String tag = "", backupname = "";
	}

	static class FriendRequest {
		String from, to, desc, tag, backupname;
	}

	static class Plan {
		String planid, owner, name, departPlaceId = "", desPlaceId = "", departTime, chatId, coverFileId = "",
				goingid = "";
		int day, state = 1, version = 1, viewsum;
		boolean published;
		long created = System.currentTimeMillis(), publishTime;
		final List<Day> days = new ArrayList<>();
		final Map<String, Integer> members = new LinkedHashMap<>(); // userid -> choice, owner first with 0
	}

	static class Day {
		String dayId, planid, stopId = "", stopName = "";
		int order, folded, version = 1;
		double x, y;
		final List<Sched> scheds = new ArrayList<>();
	}

	static class Sched {
		String sId, dayId, name = "", code = "", url = "";
		int type, order, dtype, version = 1;
		double x, y;
	}

	static class Note {
		String noteId, ownerId, author, info = "";
		int ownerType, noteType, version = 1;
		final List<String> files = new ArrayList<>();
	}

	/** An uploaded (or announced) file: plan/travel cover, note attachment or album photo. */
	static class FileRec {
		String fileid, name, ownerId, uploader;
		int ownerType;
		byte[] data = new byte[0];
		final Map<Integer, Integer> slices = new HashMap<>(); // sliceno -> bytes
		boolean done;
		// album photos (ownertype 2) and their captions in travel notes
		String goingid = "", time = "", gx = "", gy = "", memo = "", caption = "";
	}

	static class Going {
		String goingid, planid, travelId, feeltext = "", coverFileId = "";
		int state = 3, viewsum;
		boolean published;
		long started = System.currentTimeMillis(), publishTime;
		final Map<String, String> dayText = new HashMap<>();
		final Map<String, List<double[]>> tracks = new LinkedHashMap<>(); // userid -> {lng, lat, ms}
	}

	static class Msg {
		String id, to, title, info, oid = "", subid = "";
		int type, view;
		long created = System.currentTimeMillis();
	}

	/** A city of the shipped tree or a custom point saved by a user. */
	static class Place {
		String id, pid = "", name, addr = "", allow = "1", owner = "";
		double x, y;
		int version = 1;
	}

	final Map<String, User> users = new LinkedHashMap<>(); // userid (= mobile)
	final Map<String, String> tokens = new HashMap<>(); // session token -> userid
	final Map<String, String> pendingTokens = new HashMap<>(); // gettoken token -> mobile
	final Map<String, String> codes = new HashMap<>(); // mobile -> verify code
	final Map<String, Map<String, Link>> friends = new HashMap<>();
	final List<FriendRequest> requests = new ArrayList<>();
	final Map<String, Plan> plans = new LinkedHashMap<>();
	final Map<String, Day> days = new HashMap<>();
	final Map<String, Sched> scheds = new HashMap<>();
	final Map<String, Note> notes = new LinkedHashMap<>();
	final Map<String, FileRec> files = new LinkedHashMap<>();
	final Map<String, Going> goings = new LinkedHashMap<>();
	final List<Msg> msgs = new ArrayList<>();
	final Map<String, Place> places = new LinkedHashMap<>();
	static final String[] SYS_HEADS = {"sys1", "sys2", "sys3", "sys4"};
	private long seq = 100000;

	Store() {
		// provinces and cities: id, parent, name, longitude, latitude (GCJ-02)
		Object[][] tree = {
				{"110000", "", "北京", 116.407, 39.904}, {"310000", "", "上海", 121.473, 31.230},
				{"440000", "", "广东", 113.266, 23.132}, {"440100", "440000", "广州", 113.264, 23.129},
				{"440300", "440000", "深圳", 114.057, 22.543}, {"330000", "", "浙江", 120.153, 30.267},
				{"330100", "330000", "杭州", 120.155, 30.274}, {"330200", "330000", "宁波", 121.550, 29.875},
				{"510000", "", "四川", 104.066, 30.572}, {"510100", "510000", "成都", 104.066, 30.572},
				{"530000", "", "云南", 102.712, 25.040}, {"530100", "530000", "昆明", 102.833, 24.880},
				{"532900", "530000", "大理", 100.268, 25.606}, {"530700", "530000", "丽江", 100.227, 26.855}};
		for (Object[] c : tree) {
			Place p = new Place();
			p.id = (String) c[0];
			p.pid = (String) c[1];
			p.name = (String) c[2];
			p.x = (Double) c[3];
			p.y = (Double) c[4];
			places.put(p.id, p);
		}
		for (Place p : places.values()) {
			// provinces with cities are for browsing; municipalities and cities can be picked
			p.allow = children(p.id).isEmpty() ? "1" : "0";
			p.addr = p.pid.isEmpty() ? p.name : places.get(p.pid).name + p.name;
		}
	}

	String nextId() {
		return String.valueOf(++seq);
	}

	List<Place> children(String pid) {
		List<Place> list = new ArrayList<>();
		for (Place p : places.values()) {
			if (p.owner.isEmpty() && p.pid.equals(pid)) {
				list.add(p);
			}
		}
		return list;
	}

	User user(String idOrMobile) {
		return idOrMobile == null ? null : users.get(idOrMobile);
	}

	Link link(String owner, String other) {
		Map<String, Link> m = friends.get(owner);
		return m == null ? null : m.get(other);
	}

	Plan planOfDay(String dayId) {
		Day d = days.get(dayId);
		return d == null ? null : plans.get(d.planid);
	}

	/** The plan a note's owner belongs to: owner type 0 plan or going, 1 day, 2 schedule. */
	Plan planOfOwner(int ownerType, String ownerId) {
		if (ownerType == 1) {
			return planOfDay(ownerId);
		}
		if (ownerType == 2) {
			Sched s = scheds.get(ownerId);
			return s == null ? null : planOfDay(s.dayId);
		}
		Going g = goings.get(ownerId);
		return plans.get(g != null ? g.planid : ownerId);
	}

	Msg msg(String to, int type, String title, String info, String oid, String subid) {
		Msg m = new Msg();
		m.id = nextId();
		m.to = to;
		m.type = type;
		m.title = title;
		m.info = info;
		m.oid = oid;
		m.subid = subid;
		msgs.add(m);
		return m;
	}

	int unread(String userid, String about) {
		int n = 0;
		for (Msg m : msgs) {
			if (m.to.equals(userid) && m.view == 0 && (about == null || about.equals(m.oid) || about.equals(m.subid))) {
				n++;
			}
		}
		return n;
	}

	/** Kilometres along a track of {lng, lat, ms} points. */
	static double km(List<double[]> track) {
		double sum = 0;
		for (int i = 1; i < track.size(); i++) {
			double[] a = track.get(i - 1), b = track.get(i);
			double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
			double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
					+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
			sum += 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
		}
		return sum;
	}

	double goingKm(Going g) {
		double max = 0;
		for (List<double[]> t : g.tracks.values()) {
			max = Math.max(max, km(t));
		}
		return max;
	}

	static String fmtKm(double km) {
		return String.format("%.1f", km);
	}

	static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	static String dateTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	/** "yyyy-MM-dd" plus n days. */
	static String plusDays(String day, int n) {
		try {
			return java.time.LocalDate.parse(day).plusDays(n).toString();
		} catch (Exception e) {
			return day;
		}
	}

	// ---- JSON views; base is "http://host:port" of the request ----

	String headUrl(String base, User u) {
		if (u == null) {
			return "";
		}
		if (u.head != null) {
			return base + "/timebox/files/head/" + u.userid + "_" + u.headVer + ".png";
		}
		return u.syshead.isEmpty() ? "" : base + "/timebox/files/sys/" + u.syshead + ".png";
	}

	String fileUrl(String base, String fileid) {
		FileRec f = fileid == null ? null : files.get(fileid);
		return f == null || !f.done ? ""
				: base + "/timebox/files/" + f.fileid + "/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	String nick(String userid) {
		User u = users.get(userid);
		return u == null ? "" : u.nickname;
	}

	JSONObject friendJson(String base, String owner, User f, int type, String desc) {
		Link l = link(owner, f.userid);
		String tag = l == null ? "" : l.tag;
		int tagcount = 0;
		if (!tag.isEmpty()) {
			for (Link o : friends.getOrDefault(owner, new HashMap<>()).values()) {
				tagcount += tag.equals(o.tag) ? 1 : 0;
			}
		}
		JSONObject j = new JSONObject(true);
		j.put("id", f.userid);
		j.put("nickname", f.nickname);
		j.put("backupname", l == null ? "" : l.backupname);
		j.put("backuppinyin", "");
		j.put("mobile", f.mobile);
		j.put("headimg", headUrl(base, f));
		j.put("pingyin", f.pinyin);
		j.put("tag", tag);
		j.put("tagcount", tagcount);
		j.put("friendDesc", desc);
		j.put("type", type);
		j.put("note", "");
		j.put("name", f.nickname);
		return j;
	}

	JSONObject planJson(String base, Plan p, String viewer) {
		Going g = goings.get(p.goingid);
		JSONObject j = new JSONObject(true);
		j.put("planid", p.planid);
		j.put("name", p.name);
		j.put("day", p.day);
		j.put("author", nick(p.owner));
		j.put("depart_time", p.departTime);
		j.put("state", p.state);
		Integer c = p.members.get(viewer);
		j.put("choice", c == null ? "" : String.valueOf(c));
		j.put("chat_id", p.chatId);
		j.put("planpic", fileUrl(base, p.coverFileId));
		j.put("goingid", p.goingid);
		j.put("travelid", g == null ? "" : g.travelId);
		j.put("newmessage", String.valueOf(unread(viewer, p.planid)));
		j.put("version", String.valueOf(p.version));
		j.put("headimg", headUrl(base, users.get(p.owner)));
		j.put("file_status", fileUrl(base, p.coverFileId).isEmpty() ? "0" : "1");
		j.put("fileid", p.coverFileId);
		j.put("flag", 0);
		return j;
	}

	JSONObject noteJson(Note n) {
		JSONObject j = new JSONObject(true);
		j.put("note_id", n.noteId);
		j.put("note_version", String.valueOf(n.version));
		j.put("note_type", n.noteType);
		j.put("note_shorttext", shortText(n.info));
		j.put("files_count", String.valueOf(n.files.size()));
		j.put("owner_type", n.ownerType);
		j.put("owner_id", n.ownerId);
		return j;
	}

	static String shortText(String html) {
		String t = html.replaceAll("(?s)<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
		t = Pattern.compile("&#(\\d+);").matcher(t).replaceAll(
				r -> Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(r.group(1))))));
		t = t.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		return t.length() > 60 ? t.substring(0, 60) + "…" : t;
	}

	/** Notes of an owner the viewer may see: the public one (note_type 0) first, then the viewer's private one. */
	JSONArray notesOf(int ownerType, String ownerId, String viewer) {
		JSONArray a = new JSONArray();
		for (int type = 0; type < 2; type++) {
			for (Note n : notes.values()) {
				if (n.ownerType == ownerType && n.ownerId.equals(ownerId) && n.noteType == type
						&& (type == 0 || n.author.equals(viewer))) {
					a.add(noteJson(n));
				}
			}
		}
		return a;
	}

	JSONObject dayJson(Day d, String viewer) {
		JSONObject j = new JSONObject(true);
		j.put("day_id", d.dayId);
		j.put("version", String.valueOf(d.version));
		j.put("day_order", d.order);
		j.put("folded", d.folded);
		j.put("flag", 0);
		j.put("stopping_id", d.stopId);
		j.put("stopping_name", d.stopName);
		j.put("gdgps_x", d.x);
		j.put("gdgps_y", d.y);
		j.put("notes", notesOf(1, d.dayId, viewer));
		JSONArray sa = new JSONArray();
		for (Sched s : d.scheds) {
			JSONObject o = new JSONObject(true);
			o.put("s_id", s.sId);
			o.put("s_type", s.type);
			o.put("s_order", s.order);
			o.put("s_name", s.name);
			o.put("s_code", s.code);
			o.put("d_type", s.dtype);
			o.put("url", s.url);
			o.put("version", String.valueOf(s.version));
			o.put("gdgps_x", s.x);
			o.put("gdgps_y", s.y);
			o.put("folded", 0);
			o.put("flag", 0);
			o.put("notes", notesOf(2, s.sId, viewer));
			sa.add(o);
		}
		j.put("schedule", sa);
		return j;
	}

	/** getplandetail / getgoingdetail: overview notes owned by ownerId (plan or going), then the plan's days. */
	JSONObject detailJson(String base, Plan p, String ownerId, String previewUrl, String viewer) {
		JSONObject j = new JSONObject(true);
		j.put("previewurl", previewUrl);
		j.put("file_status", fileUrl(base, p.coverFileId).isEmpty() ? "0" : "1");
		j.put("plancoverpic", fileUrl(base, p.coverFileId));
		j.put("headimg", headUrl(base, users.get(p.owner)));
		j.put("author", nick(p.owner));
		j.put("notes", notesOf(0, ownerId, viewer));
		JSONArray da = new JSONArray();
		for (Day d : p.days) {
			da.add(dayJson(d, viewer));
		}
		j.put("days", da);
		return j;
	}

	JSONObject memberJson(String base, String userid, int group) {
		JSONObject j = new JSONObject(true);
		j.put("pid", userid);
		j.put("nickname", nick(userid));
		j.put("headimg", headUrl(base, users.get(userid)));
		j.put("group", group);
		return j;
	}

	JSONObject placeJson(Place p) {
		JSONObject j = new JSONObject(true);
		j.put("cityid", p.id);
		j.put("citypid", p.pid);
		j.put("cityname", p.name);
		j.put("existsub", String.valueOf(p.owner.isEmpty() ? children(p.id).size() : 0));
		j.put("allow_select", p.allow);
		j.put("gdgps_x", p.x);
		j.put("gdgps_y", p.y);
		j.put("addr", p.addr);
		j.put("version", String.valueOf(p.version));
		return j;
	}

	JSONObject msgJson(Msg m) {
		JSONObject j = new JSONObject(true);
		j.put("message_id", m.id);
		j.put("message_type", m.type);
		j.put("message_title", m.title);
		j.put("message_info", m.info);
		j.put("message_oid", m.oid);
		j.put("message_subid", m.subid);
		j.put("official_title", m.type == 0 ? m.title : "");
		j.put("view_status", m.view);
		j.put("isexpired", expired(m) ? "1" : "0");
		j.put("create_date", dateTime(m.created));
		return j;
	}

	/** A plan or going message whose plan/going is gone, or whose plan no longer has the user, has expired. */
	boolean expired(Msg m) {
		if (m.type >= 4 && m.type <= 9) {
			Plan p = plans.get(m.oid);
			return p == null || !p.members.containsKey(m.to);
		}
		if (m.type == 10 || m.type == 11) {
			return !goings.containsKey(m.oid);
		}
		return false;
	}

	JSONObject photoJson(String base, FileRec f) {
		JSONObject j = new JSONObject(true);
		j.put("filename", f.name);
		j.put("filememo", f.memo);
		j.put("file_id", f.fileid);
		j.put("file_url", fileUrl(base, f.fileid));
		j.put("filebref_url", fileUrl(base, f.fileid));
		j.put("time", f.time);
		j.put("gdgps_x", f.gx);
		j.put("gdgps_y", f.gy);
		return j;
	}

	/** Finished album photos of a going's day. */
	List<FileRec> photos(String goingid, String dayId) {
		List<FileRec> list = new ArrayList<>();
		for (FileRec f : files.values()) {
			if (f.ownerType == 2 && f.done && f.goingid.equals(goingid) && (dayId == null || f.ownerId.equals(dayId))) {
				list.add(f);
			}
		}
		return list;
	}

	/** Users with choice 0 or 4 in the going's plan (the leader first). */
	List<String> partners(Plan p) {
		List<String> list = new ArrayList<>();
		for (Map.Entry<String, Integer> e : p.members.entrySet()) {
			if (e.getValue() == 0 || e.getValue() == 4) {
				list.add(e.getKey());
			}
		}
		return list;
	}

	JSONArray partnerJson(String base, Going g, String viewer) {
		JSONArray a = new JSONArray();
		Plan p = plans.get(g.planid);
		for (String uid : partners(p)) {
			List<double[]> t = g.tracks.get(uid);
			if (uid.equals(viewer) || t == null || t.isEmpty()) {
				continue;
			}
			double[] last = t.get(t.size() - 1);
			JSONObject j = new JSONObject(true);
			j.put("pid", uid);
			j.put("name", nick(uid));
			j.put("headpic", headUrl(base, users.get(uid)));
			j.put("gdgpsx", last[0]);
			j.put("gdgpsy", last[1]);
			j.put("choice", String.valueOf(p.members.get(uid)));
			a.add(j);
		}
		return a;
	}

	/** The day of the going that is today (clamped to the trip): index into the plan's days. */
	int currentDay(Plan p) {
		long diff = 0;
		try {
			diff = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(p.departTime),
					java.time.LocalDate.now());
		} catch (Exception e) {
			// an unparsable departure date counts as day 1
		}
		return (int) Math.max(0, Math.min(p.days.size() - 1, diff));
	}

	String placeName(String id) {
		Place pl = places.get(id);
		return pl == null ? "" : pl.name;
	}

	/** Distinct users who shared a going with the user, and distinct places of those goings. */
	Set<String> sharedWith(String userid, boolean places) {
		Set<String> set = new LinkedHashSet<>();
		for (Going g : goings.values()) {
			Plan p = plans.get(g.planid);
			if (p == null || !partners(p).contains(userid)) {
				continue;
			}
			if (places) {
				for (Day d : p.days) {
					if (!d.stopId.isEmpty()) {
						set.add(d.stopId);
					}
				}
				if (!p.desPlaceId.isEmpty()) {
					set.add(p.desPlaceId);
				}
			} else {
				set.addAll(partners(p));
				set.remove(userid);
			}
		}
		return set;
	}
}
