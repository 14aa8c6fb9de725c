// Stand-in TimeBox backend, part 3 of 3: what it serves to plain GETs: uploaded files, head images, the
// preset (system) head images, and the pages it links: plan preview, travel preview, GPS map and the
// footmark share page, with PNG pictures of the GPS tracks drawn from the stored points.
package com.acme.timebox.stub;

import com.acme.timebox.stub.Store.Day;
import com.acme.timebox.stub.Store.FileRec;
import com.acme.timebox.stub.Store.Going;
import com.acme.timebox.stub.Store.Note;
import com.acme.timebox.stub.Store.Plan;
import com.acme.timebox.stub.Store.User;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers plain GETs from the in-memory Store and returns {content type, bytes}, or null, which
 * BackendServer turns into a 404. Head images and preset heads are matched before other file
 * paths. Uploaded files are served only when done and non-empty. The plan and travel preview pages
 * raise their view count on each GET. Track pictures fit the {lng, lat} points into a 480x360 PNG
 * with a 20-pixel margin and draw each track in the next colour of a five-colour cycle.
 * BackendServer calls get while holding the Store's lock.
 */
class Pages {

	private static final String HTML = "text/html; charset=utf-8", PNG = "image/png";
	private static final int[] COLORS = {0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA};
	private final Store s;

	Pages(Store store) {
		this.s = store;
	}

	/** {content type, bytes} for a GET, or null when nothing is there. */
	Object[] get(String path, Map<String, String> q, String base) {
		String[] seg = path.split("/");
		if (path.startsWith("/timebox/files/head/")) {
			String name = seg[seg.length - 1];
			User u = s.user(name.contains("_") ? name.substring(0, name.lastIndexOf('_')) : "");
			return u == null || u.head == null ? null : new Object[] {PNG, u.head};
		}
		if (path.startsWith("/timebox/files/sys/")) {
			String code = seg[seg.length - 1].replace(".png", "");
			int i = Arrays.asList(Store.SYS_HEADS).indexOf(code);
			return i < 0 ? null : new Object[] {PNG, sysHead(i)};
		}
		if (path.startsWith("/timebox/files/") && seg.length >= 4) {
			FileRec f = s.files.get(seg[3]);
			if (f == null || !f.done || f.data.length == 0) {
				return null;
			}
			String type = URLConnection.guessContentTypeFromName(f.name);
			return new Object[] {type == null ? "application/octet-stream" : type, f.data};
		}
		Plan p = s.plans.get(q.getOrDefault("planid", ""));
		Going g = s.goings.get(q.getOrDefault("goingid", ""));
		User u = s.user(q.get("userid"));
		switch (path) {
		case "/timebox/page/plan/preview.html":
			if (p == null) {
				return null;
			}
			p.viewsum++;
			return page(planPage(p, base));
		case "/timebox/page/travel/preview.html":
			if (g == null) {
				return null;
			}
			g.viewsum++;
			return page(travelPage(g, base));
		case "/timebox/page/travel/gpsmap.html":
			if (g == null) {
				return null;
			}
			Plan gp = s.plans.get(g.planid);
			return page(head(gp.name + " 轨迹") + "<h1>" + esc(gp.name) + " 轨迹</h1><p>里程 " + Store.fmtKm(s.goingKm(g))
					+ " KM</p><img style=\"width:100%\" src=\"" + base + "/timebox/page/travel/gpsmap.png?goingid="
					+ g.goingid + "\"></body></html>");
		case "/timebox/page/travel/gpsmap.png":
			return g == null ? null : new Object[] {PNG, trackPng(g.tracks.values())};
		case "/timebox/page/cn/travel/myfootmark.html":
			return u == null ? null : page(footmarkPage(u, base));
		case "/timebox/page/footmark.png": {
			if (u == null) {
				return null;
			}
			List<List<double[]>> tracks = new ArrayList<>();
			for (Going x : s.goings.values()) {
				if (x.tracks.containsKey(u.userid)) {
					tracks.add(x.tracks.get(u.userid));
				}
			}
			return new Object[] {PNG, trackPng(tracks)};
		}
		default:
			return null;
		}
	}

	private static Object[] page(String html) {
		return new Object[] {HTML, html.getBytes(StandardCharsets.UTF_8)};
	}

	static String esc(String t) {
		return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String head(String title) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif;margin:12px\">";
	}

	private static String img(String url) {
		return url.isEmpty() ? "" : "<img style=\"width:100%\" src=\"" + url + "\">";
	}

	/** The public (note_type 0) note of an owner, its img/NAME references pointing at the uploaded files. */
	private String publicNote(int ownerType, String ownerId, String base) {
		for (Note n : s.notes.values()) {
			if (n.ownerType == ownerType && n.ownerId.equals(ownerId) && n.noteType == 0) {
				String html = n.info;
				for (String id : n.files) {
					FileRec f = s.files.get(id);
					if (f != null && f.done) {
						html = html.replace("img/" + f.name, s.fileUrl(base, id));
					}
				}
				return "<div>" + html + "</div>";
			}
		}
		return "";
	}

