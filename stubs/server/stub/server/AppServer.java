/*
 * Stands in for the app's servers, in memory, at the names stubs/hosts gives them (port 80):
 *  api.example, api.reminder.example  the JSON API under /DaServer that json.DaJsonServiceImpl calls (gzip answers),
 *                                     the files it hands out (photos, attachments, data files), /DaServer/index.html;
 *  app-server.example                 the XMPP push service of xmpp.client.XmppClient / XmppChatHandler (smack 3.2.1,
 *                                     SASL off, anonymous jabber:iq:auth, bodies LoginByDevice, Command, Feedback);
 *  upgrade.example                    upgrade.xml and the files it names (ranged GET), from data/upgrade;
 *  www.baidu.com                      the reachability probe of util.NetworkUtil.
 * Holidays, system schedules and the served files come from the data directory (stubs/server/data), not from code.
 * Tests: AppServer.start() / stop(); a stop keeps the accounts and data for the next start, as a server's restart.
 * Command line: java -Djdk.net.hosts.file=stubs/hosts stub.server.AppServer [data].
 */
package stub.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.*;

public class AppServer {
	/** The schedule parts the app reads and writes alone: part field[:ScheduleVO field]. */
	private static final Map<String, String> PARTS = new HashMap<>();
	static {
		PARTS.put("image", "stampType stampValue");
		PARTS.put("location", "place placeLatitude placeLongitude locationReminde lrTime");
		PARTS.put("status", "status");
		PARTS.put("subject", "subject");
		PARTS.put("items", "");
		PARTS.put("partners", "");
		PARTS.put("timeAndRing", "startTime status repeatIsCustom repeat_type repeat_rate repeat_key endType endTime"
				+ " solarYear solarMonth solarDay lunarYear lunarMonth lunarDay lunarIsLeap selectDateType remindRingType"
				+ " remindRingPath remindRingName ringIsRise ringWay isVibrate ringInSilent ringVolume"
				+ " sleeptimeType:sleepTimeType isIgnoreYear isImportantDay preUnit preValue preIsCustom");
	}
	private static final String PHOTO = "/attachment/getClientPhoto/", FILE = "/attachment/file/";
	private static final Object HERE = new Object();
	private static AppServer running, stopped;

	private final Gson gson = new Gson();
	private final File data;
	private ExecutorService pool;
	private final List<HttpServer> webs = new ArrayList<>();
	private ServerSocket xmppPort;

	private long lastId = 1000;
	private final Map<Long, JsonObject> clients = new LinkedHashMap<>(), configs = new HashMap<>(),
			schedules = new LinkedHashMap<>(), messages = new HashMap<>(), holidays = new HashMap<>(),
			systemSchedules = new HashMap<>();
	private final Map<Long, String> passwords = new HashMap<>();
	private final Map<String, Long> devices = new HashMap<>();
	private final Set<String> friends = new HashSet<>(), requests = new HashSet<>(); // "a b"
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, List<String>> posted = new HashMap<>();
	private final List<Session> sessions = new ArrayList<>();
	/** Commands per receiving user, msgId -> {body, sender's device}, kept until that user's Feedback. */
	private final Map<Long, Map<String, String[]>> pending = new HashMap<>();

