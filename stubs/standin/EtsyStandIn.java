/*
 * STAND-IN for the Etsy Open API v3 (not Etsy's code): a small loopback server for tests and local
 * runs, written from what EtsyConnect sends and reads. The program's settings point its three Etsy
 * base URLs at it: the API prefix (/v3/application), the OAuth token URL (/v3/public/oauth/token)
 * and the OAuth connect link (/oauth/connect). Its state lives in memory, seeded at start from
 * stubs/etsy_seed.json; every answer is computed from that store, which the requests change.
 * Sign-in is a plain stand-in: the connect page shows the authorization code instead of
 * redirecting, but the PKCE check of the token request is real.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.EtsyStandIn -Dexec.args=8089
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class EtsyStandIn {
	static final String API = "/v3/application";
	static final String TOKEN = "/v3/public/oauth/token";
	static final String CONNECT = "/oauth/connect";
	static final List<String> STATES = List.of("active", "inactive", "draft", "expired", "sold_out");
	// kept in the stored listing, shown only through their own endpoints or the includes
	static final List<String> LISTING_PARTS = List.of("images", "videos", "files", "properties", "variation_images", "translations", "inventory");
	
	/**
	 * An error answer: the code and the text of its JSON body.
	 */
	static class Fail extends RuntimeException {
		final int code;
		
		Fail(int code, String text) {
			super(text);
			this.code = code;
		}
	}
	
	final HttpServer server;
	final SecureRandom random = new SecureRandom();
	long next_id = 500000;
	// "http://host:port" of the request being answered, for the media urls
	String base = "";
	
	// sign-in
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, Long> access_tokens = new HashMap<String, Long>();
	final Set<String> refresh_tokens = new HashSet<String>();
	String legacy_token;
	
	// the store
	final long user_id;
	final JsonObject shop;
	final JsonArray return_policies;
	final JsonArray sections;
	final JsonObject carriers;
	final JsonArray taxonomy;
	final JsonObject taxonomy_properties;
	final Map<Long, JsonObject> profiles = new LinkedHashMap<Long, JsonObject>();
	final Map<Long, JsonObject> listings = new LinkedHashMap<Long, JsonObject>();
	final Map<Long, byte[]> image_bytes = new HashMap<Long, byte[]>();
	final Map<Long, byte[]> video_bytes = new HashMap<Long, byte[]>();
	final Map<Long, byte[]> file_bytes = new HashMap<Long, byte[]>();
	
	public EtsyStandIn(int port, Path seed_file) throws IOException {
		JsonObject seed = JsonParser.parseString(Files.readString(seed_file)).getAsJsonObject();
		user_id = seed.get("user_id").getAsLong();
		legacy_token = seed.get("legacy_token").getAsString();
		shop = seed.getAsJsonObject("shop");
		return_policies = seed.getAsJsonArray("return_policies");
		sections = seed.getAsJsonArray("sections");
		carriers = seed.getAsJsonObject("shipping_carriers");
		taxonomy = seed.getAsJsonArray("taxonomy");
		fillTaxonomy(taxonomy, null, 0, new JsonArray());
		taxonomy_properties = seed.getAsJsonObject("taxonomy_properties");
		for (JsonElement e : seed.getAsJsonArray("shipping_profiles")) {
			JsonObject p = createProfile(strings(e.getAsJsonObject()));
			for (JsonElement d : e.getAsJsonObject().getAsJsonArray("destinations")) {
				addDestination(p, strings(d.getAsJsonObject()));
			}
			for (JsonElement u : e.getAsJsonObject().getAsJsonArray("upgrades")) {
				addUpgrade(p, strings(u.getAsJsonObject()));
			}
		}
		for (JsonElement e : seed.getAsJsonArray("listings")) {
			seedListing(e.getAsJsonObject());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	public int port() {
		return server.getAddress().getPort();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		EtsyStandIn s = new EtsyStandIn(port, Path.of(args.length > 1 ? args[1] : "stubs/etsy_seed.json"));
		System.out.println("Etsy stand-in on http://localhost:" + s.port() + API);
	}
	
	long nextId() {
		return ++next_id;
	}
	
	// ---------------------------------------------------------------- HTTP
	
	synchronized void handle(HttpExchange ex) throws IOException {
		// Every request is answered at once; this stub never answers 429, unlike Etsy, which
		// limits how many calls an app may make per second and per day.
		String method = ex.getRequestMethod();
		if ("PATCH".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
			method = "PATCH";
		}
		base = "http://" + ex.getRequestHeaders().getFirst("Host");
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		String type = "application/json";
		byte[] answer;
		try {
			Object r = route(method, ex.getRequestURI().getPath(), form(ex.getRequestURI().getRawQuery()), body, ex);
			if (r == null) {
				code = 204;
				answer = new byte[0];
			} else if (r instanceof byte[]) {
				type = ex.getRequestURI().getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
				answer = (byte[]) r;
			} else if (r instanceof String) {
				type = "text/html; charset=utf-8";
				answer = ((String) r).getBytes(StandardCharsets.UTF_8);
			} else {
				JsonObject o = (JsonObject) r;
				// a created resource answers 201, but for translations and updates
				if (method.equals("POST") && !ex.getRequestURI().getPath().matches(".*/(translations/.*|oauth/token)")) {
					code = 201;
				}
				answer = o.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			code = f.code;
			JsonObject o = new JsonObject();
			o.addProperty("error", f.getMessage());
			answer = o.toString().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			code = 400;
			JsonObject o = new JsonObject();
			o.addProperty("error", "Bad request: " + e);
			answer = o.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, code == 204 ? -1 : answer.length);
		if (code != 204) {
			ex.getResponseBody().write(answer);
		}
		ex.close();
	}
	
	/**
	 * Answers a JsonObject, a String (page), byte[] (media) or null (204, no content).
	 */
	Object route(String method, String path, Map<String, String> query, byte[] body, HttpExchange ex) throws IOException {
		if (path.equals(CONNECT) && method.equals("GET")) {
			return connectPage(query);
		}
		if (path.equals(TOKEN) && method.equals("POST")) {
			return token(form(new String(body, StandardCharsets.UTF_8)));
		}
		String[] m;
		if ((m = match("/media/(images|videos)/(\\d+)/?(75x75|fullxfull)?\\.(jpg|mp4)", path)) != null) {
			return media(m[0], Long.parseLong(m[1]), m[2], m[3]);
		}
		if (!path.startsWith(API)) {
			throw new Fail(404, "No endpoint " + path);
		}
		String p = path.substring(API.length());
		String key = ex.getRequestHeaders().getFirst("x-api-key");
		// Any non-empty x-api-key passes here, unlike Etsy, which rejects a key that is not the
		// keystring of a registered app.
		if (key == null || key.isEmpty()) {
			throw new Fail(403, "Missing x-api-key header");
		}
		// public endpoints
		if (method.equals("GET") && p.equals("/seller-taxonomy/nodes")) {
			return results(taxonomy);
		}
		if (method.equals("GET") && (m = match("/seller-taxonomy/nodes/(\\d+)/properties", p)) != null) {
			if (!taxonomy_properties.has(m[0])) {
				throw new Fail(404, "No taxonomy node with id " + m[0]);
			}
			return results(taxonomy_properties.getAsJsonArray(m[0]));
		}
		if (method.equals("GET") && p.equals("/shipping-carriers")) {
			String origin = require(query, "origin_country_iso");
			return results(carriers.has(origin) ? carriers.getAsJsonArray(origin) : new JsonArray());
		}
		// private endpoints
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only the token's expiry is checked, so any live token reaches every private endpoint,
		// unlike Etsy, which also checks that the token was granted the scope the endpoint needs.
		Long expires = auth == null ? null : access_tokens.get(auth.replaceFirst("^Bearer ", ""));
		if (expires == null || expires < System.currentTimeMillis()) {
			throw new Fail(401, "invalid_token");
		}
		if (method.equals("GET") && p.equals("/users/me")) {
			JsonObject me = new JsonObject();
			me.addProperty("user_id", user_id);
			me.addProperty("shop_id", shop.get("shop_id").getAsLong());
			return me;
		}
		if ((m = match("/listings/(\\d+)/(images|videos|inventory)", p)) != null) {
			JsonObject l = listing(m[0]);
			if (m[1].equals("inventory")) {
				if (method.equals("PUT")) {
					putInventory(l, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
				}
				return l.get("inventory");
			}
			return results(m[1].equals("images") ? entries(l, "images", "listing_image_id", id -> imageJson(l, id)) : entries(l, "videos", "video_id", this::videoJson));
		}
		if ((m = match("/shops/(\\d+)(/.*)?", p)) == null) {
			throw new Fail(404, "No endpoint " + p);
		}
		if (!m[0].equals(shop.get("shop_id").getAsString())) {
			throw new Fail(403, "The token does not grant access to shop " + m[0]);
		}
		String s = m[1] == null ? "" : m[1];
		Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
		if (s.equals("")) {
			return shop;
		}
		if (s.equals("/policies/return")) {
			return results(return_policies);
		}
		if (s.equals("/sections")) {
			return results(sections);
		}
		if (s.equals("/shipping-profiles")) {
			if (method.equals("POST")) {
				// the profile request carries its first destination
				require(f, "primary_cost", "secondary_cost");
				return addDestination(createProfile(f), f);
			}
			return results(new JsonArray(), profiles.values());
		}
		if ((m = match("/shipping-profiles/(\\d+)(/destinations|/upgrades)?", s)) != null) {
			JsonObject profile = profiles.get(Long.parseLong(m[0]));
			if (profile == null) {
				throw new Fail(404, "No shipping profile with id " + m[0]);
			}
			if (method.equals("DELETE")) {
				profiles.remove(Long.parseLong(m[0]));
				return null;
			}
			// Any method other than DELETE adds a destination or upgrade here, so a GET or PUT on
			// a profile's own path neither reads nor updates it, unlike Etsy, which reads a
			// profile with GET and updates it with PUT there.
			return "/upgrades".equals(m[1]) ? addUpgrade(profile, f) : addDestination(profile, f);
		}
		if (s.equals("/listings")) {
			return method.equals("POST") ? render(createListing(f), "") : listListings(query);
		}
		if ((m = match("/listings/(\\d+)(/[a-z-]+)?/?(.*)", s)) == null) {
			throw new Fail(404, "No endpoint " + p);
		}
		JsonObject l = listing(m[0]);
		String part = m[1] == null ? "" : m[1];
		String id = m[2];
		boolean multipart = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/form-data");
		Map<String, byte[]> parts = multipart ? multipart(body, ex.getRequestHeaders().getFirst("Content-Type")) : new HashMap<String, byte[]>();
		switch (part) {
		case "":
			// Any method on this path applies the form as an update and shows the listing, so a
			// GET reads it only because its empty body changes nothing. Etsy also reads and
			// deletes a listing at /listings/{id} outside the shop path, which this stub answers
			// with 404 except for images, videos and inventory.
			applyListingFields(l, f);
			return render(l, "");
		case "/images":
			if (method.equals("DELETE")) {
				return detach(l, "images", "listing_image_id", Long.parseLong(id));
			}
			return imageJson(l, multipart ? uploadImage(l, parts) : reuse(l, "images", "listing_image_id", image_bytes, f));
		case "/videos":
			if (method.equals("DELETE")) {
				return detach(l, "videos", "video_id", Long.parseLong(id));
			}
			return videoJson(multipart ? uploadVideo(l, parts) : reuse(l, "videos", "video_id", video_bytes, f));
		case "/files":
			if (method.equals("DELETE")) {
				return detach(l, "files", "listing_file_id", Long.parseLong(id));
			}
			if (method.equals("GET")) {
				return results(entries(l, "files", "listing_file_id", file_id -> fileJson(l, file_id)));
			}
			return fileJson(l, multipart ? uploadFile(l, parts) : reuse(l, "files", "listing_file_id", file_bytes, f));
		case "/properties":
			if (method.equals("GET")) {
				return results(l.getAsJsonArray("properties"));
			}
			if (method.equals("DELETE")) {
				return detach(l, "properties", "property_id", Long.parseLong(id));
			}
			return patchProperty(l, Long.parseLong(id), f);
		case "/variation-images":
			if (method.equals("POST")) {
				setVariationImages(l, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("variation_images"));
			}
			return results(l.getAsJsonArray("variation_images"));
		case "/translations":
			return translation(l, method, id, f);
		default:
			throw new Fail(404, "No endpoint " + p);
		}
	}
	
	static String[] match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		if (!m.matches()) {
			return null;
		}
		String[] groups = new String[m.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = m.group(i + 1);
		}
		return groups;
	}
	
	/**
	 * Form or query text; some bodies start with '&' and are not encoded, so a value that does not
	 * decode is taken as it is.
	 */
	static Map<String, String> form(String text) {
		Map<String, String> f = new LinkedHashMap<String, String>();
		if (text == null) {
			return f;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				v = URLDecoder.decode(v, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// not encoded
			}
			f.put(k, v);
		}
		return f;
	}
	
	/**
	 * Parts by name. Headers are read as EtsyConnect writes them: "Content-Disposition:form-data;
	 * name=rank", with or without quotes and spaces.
	 */
	static Map<String, byte[]> multipart(byte[] body, String content_type) {
		byte[] boundary = ("--" + content_type.replaceFirst(".*boundary=", "")).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int head = start + boundary.length + 2;
			int next = indexOf(body, boundary, head);
			int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			if (next < 0 || content < 0 || content > next) {
				break;
			}
			String headers = new String(body, head, content - head, StandardCharsets.ISO_8859_1);
			String[] name = match("(?s).*[;\\s]name=\"?([^\";\\r\\n]*)\"?.*", headers);
			String[] filename = match("(?s).*filename=\"?([^\";\\r\\n]*)\"?.*", headers);
			if (name != null) {
				byte[] value = java.util.Arrays.copyOfRange(body, content + 4, next - 2);
				parts.put(name[0], value);
				if (filename != null) {
					parts.put(name[0] + ".filename", filename[0].getBytes(StandardCharsets.UTF_8));
				}
			}
			start = next;
		}
		return parts;
	}
	
	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
	
	static String require(Map<String, String> f, String... keys) {
		for (String k : keys) {
			if (!f.containsKey(k) || f.get(k).isEmpty()) {
				throw new Fail(400, "Missing parameter " + k);
			}
		}
		return f.get(keys[0]);
	}
	
	static JsonObject results(JsonArray a) {
		JsonObject r = new JsonObject();
		r.addProperty("count", a.size());
		r.add("results", a);
		return r;
	}
	
	static JsonObject results(JsonArray a, Iterable<JsonObject> items) {
		for (JsonObject o : items) {
			a.add(o);
		}
		return results(a);
	}
	
	/**
	 * Seed entries as form values: numbers and texts as they are, arrays joined with commas.
	 */
	static Map<String, String> strings(JsonObject o) {
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			if (e.getValue().isJsonPrimitive()) {
				f.put(e.getKey(), e.getValue().getAsString());
			} else if (e.getValue().isJsonArray()) {
				List<String> values = new ArrayList<String>();
				for (JsonElement v : e.getValue().getAsJsonArray()) {
					if (v.isJsonPrimitive()) {
						values.add(v.getAsString());
					}
				}
				f.put(e.getKey(), String.join(",", values));
			}
		}
		return f;
	}
	
	static JsonArray split(String s) {
		JsonArray a = new JsonArray();
		for (String v : s.split(",")) {
			if (!v.trim().isEmpty()) {
				a.add(v.trim());
			}
		}
		return a;
	}
	
	JsonObject money(String value) {
		JsonObject m = new JsonObject();
		m.addProperty("amount", Math.round(Double.parseDouble(value) * 100));
		m.addProperty("divisor", 100);
		m.addProperty("currency_code", shop.get("currency_code").getAsString());
		return m;
	}
	
	// ---------------------------------------------------------------- sign-in
	
	String connectPage(Map<String, String> q) {
		// Only the PKCE fields are checked; client_id, redirect_uri, scope and state are ignored,
		// unlike Etsy, which requires them and sends state back along with the code.
		if (!"S256".equals(q.get("code_challenge_method")) || q.getOrDefault("code_challenge", "").isEmpty()) {
			throw new Fail(400, "code_challenge with code_challenge_method=S256 is required");
		}
		String code = token_text();
		codes.put(code, q.get("code_challenge"));
		return "<html><body><p>Etsy sign-in stand-in: the shop is connected. Paste this code into the program:</p>"
				+ "<p id=\"code\">" + code + "</p></body></html>";
	}
	
	String token_text() {
		byte[] b = new byte[24];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}
	
	JsonObject token(Map<String, String> f) {
		String grant = f.getOrDefault("grant_type", "");
		// This grant reads only code and code_verifier, unlike Etsy, which also requires client_id
		// and the same redirect_uri that was used at connect.
		if (grant.equals("authorization_code")) {
			String challenge = codes.remove(f.getOrDefault("code", ""));
			if (challenge == null) {
				throw new Fail(400, "invalid_grant: unknown or used code");
			}
			try {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(f.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII));
				if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(challenge)) {
					throw new Fail(400, "invalid_grant: code_verifier does not match code_challenge");
				}
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		} else if (grant.equals("refresh_token")) {
			if (!refresh_tokens.remove(f.getOrDefault("refresh_token", ""))) {
				throw new Fail(400, "invalid_grant: unknown refresh_token");
			}
		} else if (grant.equals("token_exchange")) {
			if (legacy_token == null || !legacy_token.equals(f.get("legacy_token"))) {
				throw new Fail(400, "invalid_grant: unknown legacy_token");
			}
			legacy_token = null;
		} else {
			throw new Fail(400, "unsupported_grant_type");
		}
		String access = user_id + "." + token_text();
		String refresh = user_id + "." + token_text();
		access_tokens.put(access, System.currentTimeMillis() + 3600 * 1000L);
		refresh_tokens.add(refresh);
		JsonObject t = new JsonObject();
		t.addProperty("access_token", access);
		t.addProperty("token_type", "Bearer");
		t.addProperty("expires_in", 3600);
		t.addProperty("refresh_token", refresh);
		return t;
	}
	
	// ---------------------------------------------------------------- taxonomy and shipping
	
	/**
	 * Gives every node its level, parent and full path of ids.
	 */
	static void fillTaxonomy(JsonArray nodes, JsonObject parent, int level, JsonArray path) {
		for (JsonElement e : nodes) {
			JsonObject n = e.getAsJsonObject();
			JsonArray p = path.deepCopy();
			p.add(n.get("id"));
			n.addProperty("level", level);
			n.add("parent_id", parent == null ? JsonNull.INSTANCE : parent.get("id"));
			n.add("full_path_taxonomy_ids", p);
			fillTaxonomy(n.getAsJsonArray("children"), n, level + 1, p);
		}
	}
	
	JsonObject createProfile(Map<String, String> f) {
		require(f, "title", "origin_country_iso", "min_processing_time", "max_processing_time");
		int min = Integer.parseInt(f.get("min_processing_time"));
		int max = Integer.parseInt(f.get("max_processing_time"));
		if (min < 1 || min > max) {
			throw new Fail(400, "Processing time must be from 1, with min_processing_time not above max_processing_time");
		}
		String unit = f.getOrDefault("processing_time_unit", "business_days");
		JsonObject p = new JsonObject();
		p.addProperty("shipping_profile_id", nextId());
		p.addProperty("title", f.get("title"));
		p.addProperty("user_id", user_id);
		p.addProperty("min_processing_days", min);
		p.addProperty("max_processing_days", max);
		p.addProperty("processing_time_unit", unit);
		p.addProperty("processing_days_display_label", min + "-" + max + (unit.equals("weeks") ? " weeks" : " business days"));
		p.addProperty("origin_country_iso", f.get("origin_country_iso"));
		p.addProperty("origin_postal_code", f.get("origin_postal_code"));
		p.add("shipping_profile_destinations", new JsonArray());
		p.add("shipping_profile_upgrades", new JsonArray());
		profiles.put(p.get("shipping_profile_id").getAsLong(), p);
		return p;
	}
	
	/**
	 * Carrier and mail class, or delivery days, as sent.
	 */
	void addTerms(JsonObject o, Map<String, String> f) {
		o.addProperty("shipping_carrier_id", Integer.parseInt(f.getOrDefault("shipping_carrier_id", "0")));
		o.addProperty("mail_class", f.get("mail_class"));
		o.addProperty("min_delivery_days", f.containsKey("min_delivery_days") ? Integer.valueOf(f.get("min_delivery_days")) : null);
		o.addProperty("max_delivery_days", f.containsKey("max_delivery_days") ? Integer.valueOf(f.get("max_delivery_days")) : null);
	}
	
	/**
	 * A country destination or a region ("none" is everywhere); each one only once per profile.
	 * Answers the profile when it is added by the profile request, else the destination.
	 */
	JsonElement addDestination(JsonObject profile, Map<String, String> f) {
		require(f, "primary_cost", "secondary_cost");
		String country = f.getOrDefault("destination_country_iso", "");
		String region = country.isEmpty() ? f.getOrDefault("destination_region", "none") : "none";
		for (JsonElement e : profile.getAsJsonArray("shipping_profile_destinations")) {
			JsonObject d = e.getAsJsonObject();
			if (d.get("destination_country_iso").getAsString().equals(country) && d.get("destination_region").getAsString().equals(region)) {
				throw new Fail(400, "The profile already ships to " + (country.isEmpty() ? region : country));
			}
		}
		JsonObject d = new JsonObject();
		d.addProperty("shipping_profile_destination_id", nextId());
		d.add("shipping_profile_id", profile.get("shipping_profile_id"));
		d.add("origin_country_iso", profile.get("origin_country_iso"));
		d.addProperty("destination_country_iso", country);
		d.addProperty("destination_region", region);
		d.add("primary_cost", money(f.get("primary_cost")));
		d.add("secondary_cost", money(f.get("secondary_cost")));
		addTerms(d, f);
		profile.getAsJsonArray("shipping_profile_destinations").add(d);
		return f.containsKey("title") ? profile : d;
	}
	
	JsonObject addUpgrade(JsonObject profile, Map<String, String> f) {
		require(f, "type", "upgrade_name", "price", "secondary_price");
		if (!f.get("type").matches("[01]")) {
			throw new Fail(400, "type must be 0 (domestic) or 1 (international)");
		}
		for (JsonElement e : profile.getAsJsonArray("shipping_profile_upgrades")) {
			JsonObject u = e.getAsJsonObject();
			if (u.get("upgrade_name").getAsString().equals(f.get("upgrade_name")) && u.get("type").getAsString().equals(f.get("type"))) {
				throw new Fail(400, "The profile already has the upgrade " + f.get("upgrade_name"));
			}
		}
		JsonObject u = new JsonObject();
		u.add("shipping_profile_id", profile.get("shipping_profile_id"));
		u.addProperty("upgrade_id", nextId());
		u.addProperty("upgrade_name", f.get("upgrade_name"));
		u.addProperty("type", Integer.parseInt(f.get("type")));
		u.addProperty("rank", profile.getAsJsonArray("shipping_profile_upgrades").size() + 1);
		u.add("price", money(f.get("price")));
		u.add("secondary_price", money(f.get("secondary_price")));
		addTerms(u, f);
		profile.getAsJsonArray("shipping_profile_upgrades").add(u);
		return u;
	}
	
	// ---------------------------------------------------------------- listings
	
	JsonObject listing(String id) {
		JsonObject l = listings.get(Long.parseLong(id));
		if (l == null) {
			throw new Fail(404, "Listing with listing_id " + id + " does not exist");
		}
		return l;
	}
	
	JsonObject createListing(Map<String, String> f) {
		require(f, "title", "description", "price", "quantity", "who_made", "when_made", "taxonomy_id");
		JsonObject l = new JsonObject();
		long id = nextId();
		l.addProperty("listing_id", id);
		l.addProperty("user_id", user_id);
		l.add("shop_id", shop.get("shop_id"));
		l.addProperty("url", base + "/listing/" + id);
		l.addProperty("created_timestamp", System.currentTimeMillis() / 1000);
		l.addProperty("ending_timestamp", System.currentTimeMillis() / 1000 + 120L * 24 * 3600);
		l.addProperty("listing_type", "physical");
		l.addProperty("has_variations", false);
		for (String part : LISTING_PARTS) {
			l.add(part, new JsonArray());
		}
		l.add("translations", new JsonObject());
		applyListingFields(l, f);
		// a new listing is a draft; its state changes by update
		l.addProperty("state", "draft");
		// one product that carries the price and quantity
		JsonObject inventory = new JsonObject();
		JsonObject product = new JsonObject();
		product.addProperty("sku", f.getOrDefault("sku", ""));
		product.add("property_values", new JsonArray());
		JsonObject offering = new JsonObject();
		offering.addProperty("price", Double.parseDouble(f.get("price")));
		offering.addProperty("quantity", Integer.parseInt(f.get("quantity")));
		offering.addProperty("is_enabled", true);
		JsonArray offerings = new JsonArray();
		offerings.add(offering);
		product.add("offerings", offerings);
		JsonArray products = new JsonArray();
		products.add(product);
		inventory.add("products", products);
		putInventory(l, inventory);
		listings.put(id, l);
		return l;
	}
	
	void applyListingFields(JsonObject l, Map<String, String> f) {
		for (Map.Entry<String, String> e : f.entrySet()) {
			String k = e.getKey();
			String v = e.getValue();
			switch (k) {
			case "title": case "description": case "who_made": case "when_made":
				l.addProperty(k, v);
				break;
			case "is_supply": case "should_auto_renew":
				l.addProperty(k, Boolean.parseBoolean(v));
				break;
			case "type":
				l.addProperty("listing_type", v);
				break;
			case "price":
				l.add("price", money(v));
				break;
			case "quantity":
				l.addProperty(k, Integer.parseInt(v));
				break;
			case "taxonomy_id": case "shipping_profile_id": case "shop_section_id": case "return_policy_id":
				// 0 and "null" take the section or return policy away
				l.addProperty(k, v.equals("null") || v.equals("0") ? null : Long.valueOf(v));
				break;
			case "tags": case "materials":
				l.add(k, split(v));
				break;
			case "sku":
				l.add("skus", split(v));
				break;
			case "state":
				if (!STATES.contains(v)) {
					throw new Fail(400, "state must be one of " + STATES);
				}
				l.addProperty(k, v);
				break;
			default:
				break;
			}
		}
	}
	
	JsonObject listListings(Map<String, String> q) {
		String state = q.getOrDefault("state", "active");
		int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(q.getOrDefault("limit", "25"));
		if (!STATES.contains(state) || limit < 1 || limit > 100 || offset < 0) {
			throw new Fail(400, "state must be one of " + STATES + ", limit from 1 to 100 and offset from 0");
		}
		JsonArray results = new JsonArray();
		int count = 0;
		for (JsonObject l : listings.values()) {
			if (l.get("state").getAsString().equals(state)) {
				if (count >= offset && count < offset + limit) {
					results.add(render(l, q.getOrDefault("includes", "")));
				}
				count++;
			}
		}
		JsonObject r = results(results);
		r.addProperty("count", count);
		return r;
	}
	
	/**
	 * The listing as the API shows it, with the parts that includes names (Images, Videos,
	 * Shipping, Inventory, Translations).
	 */
	JsonObject render(JsonObject l, String includes) {
		JsonObject r = l.deepCopy();
		for (String part : LISTING_PARTS) {
			r.remove(part);
		}
		List<String> inc = List.of(includes.split(","));
		if (inc.contains("Images")) {
			r.add("images", entries(l, "images", "listing_image_id", id -> imageJson(l, id)));
		}
		if (inc.contains("Videos")) {
			r.add("videos", entries(l, "videos", "video_id", this::videoJson));
		}
		if (inc.contains("Shipping") && l.has("shipping_profile_id") && l.get("shipping_profile_id").isJsonPrimitive()) {
			r.add("shipping_profile", profiles.get(l.get("shipping_profile_id").getAsLong()));
		}
		if (inc.contains("Inventory")) {
			r.add("inventory", l.get("inventory"));
		}
		if (inc.contains("Translations")) {
			r.add("translations", l.get("translations"));
		}
		return r;
	}
	
	void seedListing(JsonObject s) throws IOException {
		Map<String, String> f = strings(s);
		for (JsonObject p : profiles.values()) {
			if (p.get("title").getAsString().equals(f.get("shipping_profile"))) {
				f.put("shipping_profile_id", p.get("shipping_profile_id").getAsString());
			}
		}
		JsonObject l = createListing(f);
		l.addProperty("state", f.getOrDefault("state", "active"));
		for (int i = 0; i < Integer.parseInt(f.getOrDefault("image_count", "0")); i++) {
			long id = nextId();
			image_bytes.put(id, jpeg(570, 570, id));
			attach(l, "images", "listing_image_id", id, 0);
		}
		if (s.has("video")) {
			long id = nextId();
			video_bytes.put(id, s.get("video").getAsString().getBytes(StandardCharsets.UTF_8));
			attach(l, "videos", "video_id", id, 0);
		}
		if (s.has("files")) {
			for (JsonElement e : s.getAsJsonArray("files")) {
				Map<String, byte[]> parts = new HashMap<String, byte[]>();
				parts.put("name", e.getAsString().getBytes(StandardCharsets.UTF_8));
				parts.put("file", ("content of " + e.getAsString()).getBytes(StandardCharsets.UTF_8));
				uploadFile(l, parts);
			}
		}
		if (s.has("properties")) {
			for (JsonElement e : s.getAsJsonArray("properties")) {
				Map<String, String> p = strings(e.getAsJsonObject());
				patchProperty(l, Long.parseLong(p.get("property_id")), p);
			}
		}
		if (s.has("inventory")) {
			putInventory(l, s.getAsJsonObject("inventory"));
		}
		if (s.has("variation_images")) {
			// the seed names the image by its place in the listing
			JsonArray v = s.getAsJsonArray("variation_images").deepCopy();
			for (JsonElement e : v) {
				int i = e.getAsJsonObject().remove("image").getAsInt();
				e.getAsJsonObject().add("image_id", l.getAsJsonArray("images").get(i).getAsJsonObject().get("listing_image_id"));
			}
			setVariationImages(l, v);
		}
		if (s.has("translations")) {
			for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("translations").entrySet()) {
				translation(l, "POST", e.getKey(), strings(e.getValue().getAsJsonObject()));
			}
		}
	}
	
	// ---------------------------------------------------------------- media
	
	/**
	 * Puts an entry with this id into the listing's list at rank (1 for the first, 0 for the end),
	 * then numbers the ranks again.
	 */
	long attach(JsonObject l, String list, String id_key, long id, int rank) {
		JsonArray a = l.getAsJsonArray(list);
		JsonObject entry = new JsonObject();
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i).getAsJsonObject().get(id_key).getAsLong() == id) {
				entry = a.remove(i).getAsJsonObject();
				break;
			}
		}
		entry.addProperty(id_key, id);
		a.add(entry);
		for (int i = a.size() - 1; rank > 0 && i > 0 && i >= rank; i--) {
			a.set(i, a.get(i - 1));
			a.set(i - 1, entry);
		}
		for (int i = 0; i < a.size(); i++) {
			a.get(i).getAsJsonObject().addProperty("rank", i + 1);
		}
		return id;
	}
	
	Object detach(JsonObject l, String list, String id_key, long id) {
		JsonArray a = l.getAsJsonArray(list);
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i).getAsJsonObject().get(id_key).getAsLong() == id) {
				a.remove(i);
				return null;
			}
		}
		throw new Fail(404, "The listing has no " + list + " entry " + id);
	}
	
	/**
	 * Attaches something uploaded before, named by its id in the form.
	 */
	long reuse(JsonObject l, String list, String id_key, Map<Long, byte[]> store, Map<String, String> f) {
		long id = Long.parseLong(require(f, id_key));
		if (!store.containsKey(id)) {
			throw new Fail(404, "No " + id_key + " " + id);
		}
		if (list.equals("videos")) {
			l.add("videos", new JsonArray());
		}
		return attach(l, list, id_key, id, Integer.parseInt(f.getOrDefault("rank", "0")));
	}
	
	long uploadImage(JsonObject l, Map<String, byte[]> parts) throws IOException {
		if (!parts.containsKey("image") || ImageIO.read(new ByteArrayInputStream(parts.get("image"))) == null) {
			throw new Fail(400, "image must be a readable image file");
		}
		long id = nextId();
		image_bytes.put(id, parts.get("image"));
		int rank = parts.containsKey("rank") ? Integer.parseInt(new String(parts.get("rank"), StandardCharsets.UTF_8).trim()) : 0;
		return attach(l, "images", "listing_image_id", id, rank);
	}
	
	long uploadVideo(JsonObject l, Map<String, byte[]> parts) {
		if (!parts.containsKey("video") || parts.get("video").length == 0) {
			throw new Fail(400, "Missing video");
		}
		long id = nextId();
		video_bytes.put(id, parts.get("video"));
		// a listing has one video
		l.add("videos", new JsonArray());
		return attach(l, "videos", "video_id", id, 0);
	}
	
	long uploadFile(JsonObject l, Map<String, byte[]> parts) {
		if (!parts.containsKey("file")) {
			throw new Fail(400, "Missing file");
		}
		long id = nextId();
		file_bytes.put(id, parts.get("file"));
		byte[] name = parts.getOrDefault("name", parts.getOrDefault("file.filename", "file".getBytes(StandardCharsets.UTF_8)));
		int rank = parts.containsKey("rank") ? Integer.parseInt(new String(parts.get("rank"), StandardCharsets.UTF_8).trim()) : 0;
		attach(l, "files", "listing_file_id", id, rank);
		JsonArray files = l.getAsJsonArray("files");
		for (JsonElement e : files) {
			if (e.getAsJsonObject().get("listing_file_id").getAsLong() == id) {
				e.getAsJsonObject().addProperty("filename", new String(name, StandardCharsets.UTF_8));
			}
		}
		return id;
	}
	
	/**
	 * The listing's images, videos or files as the API shows them.
	 */
	static JsonArray entries(JsonObject l, String list, String id_key, LongFunction<JsonObject> json) {
		JsonArray a = new JsonArray();
		for (JsonElement e : l.getAsJsonArray(list)) {
			a.add(json.apply(e.getAsJsonObject().get(id_key).getAsLong()));
		}
		return a;
	}
	
	JsonObject imageJson(JsonObject l, long id) {
		for (JsonElement e : l.getAsJsonArray("images")) {
			JsonObject entry = e.getAsJsonObject();
			if (entry.get("listing_image_id").getAsLong() == id) {
				JsonObject i = entry.deepCopy();
				i.add("listing_id", l.get("listing_id"));
				// These links point at the host and port the request was sent to, unlike Etsy,
				// whose image urls point to its own image host.
				i.addProperty("url_75x75", base + "/media/images/" + id + "/75x75.jpg");
				i.addProperty("url_fullxfull", base + "/media/images/" + id + "/fullxfull.jpg");
				return i;
			}
		}
		throw new Fail(404, "No image " + id);
	}
	
	/**
	 * Size and state are fixed: every video reports 640 by 480 and active, unlike Etsy, which
	 * reports the uploaded video's own dimensions.
	 */
	JsonObject videoJson(long id) {
		JsonObject v = new JsonObject();
		v.addProperty("video_id", id);
		v.addProperty("height", 480);
		v.addProperty("width", 640);
		v.addProperty("thumbnail_url", base + "/media/videos/" + id + ".jpg");
		v.addProperty("video_url", base + "/media/videos/" + id + ".mp4");
		v.addProperty("video_state", "active");
		return v;
	}
	
	JsonObject fileJson(JsonObject l, long id) {
		for (JsonElement e : l.getAsJsonArray("files")) {
			if (e.getAsJsonObject().get("listing_file_id").getAsLong() == id) {
				JsonObject f = e.getAsJsonObject().deepCopy();
				f.add("listing_id", l.get("listing_id"));
				f.addProperty("size_bytes", file_bytes.get(id).length);
				return f;
			}
		}
		throw new Fail(404, "No file " + id);
	}
	
	byte[] media(String kind, long id, String size, String extension) throws IOException {
		byte[] bytes = (kind.equals("images") ? image_bytes : video_bytes).get(id);
		if (bytes == null) {
			throw new Fail(404, "No media " + id);
		}
		if (extension.equals("mp4")) {
			return bytes;
		}
		// A video's thumbnail is a plain 320 by 240 picture in a color derived from its id, not a
		// frame of the video as Etsy serves.
		if (kind.equals("videos")) {
			return jpeg(320, 240, id);
		}
		if (size.equals("fullxfull")) {
			return bytes;
		}
		BufferedImage small = new BufferedImage(75, 75, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(ImageIO.read(new ByteArrayInputStream(bytes)), 0, 0, 75, 75, null);
		g.dispose();
		return write(small);
	}
	
	static byte[] jpeg(int width, int height, long id) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color((int) (id * 2654435761L) & 0xffffff));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return write(image);
	}
	
	static byte[] write(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
	
	// ---------------------------------------------------------------- properties and inventory
	
	JsonObject taxonomyProperty(JsonObject l, long property_id) {
		JsonArray props = taxonomy_properties.getAsJsonArray(l.get("taxonomy_id").getAsString());
		for (JsonElement e : props == null ? new JsonArray() : props) {
			if (e.getAsJsonObject().get("property_id").getAsLong() == property_id) {
				return e.getAsJsonObject();
			}
		}
		throw new Fail(400, "Property " + property_id + " is not a property of taxonomy " + l.get("taxonomy_id"));
	}
	
	/**
	 * Values and value ids arrive comma-joined. A value without an id gets the id of the possible
	 * value with that name, or a new one.
	 */
	JsonObject propertyValue(JsonObject l, JsonObject tp, String scale_id, String values, String value_ids) {
		JsonObject pv = new JsonObject();
		pv.add("property_id", tp.get("property_id"));
		pv.add("property_name", tp.get("display_name"));
		pv.add("scale_id", JsonNull.INSTANCE);
		pv.add("scale_name", JsonNull.INSTANCE);
		for (JsonElement s : tp.getAsJsonArray("scales")) {
			if (s.getAsJsonObject().get("scale_id").getAsString().equals(scale_id)) {
				pv.add("scale_id", s.getAsJsonObject().get("scale_id"));
				pv.add("scale_name", s.getAsJsonObject().get("display_name"));
			}
		}
		JsonArray names = split(values);
		JsonArray ids = split(value_ids);
		for (int i = ids.size(); i < names.size(); i++) {
			long id = nextId();
			for (JsonElement v : tp.getAsJsonArray("possible_values")) {
				if (v.getAsJsonObject().get("name").getAsString().equals(names.get(i).getAsString())) {
					id = v.getAsJsonObject().get("value_id").getAsLong();
				}
			}
			ids.add(id);
		}
		pv.add("value_ids", ids);
		pv.add("values", names);
		return pv;
	}
	
	JsonObject patchProperty(JsonObject l, long property_id, Map<String, String> f) {
		JsonObject pv = propertyValue(l, taxonomyProperty(l, property_id), f.getOrDefault("scale_id", ""), require(f, "values"), f.getOrDefault("value_ids", ""));
		JsonArray props = l.getAsJsonArray("properties");
		for (int i = 0; i < props.size(); i++) {
			if (props.get(i).getAsJsonObject().get("property_id").getAsLong() == property_id) {
				props.remove(i);
			}
		}
		props.add(pv);
		return pv;
	}
	
	void putInventory(JsonObject l, JsonObject in) {
		JsonArray products = in.getAsJsonArray("products");
		if (products == null || products.size() == 0) {
			throw new Fail(400, "An inventory needs at least one product");
		}
		JsonObject inventory = new JsonObject();
		JsonArray stored = new JsonArray();
		for (JsonElement e : products) {
			JsonObject p = e.getAsJsonObject();
			JsonObject product = new JsonObject();
			product.addProperty("product_id", nextId());
			product.addProperty("sku", p.has("sku") ? p.get("sku").getAsString() : "");
			product.addProperty("is_deleted", false);
			JsonArray values = new JsonArray();
			for (JsonElement v : p.getAsJsonArray("property_values")) {
				Map<String, String> pv = strings(v.getAsJsonObject());
				values.add(propertyValue(l, taxonomyProperty(l, Long.parseLong(pv.get("property_id"))), pv.getOrDefault("scale_id", ""), require(pv, "values"), pv.getOrDefault("value_ids", "")));
			}
			product.add("property_values", values);
			JsonArray offerings = new JsonArray();
			for (JsonElement o : p.getAsJsonArray("offerings")) {
				JsonObject offering = new JsonObject();
				offering.addProperty("offering_id", nextId());
				offering.add("quantity", o.getAsJsonObject().get("quantity"));
				offering.add("is_enabled", o.getAsJsonObject().get("is_enabled"));
				offering.addProperty("is_deleted", false);
				offering.add("price", money(o.getAsJsonObject().get("price").getAsString()));
				offerings.add(offering);
			}
			product.add("offerings", offerings);
			stored.add(product);
		}
		inventory.add("products", stored);
		for (String k : List.of("price_on_property", "quantity_on_property", "sku_on_property")) {
			inventory.add(k, in.has(k) ? in.get(k) : new JsonArray());
		}
		l.add("inventory", inventory);
		l.addProperty("has_variations", in.has("price_on_property") && in.getAsJsonArray("price_on_property").size() > 0);
	}
	
	/**
	 * Each image must be one of the listing's; the value's name comes from the inventory.
	 */
	void setVariationImages(JsonObject l, JsonArray wanted) {
		JsonArray stored = new JsonArray();
		for (JsonElement e : wanted) {
			JsonObject w = e.getAsJsonObject();
			imageJson(l, w.get("image_id").getAsLong());
			JsonObject v = new JsonObject();
			v.add("property_id", w.get("property_id"));
			v.add("value_id", w.get("value_id"));
			v.add("value", JsonNull.INSTANCE);
			for (JsonElement p : l.getAsJsonObject("inventory").getAsJsonArray("products")) {
				for (JsonElement pv : p.getAsJsonObject().getAsJsonArray("property_values")) {
					JsonArray ids = pv.getAsJsonObject().getAsJsonArray("value_ids");
					if (ids.contains(w.get("value_id"))) {
						v.add("value", pv.getAsJsonObject().getAsJsonArray("values").get(ids.asList().indexOf(w.get("value_id"))));
					}
				}
			}
			v.add("image_id", w.get("image_id"));
			stored.add(v);
		}
		l.add("variation_images", stored);
	}
	
	/**
	 * POST creates, PUT updates, and a PUT whose body is method=DELETE deletes. The language must
	 * be one of the shop's.
	 */
	Object translation(JsonObject l, String method, String language, Map<String, String> f) {
		if (!shop.getAsJsonArray("languages").contains(new JsonPrimitive(language))) {
			throw new Fail(400, "The shop has no language " + language);
		}
		JsonObject all = l.getAsJsonObject("translations");
		if (method.equals("POST") && all.has(language)) {
			throw new Fail(409, "A translation to " + language + " exists already");
		}
		if (!method.equals("POST") && !all.has(language)) {
			throw new Fail(404, "No translation to " + language);
		}
		if ("DELETE".equals(f.get("method"))) {
			all.remove(language);
			return null;
		}
		JsonObject t = method.equals("POST") ? new JsonObject() : all.getAsJsonObject(language);
		t.add("listing_id", l.get("listing_id"));
		t.addProperty("language", language);
		t.addProperty("title", method.equals("POST") ? require(f, "title") : f.getOrDefault("title", t.get("title").getAsString()));
		t.addProperty("description", method.equals("POST") ? require(f, "description") : f.getOrDefault("description", t.get("description").getAsString()));
		if (f.containsKey("tags") || method.equals("POST")) {
			t.add("tags", split(f.getOrDefault("tags", "")));
		}
		all.add(language, t);
		return t;
	}
}