	private String planLine(Plan p) {
		return "<p>" + esc(s.nick(p.owner)) + " · " + p.day + "天 · " + esc(p.departTime) + " 出发 · "
				+ esc(s.placeName(p.departPlaceId)) + " → " + esc(s.placeName(p.desPlaceId)) + "</p>";
	}

	private String planPage(Plan p, String base) {
		StringBuilder b = new StringBuilder(head(p.name)).append("<h1>").append(esc(p.name)).append("</h1>");
		b.append(planLine(p)).append(img(s.fileUrl(base, p.coverFileId))).append(publicNote(0, p.planid, base));
		for (Day d : p.days) {
			b.append("<h2>第").append(d.order + 1).append("天 ").append(esc(d.stopName)).append("</h2>");
			b.append(publicNote(1, d.dayId, base));
			if (!d.scheds.isEmpty()) {
				b.append("<ul>");
				d.scheds.forEach(x -> b.append("<li>").append(esc(x.name)).append(publicNote(2, x.sId, base)).append("</li>"));
				b.append("</ul>");
			}
		}
		return b.append("<p>浏览 ").append(p.viewsum).append(" 次</p></body></html>").toString();
	}

	private String travelPage(Going g, String base) {
		Plan p = s.plans.get(g.planid);
		String cover = g.coverFileId.isEmpty() ? p.coverFileId : g.coverFileId;
		StringBuilder b = new StringBuilder(head(p.name)).append("<h1>").append(esc(p.name)).append("</h1>");
		b.append(planLine(p)).append(img(s.fileUrl(base, cover))).append("<p>").append(esc(g.feeltext)).append("</p>");
		for (Day d : p.days) {
			b.append("<h2>第").append(d.order + 1).append("天 ").append(esc(d.stopName)).append("</h2>");
			b.append("<p>").append(esc(g.dayText.getOrDefault(d.dayId, ""))).append("</p>");
			for (FileRec f : s.photos(g.goingid, d.dayId)) {
				b.append("<figure>").append(img(s.fileUrl(base, f.fileid))).append("<figcaption>").append(esc(f.caption))
						.append("</figcaption></figure>");
			}
		}
		b.append("<h2>轨迹 ").append(Store.fmtKm(s.goingKm(g))).append(" KM</h2>");
		b.append(img(base + "/timebox/page/travel/gpsmap.png?goingid=" + g.goingid));
		return b.append("<p>浏览 ").append(g.viewsum).append(" 次</p></body></html>").toString();
	}

	private String footmarkPage(User u, String base) {
		double km = 0;
		int days = 0;
		for (Going g : s.goings.values()) {
			Plan p = s.plans.get(g.planid);
			if (p != null && s.partners(p).contains(u.userid)) {
				days += p.day;
				km += Store.km(g.tracks.getOrDefault(u.userid, List.of()));
			}
		}
		return head(u.nickname + "的足迹") + "<h1>" + esc(u.nickname) + "的足迹</h1><p>旅行 " + days + " 天 · 里程 "
				+ Store.fmtKm(km) + " KM · 足迹点 " + s.sharedWith(u.userid, true).size() + " 个 · 同行伙伴 "
				+ s.sharedWith(u.userid, false).size() + " 人</p>"
				+ img(base + "/timebox/page/footmark.png?userid=" + u.userid) + "</body></html>";
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A preset head: a light figure on a coloured ground, one colour per preset. */
	static byte[] sysHead(int i) {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(COLORS[i % COLORS.length]));
		g.fillRect(0, 0, 96, 96);
		g.setColor(new Color(0xF5F5F5));
		g.fillOval(30, 14, 36, 36);
		g.fillOval(14, 56, 68, 60);
		g.dispose();
		return png(img);
	}

	/** The tracks ({lng, lat, ms} points) drawn to fit 480x360, green start and red end dots. */
	static byte[] trackPng(Collection<List<double[]>> tracks) {
		BufferedImage img = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEEF3F8));
		g.fillRect(0, 0, 480, 360);
		double minX = 180, maxX = -180, minY = 90, maxY = -90;
		for (List<double[]> t : tracks) {
			for (double[] pt : t) {
				minX = Math.min(minX, pt[0]);
				maxX = Math.max(maxX, pt[0]);
				minY = Math.min(minY, pt[1]);
				maxY = Math.max(maxY, pt[1]);
			}
		}
		double scale = Math.min(440 / Math.max(maxX - minX, 1e-4), 320 / Math.max(maxY - minY, 1e-4));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(3));
		int c = 0;
		for (List<double[]> t : tracks) {
			if (t.isEmpty()) {
				continue;
			}
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i < t.size(); i++) {
				double x = 20 + (t.get(i)[0] - minX) * scale, y = 20 + (maxY - t.get(i)[1]) * scale;
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			g.setColor(new Color(COLORS[c++ % COLORS.length]));
			g.draw(path);
			for (double[] pt : new double[][] {t.get(0), t.get(t.size() - 1)}) {
				g.setColor(pt == t.get(0) ? new Color(0x2E7D32) : new Color(0xC62828));
				g.fillOval((int) (20 + (pt[0] - minX) * scale) - 6, (int) (20 + (maxY - pt[1]) * scale) - 6, 12, 12);
			}
		}
		g.dispose();
		return png(img);
	}
}
