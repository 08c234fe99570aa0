// Stand-in for the app's servers, which can't be had here. Serves, from the data file stubs/data.txt
// (or the one given as the first argument), on 127.0.0.1:80 the coupon API (coupons.example) and the
// coupon images (img.coupon-app.example), and on 127.0.0.1:8080 the recommended apps, their icons and
// APKs (img.coupon-app.example) and the update and feedback services of the com.umeng stand-ins
// (umeng.example). Mail and feedback are appended to target/stubs/outbox.txt and feedback.txt.
// Run from the project folder: java stubs/StubServers.java [data file]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;

public class StubServers {
	static final String IMG = "http://img.coupon-app.example/img/", APPS = "http://img.coupon-app.example:8080/",
			UMENG = "http://umeng.example:8080/";
	static final Path IMG_DIR = Paths.get("stubs/img"), OUT = Paths.get("target/stubs");
	static final Map<String, List<String[]>> data = new HashMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/data.txt"))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.replace("\\n", "\n").split("\\|", -1);
			data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, f.length));
		}
		Files.createDirectories(OUT);
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		api.createContext("/api/data.php", safe(StubServers::api));
		api.createContext("/img/", safe(StubServers::image));
		HttpServer svc = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		svc.createContext("/img/", safe(StubServers::image));
		svc.createContext("/recommand_app/IGetAppList", safe(StubServers::apps));
		svc.createContext("/apk/", safe(StubServers::apk));
		svc.createContext("/update", safe(StubServers::update));
		svc.createContext("/feedback", safe(StubServers::feedback));
		for (HttpServer s : new HttpServer[] { api, svc }) {
			s.setExecutor(Executors.newFixedThreadPool(4));
			s.start();
		}
		System.out.println("stub servers on 127.0.0.1:80 and 127.0.0.1:8080");
	}

	static List<String[]> all(String kind) {
		return data.getOrDefault(kind, List.of());
	}

	/** A bad request (a parameter missing or not a number) gets 400, a fault here (e.g. in the data) 500. */
	static HttpHandler safe(HttpHandler h) {
		return x -> {
			try {
				h.handle(x);
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
				send(x, e instanceof IOException ? 500 : 400, "text/plain; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); // sets Content-Length
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
	}

	static void json(HttpExchange x, CharSequence s) throws IOException {
		send(x, 200, "application/json; charset=UTF-8", s.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void notFound(HttpExchange x) throws IOException {
		send(x, 404, "text/plain", "not found".getBytes());
	}

	static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<>();
		String s = x.getRequestURI().getRawQuery(); // each part form-decoded, as a web server does: %xx, '+' a space
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static String param(Map<String, String> q, String name) {
		return Objects.requireNonNull(q.get(name), "missing " + name);
	}

	static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
		return b.append('"').toString();
	}

	/** Image object as JsonUtil reads it; width, height and size are the thumbnail file's (PNG header). */
	static String image(String thumb, String original) throws IOException {
		byte[] png = Files.readAllBytes(IMG_DIR.resolve(thumb));
		ByteBuffer b = ByteBuffer.wrap(png);
		return "{\"url\":" + str(IMG + thumb) + ",\"originalurl\":" + str(IMG + original) + ",\"height\":" + b.getInt(20)
				+ ",\"width\":" + b.getInt(16) + ",\"size\":" + png.length + "}";
	}

	static void api(HttpExchange x) throws IOException {
		Map<String, String> q = query(x);
		String action = param(q, "action");
		if (action.equals("channel")) {
			StringBuilder s = new StringBuilder("[");
			for (String[] f : all("section"))
				s.append(s.length() == 1 ? "" : ",").append("{\"sectionid\":").append(Integer.parseInt(f[0]))
						.append(",\"name\":").append(str(f[1])).append(",\"state\":").append(Integer.parseInt(f[2]))
						.append(",\"type\":").append(Integer.parseInt(f[3])).append(",\"image\":").append(image(f[4], f[4])).append('}');
			json(x, s.append(']'));
		} else if (action.equals("list")) {
			int section = Integer.parseInt(param(q, "sectionid"));
			int below = q.containsKey("lastId") ? Integer.parseInt(q.get("lastId")) : Integer.MAX_VALUE;
			List<String[]> page = new ArrayList<>();
			for (String[] f : all("coupon"))
				if (Integer.parseInt(f[1]) == section && Integer.parseInt(f[0]) < below)
					page.add(f);
			page.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0])); // newest (highest id) first
			StringBuilder s = new StringBuilder("[");
			for (String[] f : page.subList(0, Math.min(20, page.size()))) {
				long expires = LocalDate.parse(f[3]).atTime(23, 59, 59).toEpochSecond(ZoneOffset.ofHours(8));
				s.append(s.length() == 1 ? "" : ",").append("{\"id\":").append(Integer.parseInt(f[0])).append(",\"sectionid\":")
						.append(section).append(",\"title\":").append(str(f[2])).append(",\"description\":").append(str(f[5]))
						.append(",\"lastdatetime\":").append(expires).append(",\"price\":").append(Double.parseDouble(f[4]))
						.append(",\"image\":").append(image(f[6], f[7])).append('}');
			}
			json(x, s.append(']'));
		} else if (action.equals("sendmail")) {
			json(x, "{\"code\":" + sendmail(q) + "}");
		} else {
			notFound(x);
		}
	}

	/** 1: not an address; 2: an id that isn't a coupon of the section; 0: the mail is put in the outbox. */
	static int sendmail(Map<String, String> q) throws IOException {
		String section = param(q, "sectionid"), email = param(q, "email");
		String[] ids = param(q, "ids").split(","), pages = param(q, "pages").split(",");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+"))
			return 1;
		if (ids.length != pages.length)
			throw new IllegalArgumentException("ids and pages differ in number");
		StringBuilder mail = new StringBuilder("To: " + email + "\nDate: " + new Date() + "\n");
		for (int i = 0; i < ids.length; i++) {
			String[] coupon = null;
			for (String[] f : all("coupon"))
				if (f[0].equals(ids[i]) && f[1].equals(section))
					coupon = f;
			if (coupon == null)
				return 2;
			int copies = Integer.parseInt(pages[i]);
			if (copies > 0)
				mail.append(copies).append(" x #").append(coupon[0]).append(' ').append(coupon[2]).append('\n');
		}
		append("outbox.txt", mail.append('\n').toString());
		return 0;
	}

	static synchronized void append(String file, String text) throws IOException {
		Files.write(OUT.resolve(file), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static void image(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath().substring("/img/".length());
		if (!name.matches("[\\w.-]+") || !Files.isRegularFile(IMG_DIR.resolve(name)))
			notFound(x);
		else
			send(x, 200, "image/png", Files.readAllBytes(IMG_DIR.resolve(name)));
	}

	static void apps(HttpExchange x) throws IOException {
		StringBuilder s = new StringBuilder("[");
		for (String[] f : all("app"))
			s.append(s.length() == 1 ? "" : ",").append("{\"id\":").append(Integer.parseInt(f[0])).append(",\"appName\":")
					.append(str(f[1])).append(",\"appIntroduction\":").append(str(f[2])).append(",\"vcharslogan\":").append(str(f[3]))
					.append(",\"downloadUrl\":").append(str(APPS + "apk/" + f[5] + ".apk")).append(",\"version\":").append(str(f[4]))
					.append(",\"iconUrl\":").append(str(APPS + "img/" + f[6])).append(",\"packageName\":").append(str(f[5])).append('}');
		json(x, s.append(']'));
	}

	/** /apk/PACKAGE.apk: a small zip naming the package and its newest version, for each package the data knows. */
	static void apk(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath().substring("/apk/".length()), version = null;
		for (String[] f : all("app"))
			if ((f[5] + ".apk").equals(name))
				version = f[4];
		for (String[] f : all("version"))
			if ((f[0] + ".apk").equals(name))
				version = f[2];
		if (version == null) {
			notFound(x);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("package.txt"));
			zip.write(("package=" + name.substring(0, name.length() - 4) + "\nversion=" + version + "\n").getBytes(StandardCharsets.UTF_8));
		}
		send(x, 200, "application/vnd.android.package-archive", bytes.toByteArray());
	}

	/** GET /update?package=P: the newest version of P, or 404 when the data has none. */
	static void update(HttpExchange x) throws IOException {
		String pkg = param(query(x), "package");
		for (String[] f : all("version"))
			if (f[0].equals(pkg)) {
				json(x, "{\"versionCode\":" + Integer.parseInt(f[1]) + ",\"versionName\":" + str(f[2]) + ",\"log\":" + str(f[3])
						+ ",\"path\":" + str(UMENG + "apk/" + pkg + ".apk") + "}");
				return;
			}
		notFound(x);
	}

	/** POST /feedback?package=P with the text as the body; an empty text is refused. */
	static void feedback(HttpExchange x) throws IOException {
		String pkg = param(query(x), "package");
		String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (!x.getRequestMethod().equals("POST") || text.isEmpty())
			throw new IllegalArgumentException("POST a text");
		append("feedback.txt", new Date() + " " + pkg + "\n" + text + "\n\n");
		json(x, "{\"code\":0}");
	}
}
