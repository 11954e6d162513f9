/*
 * Stand-in for the karaoke API server (not part of the app): a small com.sun.net.httpserver program
 * with seed songs and submissions, kept in memory. It serves the song list, pages of verified
 * submissions, creates submissions with their thumbnail, stores uploaded clips, verifies, likes
 * and unlikes, and serves the songs' audio (generated WAV tones), lyrics and images.
 */
package nl.evvevex.kvk.karaoke.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class KaraokeServer {

	/** One song: its lyric words are "word" or "word[br]" (the last word of a line). */
	static class Song {
		String id, title, albumId, albumTitle;
		int duration;
		String[] words;
		Color color;
	}

	/** One submission as the server keeps it. */
	public static class Submission {
		public String id, songId, name, email, age;
		public Date created;
		public int likes;
		public boolean verified;
		public byte[] thumbnail, video;
	}

	private final HttpServer server;
	private final Map<String, Song> songs = new LinkedHashMap<>();
	public final Map<String, Submission> submissions = new LinkedHashMap<>();
	private int nextId = 1;
	/** For tests: when not 0, every call gets this status, or when -1 the connection is dropped unanswered. */
	public volatile int failStatus;

	public static KaraokeServer start(int port) throws IOException {
		return new KaraokeServer(port);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}

	private KaraokeServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		seed();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void seed() {
		addSong("1", "Kinderen voor Kinderen", "1", "Album Een", 30, new Color(200, 60, 60),
				"Wij[br] zijn[br] kinderen voor[br] kinderen[br] en wij zingen[br] samen[br]");
		addSong("2", "Hé, Jij! Daar", "2", "Album Twee", 24, new Color(60, 120, 200),
				"Hé jij[br] daar[br] kom maar[br] zingen[br]");
		addSong("3", "Zomer", "2", "Album Twee", 20, new Color(60, 170, 90),
				"Het is[br] zomer[br] de zon[br] schijnt[br]");
		String[][] seedSubmissions = { { "1", "Anna", "9" }, { "2", "Bram", "11" }, { "3", "Cato", "8" },
				{ "1", "Daan", "10" }, { "2", "Eva", "12" }, { "3", "Finn", "7" }, { "1", "Gijs", "9" } };
		long now = System.currentTimeMillis();
		for (int i = 0; i < seedSubmissions.length; i++) {
			Submission s = create(seedSubmissions[i][0], seedSubmissions[i][1],
					seedSubmissions[i][1].toLowerCase() + "@example.org", seedSubmissions[i][2],
					image(new Color(40 * i, 100, 160)));
			s.created = new Date(now - (seedSubmissions.length - i) * 86400000L);
			s.likes = i;
			s.video = new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
			s.verified = true;
		}
	}

	private void addSong(String id, String title, String albumId, String albumTitle, int duration,
			Color color, String lyrics) {
		Song song = new Song();
		song.id = id;
		song.title = title;
		song.albumId = albumId;
		song.albumTitle = albumTitle;
		song.duration = duration;
		song.words = lyrics.split(" ");
		song.color = color;
		songs.put(id, song);
	}

	private Submission create(String songId, String name, String email, String age, byte[] thumbnail) {
		Submission s = new Submission();
		s.id = String.valueOf(nextId++);
		s.songId = songId;
		s.name = name;
		s.email = email;
		s.age = age;
		s.created = new Date();
		s.thumbnail = thumbnail;
		submissions.put(s.id, s);
		return s;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		if (failStatus != 0) {
			if (failStatus < 0) {
				exchange.close();
			} else {
				send(exchange, failStatus, "text/plain", new byte[0]);
			}
			return;
		}
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String[] parts = path.substring(1).split("/");
			boolean post = exchange.getRequestMethod().equals("POST");
			if (path.equals("/api/songs")) {
				JSONArray items = new JSONArray();
				for (Song song : songs.values()) {
					items.put(songJson(song));
				}
				json(exchange, 200, new JSONObject().put("items", items));
			} else if (path.equals("/api/submissions") && !post) {
				List<Submission> verified = new ArrayList<>();
				for (Submission s : submissions.values()) {
					if (s.verified) {
						verified.add(s);
					}
				}
				verified.sort((a, b) -> b.created.compareTo(a.created));
				int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
				int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
				JSONArray items = new JSONArray();
				for (int i = offset; i < Math.min(verified.size(), offset + limit); i++) {
					items.put(submissionJson(verified.get(i)));
				}
				json(exchange, 200, new JSONObject().put("items", items).put("total", verified.size()));
			} else if (path.equals("/api/submissions")) {
				String songId = query.get("song_id"), name = query.get("name"), email = query.get("email"),
						age = query.get("age");
				if (isEmpty(songId) || isEmpty(name) || isEmpty(email) || isEmpty(age) || body.length == 0) {
					json(exchange, 400, new JSONObject().put("error", "missing field"));
				} else if (!songs.containsKey(songId)) {
					json(exchange, 404, new JSONObject().put("error", "unknown song"));
				} else {
					json(exchange, 200, new JSONObject().put("id", create(songId, name, email, age, body).id));
				}
			} else if (parts.length == 4 && parts[0].equals("api") && parts[1].equals("submissions") && post) {
				Submission s = submissions.get(parts[2]);
				if (s == null) {
					json(exchange, 404, new JSONObject().put("error", "unknown submission"));
					return;
				}
				switch (parts[3]) {
					case "video":
						if (body.length == 0) {
							json(exchange, 400, new JSONObject().put("error", "no video"));
							return;
						}
						s.video = body;
						break;
					case "verify":
						if (s.video == null) {
							json(exchange, 409, new JSONObject().put("error", "no video"));
							return;
						}
						s.verified = true;
						break;
					case "like":
						s.likes++;
						break;
					case "unlike":
						s.likes = Math.max(0, s.likes - 1);
						break;
					default:
						json(exchange, 404, new JSONObject().put("error", "unknown call"));
						return;
				}
				json(exchange, 200, new JSONObject().put("id", s.id).put("likes", s.likes).put("verified", s.verified));
			} else if (parts.length == 3 && parts[0].equals("media")) {
				media(exchange, parts[1], parts[2]);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void media(HttpExchange exchange, String kind, String file) throws IOException {
		String id = file.substring(0, file.indexOf('.'));
		Song song = songs.get(id.replace("_instrumental", ""));
		Submission submission = submissions.get(id);
		if (kind.equals("audio") && song != null) {
			send(exchange, 200, "audio/wav", wav(song.duration, id.endsWith("_instrumental") ? 330 : 440));
		} else if (kind.equals("lyrics") && song != null) {
			send(exchange, 200, "text/plain", lyrics(song).getBytes(StandardCharsets.UTF_8));
		} else if (kind.equals("images") && song != null) {
			send(exchange, 200, "image/png", image(song.color));
		} else if (kind.equals("thumbnails") && submission != null) {
			send(exchange, 200, "image/jpeg", submission.thumbnail);
		} else if (kind.equals("videos") && submission != null && submission.video != null) {
			send(exchange, 200, "video/mp4", submission.video);
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Lyrics as "start end word" lines, the words spread evenly over the song's first two thirds. */
	static String lyrics(Song song) {
		StringBuilder b = new StringBuilder();
		float step = song.duration * 2f / 3 / song.words.length;
		for (int i = 0; i < song.words.length; i++) {
			float start = 1 + i * step;
			b.append(time(start)).append(' ').append(time(start + step)).append(' ').append(song.words[i]).append('\n');
		}
		return b.toString();
	}

	private static String time(float seconds) {
		return seconds >= 60 ? String.format(java.util.Locale.US, "%d:%05.2f", (int) seconds / 60, seconds % 60)
				: String.format(java.util.Locale.US, "%.2f", seconds);
	}

	private JSONObject songJson(Song song) throws Exception {
		return new JSONObject().put("id", song.id).put("title", song.title).put("duration", song.duration)
				.put("duration_formatted", String.format("%d:%02d", song.duration / 60, song.duration % 60))
				.put("audio_file", "media/audio/" + song.id + ".wav")
				.put("audio_file_instrumental", "media/audio/" + song.id + "_instrumental.wav")
				.put("lyrics_file", "media/lyrics/" + song.id + ".txt")
				.put("image", "media/images/" + song.id + ".png").put("url", "songs/" + song.id)
				.put("album", new JSONObject().put("id", song.albumId).put("title", song.albumTitle)
						.put("cd_number", "1").put("image", "media/images/" + song.id + ".png"));
	}

	private JSONObject submissionJson(Submission s) throws Exception {
		// the app plays "video" as given, so it is a whole URL
		return new JSONObject().put("id", s.id).put("name", s.name).put("age", s.age)
				.put("video", "http://localhost:" + server.getAddress().getPort() + "/media/videos/" + s.id + ".mp4")
				.put("thumbnail", "media/thumbnails/" + s.id + ".jpg")
				.put("creation_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(s.created))
				.put("url", "submissions/" + s.id).put("likes", s.likes).put("reports", 0).put("favorite", 0)
				.put("song", songJson(songs.get(s.songId)));
	}

	/** A mono 8-bit 8 kHz WAV tone of the given length. */
	static byte[] wav(int seconds, int frequency) {
		int rate = 8000, n = rate * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, rate, 4);
		writeInt(out, rate, 4);
		writeInt(out, 1, 2);
		writeInt(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, n, 4);
		for (int i = 0; i < n; i++) {
			out.write(128 + (int) (60 * Math.sin(2 * Math.PI * frequency * i / rate)));
		}
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	static byte[] image(Color color) {
		try {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
		send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