	private AppServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : System.getProperty("stub.server.data", "stubs/server/data"));
		System.out.println("app server stand-in running");
		Thread.currentThread().join();
	}

	public static void start() { start(System.getProperty("stub.server.data", "stubs/server/data")); }

	/** Starts once per JVM; a copy of this class in another class loader (a Robolectric sandbox) uses the one here. */
	public static void start(String dataDir) {
		if (home("start", new Class<?>[] {String.class}, dataDir) != HERE) return;
		synchronized (AppServer.class) {
			if (running != null) return;
			AppServer s = stopped != null ? stopped : new AppServer(new File(dataDir));
			try {
				s.open();
			} catch (IOException e) {
				s.close();
				throw new IllegalStateException(e);
			}
			running = s;
		}
	}

	public static void stop() {
		if (home("stop", new Class<?>[0]) != HERE) return;
		synchronized (AppServer.class) {
			if (running != null) {
				running.close();
				stopped = running;
			}
			running = null;
		}
	}

	/** Sends a command from the server itself (sender 0), e.g. "5 ...INTENT_ACTION_UPDATE_HOLIDAY"; no ids = every user. */
	public static void push(String extra, long... userIds) {
		if (home("push", new Class<?>[] {String.class, long[].class}, extra, userIds) != HERE) return;
		AppServer s = running;
		synchronized (s) {
			List<Long> to = new ArrayList<>();
			for (long id : userIds) to.add(id);
			if (to.isEmpty()) to.addAll(s.clients.keySet());
			for (Long id : to) s.command(id, "0 " + extra, null, null);
		}
	}

	/** What was posted to a call that answers nothing back ("/addUserFeedback", "/userError/add"), in order. */
	public static String[] posted(String call) {
		Object r = home("posted", new Class<?>[] {String.class}, call);
		if (r != HERE) return (String[]) r;
		synchronized (running) {
			return running.posted.getOrDefault(call, new ArrayList<>()).toArray(new String[0]);
		}
	}

	private static Object home(String name, Class<?>[] types, Object... args) {
		ClassLoader app = ClassLoader.getSystemClassLoader();
		if (AppServer.class.getClassLoader() == app) return HERE;
		try {
			return app.loadClass(AppServer.class.getName()).getMethod(name, types).invoke(null, args);
		} catch (ClassNotFoundException e) {
			return HERE;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void open() throws IOException {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "app-server");
			t.setDaemon(true);
			return t;
		});
		for (JsonElement e : readJson("holidays.json")) holidays.put(e.getAsJsonObject().get("code").getAsLong(), e.getAsJsonObject());
		for (JsonElement e : readJson("system-schedules.json")) systemSchedules.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
		File[] fs = new File(data, "files").listFiles();
		if (fs != null) for (File f : fs) files.put("/files/" + f.getName(), Files.readAllBytes(f.toPath()));
		web("api.example", this::api);
		web("api.reminder.example", this::api);
		web("upgrade.example", x -> {
			File f = new File(new File(data, "upgrade"), x.getRequestURI().getPath());
			if (f.isFile()) sendBytes(x, Files.readAllBytes(f.toPath()), f.getName().endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream");
			else x.sendResponseHeaders(404, -1);
		});
		web("www.baidu.com", x -> sendBytes(x, "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8), "text/html"));
		xmppPort = new ServerSocket(80, 50, InetAddress.getByName("app-server.example"));
		pool.execute(() -> {
			try {
				while (true) {
					Session s = new Session(xmppPort.accept());
					pool.execute(s);
				}
			} catch (IOException closed) {
			}
		});
	}

	private void close() {
		for (HttpServer w : webs) w.stop(0);
		webs.clear();
		try {
			if (xmppPort != null) xmppPort.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (Session s : new ArrayList<>(sessions)) s.close();
		}
		pool.shutdownNow();
	}

	private JsonArray readJson(String name) throws IOException {
		File f = new File(data, name);
		return f.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
	}

	private void web(String host, HttpHandler h) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 80), 0);
		s.createContext("/", x -> {
			try {
				h.handle(x);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				x.close();
			}
		});
		s.setExecutor(pool);
		s.start();
		webs.add(s);
	}

	// ---------------------------------------------------------------- HTTP

	private void api(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		if (!path.startsWith("/DaServer/")) {
			x.sendResponseHeaders(404, -1);
			return;
		}
		String uri = path.substring("/DaServer".length());
		byte[] file;
		synchronized (this) {
			file = files.get(uri);
		}
		if (file != null) {
			sendBytes(x, file, "application/octet-stream");
		} else if (uri.equals("/index.html")) {
			sendBytes(x, "<html><body>DaServer</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
		} else if (uri.equals("/schedule/attachment/addAttachmentFile")) {
			String md5 = md5(body);
			synchronized (this) {
				files.put(FILE + md5, body);
			}
			sendText(x, md5);
		} else {
			JsonElement out = answer(uri, body);
			if (out == null) x.sendResponseHeaders(404, -1);
			else sendText(x, out.isJsonNull() ? "" : gson.toJson(out));
		}
	}

	/** JSON answers go gzip-compressed unless the request's Accept-Encoding rules gzip out. */
	private void sendText(HttpExchange x, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (b.length > 0 && (accept == null || accept.contains("gzip"))) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream g = new GZIPOutputStream(z)) {
				g.write(b);
			}
			b = z.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
	}

	private static void sendBytes(HttpExchange x, byte[] b, String type) throws IOException {
		String range = x.getRequestHeaders().getFirst("Range");
		int from = 0, to = b.length - 1, code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", 2);
			from = Integer.parseInt(r[0]);
			if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		x.sendResponseHeaders(code, to < from ? -1 : to - from + 1);
		x.getResponseBody().write(b, from, to - from + 1);
	}

	/** The answer to one /DaServer call: JsonNull for an empty answer, null for no such call. */
	private synchronized JsonElement answer(String uri, byte[] body) {
		String key = uri;
		Long n = null;
		int cut = uri.lastIndexOf('/');
		if (uri.substring(cut + 1).matches("\\d+")) {
			n = Long.valueOf(uri.substring(cut + 1));
			key = uri.substring(0, cut);
		}
		JsonElement in = body.length == 0 ? JsonNull.INSTANCE : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		JsonObject o = in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
		String[] seg = key.split("/");
		if (seg.length == 4 && seg[1].equals("schedule") && PARTS.containsKey(seg[2])) {
			if (seg[3].equals("get")) return part(seg[2], n);
			if (seg[3].equals("update")) return updatePart(seg[2], o);
		}
		Long self = num(str(o, "selfId")), fid = num(str(o, "friendId")), id = num(str(o, "id"));
		String device = str(o, "deviceId");
		switch (key) {
		case "/client/createNew": {
			JsonObject c = new JsonObject();
			long cid = ++lastId;
			c.addProperty("id", String.valueOf(cid));
			c.addProperty("version", "1");
			clients.put(cid, c);
			if (device != null) devices.put(device, cid);
			return view(cid);
		}
		case "/client/getOld":
			return view(devices.get(device));
		case "/client/isExists":
			return new JsonPrimitive(devices.containsKey(device));
		case "/client/bindClient": {
			String pass = str(o, "password");
			if (id == null || pass == null || !pass.equals(passwords.get(id))) return JsonNull.INSTANCE;
			if (device != null) devices.put(device, id);
			return view(id);
		}
		case "/client/changePassword": {
			Long uid = num(str(o, "userId"));
			String old = passwords.get(uid), oldPass = str(o, "oldPass");
			boolean ok = clients.containsKey(uid) && (old == null ? oldPass == null || oldPass.isEmpty() : old.equals(oldPass));
			if (ok) passwords.put(uid, str(o, "newPass"));
			return result(ok);
		}
		case "/clientIsHasPassword":
			return new JsonPrimitive(String.valueOf(passwords.containsKey(n)));
		case "/getClient":
			return view(n);
		case "/updateClient": {
			JsonObject old = id == null ? null : clients.get(id);
			if (old == null) return result(false);
			JsonObject c = o.deepCopy();
			for (String k : new String[] {"password", "deviceId", "imageBase64", "imageExt", "online"}) c.remove(k);
			for (String k : new String[] {"id", "version", "photoUri", "photoMd5"}) copy(old, k, c, k);
			bump(c);
			clients.put(id, c);
			return result(true);
		}
		case "/updatePhoto": {
			JsonObject c = id == null ? null : clients.get(id);
			String image = str(o, "imageBase64");
			if (c == null || image == null) return result(false);
			byte[] b = Base64.getMimeDecoder().decode(image);
			files.put(PHOTO + id, b);
			c.addProperty("photoUri", PHOTO + id);
			c.addProperty("photoMd5", md5(b));
			bump(c);
			return result(true);
		}
		case "/searchClient/page": {
			String word = str(o, "name") == null ? "" : str(o, "name").toLowerCase();
			int page = num(str(o, "pageNum")) == null ? 0 : num(str(o, "pageNum")).intValue(), size = 10;
			List<Long> hits = new ArrayList<>();
			for (JsonObject c : clients.values()) {
				String text = (str(c, "id") + " " + str(c, "name") + " " + str(c, "pinyin") + " " + str(c, "phoneNumber")).toLowerCase();
				if (text.contains(word)) hits.add(num(str(c, "id")));
			}
			JsonArray datas = new JsonArray();
			for (int i = page * size; i < Math.min(hits.size(), (page + 1) * size); i++) datas.add(view(hits.get(i)));
			JsonObject p = new JsonObject();
			p.addProperty("pageNum", String.valueOf(page));
			p.addProperty("pageCount", String.valueOf((hits.size() + size - 1) / size));
			p.addProperty("resultCount", String.valueOf(hits.size()));
			p.add("datas", datas);
			return p;
		}
		case "/getClientByPhoneNumber": {
			Set<String> phones = new HashSet<>();
			if (in.isJsonArray()) for (JsonElement e : in.getAsJsonArray()) phones.add(e.getAsString());
			JsonArray a = new JsonArray();
			for (JsonObject c : clients.values()) if (phones.contains(str(c, "phoneNumber"))) a.add(view(num(str(c, "id"))));
			return a;
		}
		case "/friend/requestFriend": {
			boolean ok = clients.containsKey(self) && clients.containsKey(fid) && !self.equals(fid);
			if (ok) requests.add(self + " " + fid);
			return result(ok);
		}
		case "/friend/acceptFriend": {
			boolean ok = requests.remove(fid + " " + self) | friends.contains(self + " " + fid);
			if (ok) {
				requests.remove(self + " " + fid);
				friends.add(self + " " + fid);
				friends.add(fid + " " + self);
			}
			return result(ok);
		}
		case "/friend/rejectFriend":
			requests.remove(fid + " " + self);
			return result(clients.containsKey(self) && clients.containsKey(fid));
		case "/friend/deleteFriend":
			friends.remove(self + " " + fid);
			friends.remove(fid + " " + self);
			return result(clients.containsKey(self) && clients.containsKey(fid));
		case "/friend/getMyFriends": {
			if (!clients.containsKey(n)) return JsonNull.INSTANCE;
			JsonArray a = new JsonArray();
			for (Long f : clients.keySet()) {
				if (!friends.contains(n + " " + f)) continue;
				JsonObject fv = new JsonObject();
				fv.addProperty("selfId", String.valueOf(n));
				fv.addProperty("friendId", String.valueOf(f));
				fv.add("friend", view(f));
				a.add(fv);
			}
			return a;
		}
		case "/client/getUserConfig":
			return orNull(configs.get(n));
		case "/client/saveUserConfig": {
			Long cid = num(str(o, "clientId"));
			if (!clients.containsKey(cid)) return JsonNull.INSTANCE;
			JsonObject c = o.deepCopy();
			c.addProperty("version", configs.containsKey(cid) ? version(configs.get(cid)) : "0");
			bump(c);
			configs.put(cid, c);
			return c;
		}
		case "/schedule/addSchedule": {
			JsonObject s = clean(o);
			long sid = ++lastId;
			s.addProperty("id", String.valueOf(sid));
			s.addProperty("version", "1");
			schedules.put(sid, s);
			return s;
		}
		case "/schedule/updateSchedule": {
			JsonObject old = id == null ? null : schedules.get(id);
			if (old == null) return JsonNull.INSTANCE;
			JsonObject s = clean(o);
			for (String k : new String[] {"items", "partners", "attachments"}) if (!s.has(k)) copy(old, k, s, k);
			for (String k : new String[] {"id", "ownerId", "version"}) copy(old, k, s, k);
			bump(s);
			schedules.put(id, s);
			return s;
		}
		case "/schedule/deleteSchedule":
			return result(schedules.remove(n) != null);
		case "/schedule/schedule/getMySchedule": {
			JsonArray a = new JsonArray();
			for (JsonObject s : schedules.values()) {
				JsonObject p = partner(s, n);
				if (String.valueOf(n).equals(str(s, "ownerId")) || p != null && !"delete".equals(str(p, "feedback"))) a.add(s);
			}
			return a;
		}
		case "/schedule/schedule/getSchedule":
			return orNull(schedules.get(n));
		case "/schedule/partner/getPartnerByScheduleIdAndParnterId":
			return orNull(partner(schedules.get(num(str(o, "scheduleId"))), num(str(o, "partnerId"))));
		case "/schedule/partner/updatePartner": {
			JsonObject s = schedules.get(num(str(o, "scheduleId"))), p = partner(s, num(str(o, "partnerId")));
			if (p == null) return JsonNull.INSTANCE;
			for (String k : o.keySet()) if (!k.equals("scheduleId") && !k.equals("partnerId")) copy(o, k, p, k);
			bump(s);
			return p;
		}
		case "/userMessage/add": {
			JsonObject m = new JsonObject();
			long mid = ++lastId;
			m.addProperty("id", String.valueOf(mid));
			copy(o, "content", m, "content");
			messages.put(mid, m);
			return m;
		}
		case "/userMessage/get":
			return orNull(messages.get(n));
		case "/userMessage/delete":
			return result(messages.remove(n) != null);
		case "/addUserFeedback":
		case "/userError/add":
			posted.computeIfAbsent(key, k -> new ArrayList<>()).add(in.toString());
			return result(true);
		case "/holiday/getByCode":
			return orNull(holidays.get(n));
		case "/systemSchedule/get":
			return orNull(systemSchedules.get(n));
		default:
			return null;
		}
	}

	private JsonElement part(String part, Long id) {
		JsonObject s = schedules.get(id);
		if (s == null) return JsonNull.INSTANCE;
		JsonObject p = new JsonObject();
		p.addProperty("id", id);
		if (part.equals("items") && s.has("items")) {
			JsonArray a = new JsonArray();
			for (JsonElement e : s.getAsJsonArray("items")) a.add(rename(e.getAsJsonObject(), "description content createTime createTime"));
			p.add("items", a);
		} else if (part.equals("partners") && s.has("partners")) {
			JsonArray a = new JsonArray();
			for (JsonElement e : s.getAsJsonArray("partners")) a.add(rename(e.getAsJsonObject(), "partnerId partnerId name name partnerStatus status feedback feedback"));
			p.add("partners", a);
		}
		for (String f : PARTS.get(part).split(" ")) {
			if (!f.isEmpty()) copy(s, f.substring(f.indexOf(':') + 1), p, f.split(":")[0]);
		}
		JsonObject a = part.equals("image") ? stamp(s, false) : null;
		if (a != null) {
			copy(a, "uri", p, "stampUri");
			copy(a, "fileMd5", p, "stampImageMd5");
		}
		return p;
	}

	private JsonElement updatePart(String part, JsonObject in) {
		Long id = num(str(in, "id"));
		JsonObject s = id == null ? null : schedules.get(id);
		if (s == null) return part.equals("image") ? JsonNull.INSTANCE : result(false);
		if (part.equals("items")) {
			JsonArray a = new JsonArray();
			for (JsonElement e : list(in, "items")) a.add(rename(e.getAsJsonObject(), "content description createTime createTime"));
			set(s, "items", in.has("items") ? a : null);
		} else if (part.equals("partners")) {
			JsonArray a = new JsonArray();
			for (JsonElement e : list(in, "partners")) {
				JsonObject p = rename(e.getAsJsonObject(), "partnerId partnerId name name status partnerStatus");
				p.addProperty("scheduleId", String.valueOf(id));
				JsonObject was = partner(s, num(str(p, "partnerId")));
				if (was != null) {
					copy(was, "feedback", p, "feedback");
					if (!p.has("partnerStatus")) copy(was, "partnerStatus", p, "partnerStatus");
				}
				a.add(p);
			}
			set(s, "partners", in.has("partners") ? a : null);
		}
		for (String f : PARTS.get(part).split(" ")) {
			if (f.isEmpty()) continue;
			String v = str(in, f.split(":")[0]);
			set(s, f.substring(f.indexOf(':') + 1), v == null || v.isEmpty() ? null : new JsonPrimitive(v));
		}
		String md5 = str(in, "stampImageMd5");
		if (part.equals("image") && md5 != null && files.containsKey(FILE + md5)) {
			JsonObject a = stamp(s, true);
			if (a != null) {
				a.addProperty("scheduleId", String.valueOf(id));
				copy(s, "stampValue", a, "originalFilename");
				a.addProperty("uri", FILE + md5);
				a.addProperty("fileMd5", md5);
			}
		}
		bump(s);
		return part.equals("image") ? part(part, id) : result(true);
	}

	/** The attachment holding a schedule's theme file: "stamp" for a photo (2), "videoTheme" for a video (3). */
	private static JsonObject stamp(JsonObject s, boolean create) {
		String name = "2".equals(str(s, "stampType")) ? "stamp" : "3".equals(str(s, "stampType")) ? "videoTheme" : null;
		if (name == null) return null;
		for (JsonElement e : list(s, "attachments")) {
			if (name.equals(str(e.getAsJsonObject(), "name"))) return e.getAsJsonObject();
		}
		if (!create) return null;
		JsonObject a = new JsonObject();
		a.addProperty("name", name);
		if (!s.has("attachments")) s.add("attachments", new JsonArray());
		s.getAsJsonArray("attachments").add(a);
		return a;
	}

	private static JsonObject partner(JsonObject s, Long partnerId) {
		if (s == null || partnerId == null) return null;
		for (JsonElement e : list(s, "partners")) {
			if (String.valueOf(partnerId).equals(str(e.getAsJsonObject(), "partnerId"))) return e.getAsJsonObject();
		}
		return null;
	}

	private JsonElement view(Long id) {
		JsonObject c = id == null ? null : clients.get(id);
		if (c == null) return JsonNull.INSTANCE;
		JsonObject v = c.deepCopy();
		boolean online = false;
		for (Session s : sessions) online |= id.equals(s.user);
		v.addProperty("online", String.valueOf(online));
		return v;
	}

	/** A schedule as the server keeps it: every value a string, an empty one as no value. */
	private static JsonObject clean(JsonObject in) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> e : in.entrySet()) {
			JsonElement v = e.getValue();
			if (v.isJsonPrimitive()) {
				if (!v.getAsString().isEmpty()) o.addProperty(e.getKey(), v.getAsString());
			} else if (!v.isJsonNull()) {
				o.add(e.getKey(), v);
			}
		}
		return o;
	}

	/** Copies fields "from to from to ..." of an item or partner. */
	private static JsonObject rename(JsonObject in, String pairs) {
		JsonObject o = new JsonObject();
		String[] p = pairs.split(" ");
		for (int i = 0; i < p.length; i += 2) copy(in, p[i], o, p[i + 1]);
		return o;
	}

	private static void copy(JsonObject from, String k, JsonObject to, String as) { JsonElement v = from.get(k); set(to, as, v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? new JsonPrimitive(v.getAsString()) : v); }
	private static void set(JsonObject o, String k, JsonElement v) { if (v == null) o.remove(k); else o.add(k, v); }
	private static Iterable<JsonElement> list(JsonObject o, String k) { JsonElement v = o.get(k); return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray(); }
	private static String str(JsonObject o, String k) { JsonElement v = o.get(k); return v == null || v.isJsonNull() ? null : v.getAsString(); }
	private static Long num(String s) { return s != null && s.matches("-?\\d+") ? Long.valueOf(s) : null; }
	private static String version(JsonObject o) { return str(o, "version") == null ? "0" : str(o, "version"); }
	private static void bump(JsonObject o) { o.addProperty("version", String.valueOf(Integer.parseInt(version(o)) + 1)); }
	private static JsonElement orNull(JsonElement e) { return e == null ? JsonNull.INSTANCE : e; }

	private static JsonObject result(boolean ok) {
		JsonObject r = new JsonObject();
		r.addProperty("result", ok ? "success" : "fail");
		return r;
	}

	private static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte d : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", d));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- XMPP

	/**
	 * Queues a command for a user and sends it to that user's sessions on other devices than the sender's. With an
	 * origin {sending user, its serial}, the receiver's Feedback is told to the sender as "Command id 0 serial".
	 */
	private void command(Long to, String senderAndExtra, String fromDevice, String[] origin) {
		String msgId = UUID.randomUUID().toString();
		String body = "Command " + msgId + " " + senderAndExtra;
		pending.computeIfAbsent(to, k -> new LinkedHashMap<>()).put(msgId, origin == null ? new String[] {body, fromDevice}
				: new String[] {body, fromDevice, origin[0], origin[1]});
		for (Session s : sessions) {
			if (to.equals(s.user) && !Objects.equals(fromDevice, s.device)) s.message(msgId, body);
		}
	}

	private class Session implements Runnable {
		private final Socket socket;
		private final Writer out;
		private String jid, device;
		private Long user;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		@Override
		public void run() {
			synchronized (AppServer.this) {
				sessions.add(this);
			}
			try {
				XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(socket.getInputStream(), "UTF-8");
				while (r.hasNext()) {
					int ev = r.next();
					if (ev == XMLStreamConstants.START_ELEMENT && r.getLocalName().equals("stream")) {
						send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
								+ " id='" + UUID.randomUUID() + "' from='im.example' version='1.0'>"
								+ "<stream:features><auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
					} else if (ev == XMLStreamConstants.START_ELEMENT) {
						stanza(r);
					} else if (ev == XMLStreamConstants.END_ELEMENT) {
						send("</stream:stream>");
						break;
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				close();
			}
		}

		/** Reads one stanza (the reader stands on its start) and answers it. */
		private void stanza(XMLStreamReader r) throws Exception {
			String name = r.getLocalName(), type = r.getAttributeValue(null, "type"), id = r.getAttributeValue(null, "id");
			String child = null, childNs = null;
			StringBuilder body = new StringBuilder();
			for (int depth = 1; depth > 0;) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) {
					depth++;
					if (depth == 2) {
						child = r.getLocalName();
						childNs = r.getNamespaceURI();
					}
				} else if (ev == XMLStreamConstants.END_ELEMENT) {
					depth--;
				} else if ((ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) && depth == 2 && "body".equals(child)) {
					body.append(r.getText());
				}
			}
			if (name.equals("iq") && ("get".equals(type) || "set".equals(type))) {
				if ("set".equals(type) && "query".equals(child) && "jabber:iq:auth".equals(childNs)) {
					jid = "c" + UUID.randomUUID().toString().substring(0, 8) + "@im.example/anonymous";
					send("<iq type='result' id='" + esc(id) + "' to='" + jid + "'><query xmlns='jabber:iq:auth'/></iq>");
				} else {
					send("<iq type='error' id='" + esc(id) + "'><error type='cancel'>"
							+ "<feature-not-implemented xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
				}
			} else if (name.equals("message") && body.length() > 0) {
				synchronized (AppServer.this) {
					handle(body.toString());
				}
			} else if (name.equals("presence") && "unavailable".equals(type)) {
				// smack sends this as it disconnects; the stream end it sends next can be lost (its
				// packet writer may miss its wake-up), and its disconnect then waits on this socket
				pool.execute(() -> {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					close();
				});
			}
		}

		private void handle(String body) {
			String[] w = body.split(" ", 4);
			if (w[0].equals("LoginByDevice") && w.length > 2) {
				Long u = num(w[1]);
				if (u != null && u.equals(devices.get(w[2]))) {
					user = u;
					device = w[2];
					message(null, "Login " + u);
					for (Map.Entry<String, String[]> m : pending.getOrDefault(u, new HashMap<>()).entrySet()) {
						if (!Objects.equals(m.getValue()[1], device)) message(m.getKey(), m.getValue()[0]);
					}
				}
			} else if (w[0].equals("Command") && w.length > 2 && user != null) {
				message(null, "Feedback " + w[1]);
				for (String to : w[2].replaceAll("[\\[\\]]", "").split(",")) {
					if (num(to) != null) command(num(to), user + " " + (w.length > 3 ? w[3] : ""), device, new String[] {String.valueOf(user), w[1]});
				}
			} else if (w[0].equals("Feedback") && w.length > 1 && user != null) {
				String[] m = pending.getOrDefault(user, new HashMap<>()).remove(w[1]);
				if (m != null && m.length > 2) command(Long.valueOf(m[2]), "0 " + m[3], null, null);
			}
		}

		void message(String id, String body) {
			send("<message" + (id == null ? "" : " id='" + esc(id) + "'") + " to='" + esc(jid) + "' from='server@im.example'>"
					+ "<body>" + esc(body) + "</body></message>");
		}

		private void send(String xml) {
			synchronized (out) {
				try {
					out.write(xml);
					out.flush();
				} catch (IOException e) {
					try {
						socket.close(); // the reading thread then ends the session
					} catch (IOException ignored) {
					}
				}
			}
		}

		void close() {
			synchronized (AppServer.this) {
				sessions.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
