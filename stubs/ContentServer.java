/*
 * Stand-in for the content servers that the app fetches its content from (content-one.example,
 * content-two.example and cms.gallery-provider.example), which can't be had here. It serves the
 * data folder (stubs/data) on 127.0.0.1 port 80; stubs/hosts points the servers' names at it.
 * Lists, keys, file listings, md5s and the gallery JSON are computed from the folder at each
 * request.
 *
 * Run: java stubs/ContentServer.java [data folder] [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer implements HttpHandler {

	private static final String CONTENT_ONE = "http://content-one.example";
	private static final String CONTENT_TWO = "http://content-two.example";
	private static final String GALLERY = "http://cms.gallery-provider.example";

	// The default source ("") is the folder "default"; every other folder is a source of its name
	private static final String DEFAULT_SOURCE_DIR = "default";

	private static final Pattern SOURCE_PATH = Pattern.compile("/prod/app/(?:([^/]+)/)?(stock\\.php|resolve_key\\.php|packages/([^/]+)/(.*))");

	private final File sourcesDir;
	private final File galleryDir;

	private ContentServer(File dataDir) {
		this.sourcesDir = new File(dataDir, "sources");
		this.galleryDir = new File(dataDir, "gallery");
	}

	public static void main(String[] args) throws IOException {
		File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ContentServer(dataDir));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ContentServer serving " + dataDir + " on 127.0.0.1:" + port);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();

			if (("http://" + host).equals(CONTENT_ONE) && path.equals("/prod/app/stock_list.php")) {
				send(exchange, 200, "application/json", stockList().getBytes(StandardCharsets.UTF_8));
			} else if (("http://" + host).equals(CONTENT_TWO)) {
				handleSource(exchange, path, query);
			} else if (("http://" + host).equals(GALLERY) && path.equals("/wp-admin/admin-ajax.php")
					&& "image_slider_api".equals(parameter(query, "action"))) {
				send(exchange, 200, "application/json", galleryJson().getBytes(StandardCharsets.UTF_8));
			} else if (("http://" + host).equals(GALLERY) && path.startsWith("/gallery/")) {
				sendFile(exchange, galleryDir, path.substring("/gallery/".length()));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handleSource(HttpExchange exchange, String path, String query) throws Exception {
		Matcher matcher = SOURCE_PATH.matcher(path);
		File sourceDir = null;
		if (matcher.matches()) {
			String sourceKey = matcher.group(1);
			sourceDir = new File(sourcesDir, sourceKey == null ? DEFAULT_SOURCE_DIR : sourceKey);
		}
		if (sourceDir == null || !sourceDir.isDirectory()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String sourcePrefix = CONTENT_TWO + "/prod/app/" + (matcher.group(1) == null ? "" : matcher.group(1) + "/");

		if (matcher.group(2).equals("stock.php")) {
			sendText(exchange, String.join(",", packageKeys(sourceDir)));
		} else if (matcher.group(2).equals("resolve_key.php")) {
			String key = parameter(query, "key");
			if (key == null || !packageKeys(sourceDir).contains(key)) {
				send(exchange, 404, "text/plain", "unknown key".getBytes(StandardCharsets.UTF_8));
			} else {
				sendText(exchange, sourcePrefix + "packages/" + key + "/");
			}
		} else {
			File packageDir = new File(sourceDir, matcher.group(3));
			if (!packageKeys(sourceDir).contains(matcher.group(3))) {
				send(exchange, 404, "text/plain", "unknown key".getBytes(StandardCharsets.UTF_8));
			} else if (matcher.group(4).equals("get_files.php")) {
				List<String> dirs = new ArrayList<String>();
				List<String> files = new ArrayList<String>();
				list(packageDir, "", dirs, files);
				sendText(exchange, String.join(",", "dirs".equals(parameter(query, "type")) ? dirs : files));
			} else {
				sendFile(exchange, packageDir, matcher.group(4));
			}
		}
	}

	private String stockList() throws Exception {
		StringBuilder json = new StringBuilder("[");
		for (String dirName : sortedNames(sourcesDir, true)) {
			File sourceDir = new File(sourcesDir, dirName);
			String sourceKey = dirName.equals(DEFAULT_SOURCE_DIR) ? "" : dirName;
			String prefix = CONTENT_TWO + "/prod/app/" + (sourceKey.isEmpty() ? "" : sourceKey + "/");
			Properties properties = new Properties();
			File propertiesFile = new File(sourceDir, "source.properties");
			if (propertiesFile.exists()) {
				try (FileInputStream in = new FileInputStream(propertiesFile)) {
					properties.load(in);
				}
			}
			// the cover of a stock list is the image of its first content package
			String coverUrl = "";
			List<String> keys = packageKeys(sourceDir);
			if (!keys.isEmpty()) {
				String config = new String(Files.readAllBytes(new File(new File(sourceDir, keys.get(0)), "ContentPackage.xml").toPath()), StandardCharsets.UTF_8);
				Matcher image = Pattern.compile("<image>\\s*(.*?)\\s*</image>").matcher(config);
				if (image.find()) {
					coverUrl = prefix + "packages/" + keys.get(0) + "/" + image.group(1);
				}
			}
			if (json.length() > 1) {
				json.append(",");
			}
			json.append("{\"source_key\":").append(quote(sourceKey))
					.append(",\"title\":").append(quote(properties.getProperty("title", dirName)))
					.append(",\"description\":").append(quote(properties.getProperty("description", "")))
					.append(",\"cover_url\":").append(quote(coverUrl))
					.append(",\"stock_url\":").append(quote(prefix + "stock.php"))
					.append(",\"resolve_key_url\":").append(quote(prefix + "resolve_key.php"))
					.append("}");
		}
		return json.append("]").toString();
	}

	private String galleryJson() throws Exception {
		Properties actions = new Properties();
		File actionsFile = new File(galleryDir, "actions.properties");
		if (actionsFile.exists()) {
			try (FileInputStream in = new FileInputStream(actionsFile)) {
				actions.load(in);
			}
		}
		StringBuilder images = new StringBuilder("[");
		long version = 0;
		for (String name : sortedNames(galleryDir, false)) {
			File image = new File(galleryDir, name);
			if (name.equals("actions.properties")) {
				continue;
			}
			version = Math.max(version, image.lastModified() / 1000);
			if (images.length() > 1) {
				images.append(",");
			}
			images.append("{\"uri\":").append(quote(name))
					.append(",\"action\":").append(quote(actions.getProperty(name, "")))
					.append(",\"md5\":").append(quote(md5(Files.readAllBytes(image.toPath()))))
					.append("}");
		}
		images.append("]");
		return "{\"version\":" + quote(String.valueOf(version))
				+ ",\"md5_json\":" + quote(md5(images.toString().getBytes(StandardCharsets.UTF_8)))
				+ ",\"base_uri\":" + quote(GALLERY + "/gallery/")
				+ ",\"images\":" + images + "}";
	}

	private static List<String> packageKeys(File sourceDir) {
		return sortedNames(sourceDir, true);
	}

	private static List<String> sortedNames(File dir, boolean directories) {
		List<String> names = new ArrayList<String>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() == directories) {
					names.add(child.getName());
				}
			}
		}
		names.sort(null);
		return names;
	}

	private static void list(File dir, String prefix, List<String> dirs, List<String> files) {
		File[] children = dir.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				dirs.add(prefix + child.getName());
				list(child, prefix + child.getName() + "/", dirs, files);
			} else {
				files.add(prefix + child.getName());
			}
		}
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void sendText(HttpExchange exchange, String text) throws IOException {
		send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendFile(HttpExchange exchange, File baseDir, String relativePath) throws IOException {
		File file = new File(baseDir, relativePath);
		// only files inside the folder are served
		if (!file.isFile() || !file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
