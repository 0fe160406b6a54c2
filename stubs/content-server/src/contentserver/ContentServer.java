/*
 * Stand-in for the app's content server (the real one is not available here). It answers the
 * addresses StartupSync and the crash reporter use (see GUIDE.md, "Content-server contract") from
 * the data file data/content.json by filtering on the ids in each request, builds images.zip from
 * data/images, serves data/icons, and keeps the forms posted to exam_results and crash_report.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
	private final HttpServer server;
	private final File dataDir;
	private final JSONObject data;
	private final Map<String, List<Map<String, String>>> posts = new HashMap<>();

	/** Serves stubs/content-server/data (or the directory in system property content.server.data). */
	public static ContentServer start(int port) throws IOException {
		try {
			return new ContentServer(port, new File(System.getProperty("content.server.data", "stubs/content-server/data")));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private ContentServer(int port, File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "content.json").toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Forms posted to "exam_results" or "crash_report", in arrival order. */
	public synchronized List<Map<String, String>> received(String path) {
		return new ArrayList<>(posts.getOrDefault(path, new ArrayList<>()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("exam_results") || path.equals("crash_report")) {
				synchronized (this) {
					posts.computeIfAbsent(path, k -> new ArrayList<>()).add(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				}
				exchange.sendResponseHeaders(201, -1);
			} else if (path.equals("authenticate")) {
				Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				int authenticated = 0;
				for (JSONObject user : filter("users", "content_target_id", ids(form.get("content_target_id"))))
					if (user.getString("username").equals(form.get("username")) && user.getString("password").equals(form.get("password")))
						authenticated = 1;
				reply(exchange, "application/json", new JSONObject().put("authenticated", authenticated).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("images.zip")) {
				reply(exchange, "application/zip", zipImages());
			} else if (path.startsWith("icons/") && new File(dataDir, path).isFile()) {
				reply(exchange, "image/png", Files.readAllBytes(new File(dataDir, path).toPath()));
			} else {
				Object json = answer(path, params);
				if (json == null)
					exchange.sendResponseHeaders(404, -1);
				else
					reply(exchange, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		}
		exchange.close();
	}

	private Object answer(String path, Map<String, String> params) throws JSONException {
		switch (path) {
		case "content_targets":
			return data.getJSONArray("content_targets");
		case "structures": {
			List<JSONObject> links = filter("structure_belongs_to_content_target", "ct_id", ids(params.get("content_target_id")));
			return new JSONObject().put("structures", array(filter("structures", "structure_id", ids(links, "s_id"))))
					.put("structure_belongs_to_content_target", array(links));
		}
		case "package": {
			Set<Integer> structures = params.containsKey("structure_id") ? subtree(ids(params.get("structure_id")))
					: ids(filter("structure_belongs_to_content_target", "ct_id", ids(params.get("content_target_id"))), "s_id");
			List<JSONObject> links = filter("exercise_belongs_to_structure", "structure_id", structures);
			Set<Integer> exercises = ids(links, "exercise_id");
			Set<Integer> targets = ids(filter("structure_belongs_to_content_target", "s_id", structures), "ct_id");
			return new JSONObject().put("exercises", array(filter("exercises", "exercise_id", exercises)))
					.put("exercise_belongs_to_structure", array(links)).put("tips", array(filter("tips", "exercise_id", exercises)))
					.put("meta_groups", array(filter("meta_groups", "content_target_id", targets)))
					.put("meta_sources", array(filter("meta_sources", "content_target_id", targets)));
		}
		case "theories": {
			List<JSONObject> structures = filter("theory_structures", "content_target_id", ids(params.get("content_target_id")));
			List<JSONObject> links = filter("theory_belongs_to_theory_structure", "theory_structure_id", ids(structures, "theory_structure_id"));
			return new JSONObject().put("theory_structures", array(structures)).put("theories", array(filter("theories", "theory_id", ids(links, "theory_id"))))
					.put("theory_belongs_to_theory_structure", array(links));
		}
		case "exercise_counts": {
			JSONArray counts = new JSONArray();
			Set<Integer> structures = ids(filter("structure_belongs_to_content_target", "ct_id", ids(params.get("content_target_ids"))), "s_id");
			for (JSONObject structure : filter("structures", "structure_id", structures))
				counts.put(new JSONObject().put("structure_id", structure.getInt("structure_id")).put("exercise_count", structure.getInt("exercise_count")));
			return counts;
		}
		case "exams":
		case "exam": {
			List<JSONObject> exams = path.equals("exam") ? filter("exams", "exam_id", ids(params.get("exam_id")))
					: filter("exams", "content_target_id", ids(params.get("content_target_id")));
			List<JSONObject> order = filter("order", "exam_id", ids(exams, "exam_id"));
			Set<Integer> questions = ids(order, "question_id");
			return new JSONObject().put("exams", array(exams)).put("questions", array(filter("questions", "question_id", questions)))
					.put("belongs_to_mapping", array(filter("belongs_to_mapping", "question_id", questions))).put("order", array(order));
		}
		}
		return null;
	}

	/** The items of the data file's array name whose key is one of ids. */
	private List<JSONObject> filter(String name, String key, Set<Integer> ids) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		JSONArray all = data.optJSONArray(name);
		for (int i = 0; all != null && i < all.length(); i++)
			if (!all.getJSONObject(i).isNull(key) && ids.contains(all.getJSONObject(i).getInt(key)))
				items.add(all.getJSONObject(i));
		return items;
	}

	private static Set<Integer> ids(List<JSONObject> items, String key) throws JSONException {
		Set<Integer> ids = new HashSet<>();
		for (JSONObject item : items)
			ids.add(item.getInt(key));
		return ids;
	}

	/** "1,2" as a set of ids; a missing parameter gives none. */
	private static Set<Integer> ids(String list) {
		Set<Integer> ids = new HashSet<>();
		for (String id : list == null ? new String[0] : list.split(","))
			ids.add(Integer.valueOf(id.trim()));
		return ids;
	}

	/** The structures and every structure linked below them. */
	private Set<Integer> subtree(Set<Integer> structures) throws JSONException {
		for (int size = 0; size != structures.size();) {
			size = structures.size();
			for (JSONObject link : filter("structure_belongs_to_content_target", "ps_id", new HashSet<>(structures)))
				structures.add(link.getInt("s_id"));
		}
		return structures;
	}

	private static JSONArray array(List<JSONObject> items) {
		return new JSONArray(items);
	}

	private byte[] zipImages() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = new File(dataDir, "images").listFiles();
			for (File file : files == null ? new File[0] : files) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> decode(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
