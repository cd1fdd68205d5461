/*
 * Connects the desktop application to Etsy's REST API on behalf of one or more shops. It runs the
 * OAuth PKCE handshake and token refresh, and sends most calls through issuePrivateRequest or
 * issuePublicRequest, which store the HTTP status and message in the inherited response fields
 * that callers read afterwards. Read methods turn JSON into the application's Etsy beans: shop,
 * listings, inventory, shipping profiles, translations and taxonomy. Write methods build
 * form-encoded or JSON bodies from those beans and send them back. Parsing relies on lookup tables
 * held in fields (who/when/what options, countries, regions, taxonomy nodes, carriers, return
 * policies), so setEtsyConstants and the shop loaders should run before listings are read.
 * Downloaded images and videos are cached as files under Main.image_cache and named by their Etsy
 * ids.
 */
package obvavel.connect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.prefs.Preferences;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;

import obvavel.Main;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingFile;
import obvavel.data_types.etsy.EtsyListingTranslation;
import obvavel.data_types.etsy.EtsyListingVideo;
import obvavel.data_types.etsy.EtsyOffering;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyReturnPolicy;
import obvavel.data_types.etsy.EtsySection;
import obvavel.data_types.etsy.EtsyShippingCarrier;
import obvavel.data_types.etsy.EtsyShippingCarrierMailClass;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShippingUpgrade;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyTaxonomy;
import obvavel.data_types.etsy.EtsyTaxonomyProperty;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyScale;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;
import obvavel.data_types.etsy.EtsyVariationImageVerlinkung;
import obvavel.data_types.etsy.EtsyWhat;
import obvavel.data_types.etsy.EtsyWhen;
import obvavel.data_types.etsy.EtsyWho;

/**
 * The response_code and response_message fields and the resetResponse/setResponse calls come from
 * Connect; every request method here overwrites them, so only the most recent call's outcome can
 * be read.
 */
public class EtsyConnect extends Connect{
	/**
	 * Each endpoint can be replaced through a system property, for example -Dobvavel.etsy.api=...,
	 * so requests can go to another host without a rebuild; every API path in this class is
	 * appended to etsy_prefix.
	 */
	String etsy_prefix = System.getProperty("obvavel.etsy.api", "https://openapi.etsy.com/v3/application");
	String etsy_token_url = System.getProperty("obvavel.etsy.token", "https://api.etsy.com/v3/public/oauth/token");
	String etsy_connect_link = System.getProperty("obvavel.etsy.connect", "https://www.etsy.com/oauth/connect");
	/**
	 * Content-Type values handed to issuePrivateRequest: form encoding for key=value bodies and
	 * JSON for the inventory and variation-image bodies.
	 */
	private final String formdata = "application/x-www-form-urlencoded";
	private final String jsondata = "application/json";
	
	/**
	 * Root of the seller taxonomy tree; its own fields stay at their defaults, and loadTaxonomy
	 * uses an empty children list as the signal that the tree still has to be fetched.
	 */
	public EtsyTaxonomy taxonomy = new EtsyTaxonomy();
	/**
	 * Every taxonomy node keyed by its id as a decimal string, for example "1234";
	 * getEtsyListingFromJsonObject uses it to attach the category path to a listing.
	 */
	public HashMap<String, EtsyTaxonomy> taxonomy_map = new HashMap<String, EtsyTaxonomy>();
	/**
	 * Static, so all instances share one country and one region list; setEtsyConstants clears both
	 * and fills them again on each call.
	 */
	public static Vector<Location> countries = new Vector<Location>();
	public static Vector<Location> regions = new Vector<Location>(); 
	/**
	 * Keyed by ISO country code and region code; shipping profile parsing only resolves codes
	 * found here, so it needs setEtsyConstants to have run first.
	 */
	public HashMap<String, Location> countries_map = new HashMap<String, Location>();
	public HashMap<String, Location> regions_map = new HashMap<String, Location>();
	/**
	 * Carrier lists per origin country ISO code; only successful responses are cached, so a failed
	 * lookup is retried on the next call.
	 */
	public HashMap<String, Vector<EtsyShippingCarrier>> carriers_map = new HashMap<String, Vector<EtsyShippingCarrier>>();
	
	public HashMap<String, String> occasion_map = new HashMap<String, String>();
	public Vector<String> occasions = new Vector<String>(0);
	public HashMap<String, String> recipient_map = new HashMap<String, String>();
	public Vector<String> recipients = new Vector<String>(0);
	/**
	 * Option lists for who made / what is it / when made; setEtsyConstants fills each one once,
	 * and getWhos, getWhats and getWhens search them by key.
	 */
	public Vector<EtsyWho> whos = new Vector<EtsyWho>(0);
	public Vector<EtsyWhat> whats = new Vector<EtsyWhat>(0);
	public Vector<EtsyWhen> whens = new Vector<EtsyWhen>(0);
	
	/**
	 * PKCE pair shared by the two login steps: getAuthenticationLink creates it and authenticate
	 * sends the verifier, so both calls must go to the same instance, in that order, with no new
	 * link requested in between.
	 */
	private String verifier = "";
	private String challenge = "";
	
	// constants
	public static final int ETSY_TAGS_LIMIT = 13;
	public static final int ETSY_TAGS_CHARACTER_LIMIT = 20;
	public static final int ETSY_MATERIALS_LIMIT = 13;
	public static final int ETSY_MATERIALS_CHARACTER_LIMIT = 45;
	public static final int ETSY_VARIATION_OPTION_CHARACTER_LIMIT = 20;
	public static final int ETSY_TITLE_CHARACTER_LIMIT = 140;

	
	public static final int ETSY_SECTIONS_LIMIT = 10;
	public static final int ETSY_VARIATIONS_LIMIT = 2;
	
	public static final int ETSY_PHOTO_LIMIT = 10;
	public static final int ETSY_VIDEO_LIMIT = 1; 
	public static final int ETSY_FILE_LIMIT = 5; 
	
	/**
	 * Listing price range, written as float literals in the same unit as the prices parsed from
	 * amount/divisor.
	 */
	public static final float ETSY_MIN_PRICE = 0.20f;
	public static final float ETSY_MAX_PRICE = 50000f;
	
	/**
	 * A listing needs at least one item, while a single product in an inventory (below) may have
	 * quantity 0.
	 */
	public static final int ETSY_MIN_QUANTITY = 1;
	public static final int ETSY_MAX_QUANTITY = 999;
	
	public static final int ETSY_SKU_CHARACTER_LIMIT = 32;
	
	/**
	 * Strings sent as processing_time_unit; the weeks value is also set while parsing a profile
	 * that has no unit but whose display label mentions weeks.
	 */
	public static final String ETSY_PROCESSING_TIME_UNIT_DAYS = "business_days";
	public static final String ETSY_PROCESSING_TIME_UNIT_WEEKS = "weeks";
	
	/**
	 * Inclusive range 0..999 for the quantity of one inventory product.
	 */
	public static final int ETSY_PRODUCT_QUANTITY_UPPER_LIMIT = 999;
	public static final int ETSY_PRODUCT_QUANTITY_LOWER_LIMIT = 0;
	
	
	/**
	 * Each band runs up to the next one's lower bound, so a fractional score such as 49.5 falls
	 * in the lower band. Anything below 0 or above 100 prints the error text.
	 */
	public void printFachnote(float punkte) {
	    // The bands are [0,50), [50,60), [60,75), [75,89) and [89,100]: 88.9 prints "gut", 89
	    // prints "sehr gut", 100 still counts, and NaN fails every comparison and prints the error
	    // text.
	    if (punkte >= 0f && punkte < 50f)
	      System.out.println("nicht bestanden");
	    else if (punkte >= 50f && punkte < 60f)
	      System.out.println("ausreichend");
	    else if (punkte >= 60f && punkte < 75f)
	      System.out.println("befriedigend");
	    else if (punkte >= 75f && punkte < 89f)
	      System.out.println("gut");
	    else if (punkte >= 89f && punkte <= 100f)
	      System.out.println("sehr gut");
	    else
	      System.out.println("fehler: ungültige Punktezahl");
	  }
	
	/**
	 * Returns the Etsy authorization URL for PKCE with S256, and keeps the verifier in the field
	 * for the later token exchange; returns an empty string if hashing or encoding throws.
	 */
	public String getAuthenticationLink() {
		String url = "";
		try {
			// Both fields are cleared first, so a failure part-way through does not leave a pair
			// from an earlier attempt.
			verifier = "";
			challenge = "";
			// 32 bytes from SecureRandom, encoded as URL-safe Base64 without padding, give a
			// 43-character verifier made only of ASCII letters, digits, '-' and '_'.
			SecureRandom sr = new SecureRandom();
			byte[] code = new byte[32];
			sr.nextBytes(code);
			verifier = Base64.encodeBase64URLSafeString(code);
			// The challenge is the URL-safe, unpadded Base64 of the SHA-256 digest of the
			// verifier's ASCII bytes; the 32-byte digest again gives 43 characters.
			byte[] bytes = verifier.getBytes("US-ASCII");
		    MessageDigest md = MessageDigest.getInstance("SHA-256");
		    md.update(bytes, 0, bytes.length);
		    byte[] digest = md.digest();
			challenge=Base64.encodeBase64URLSafeString(digest);
			// Scopes are joined with %20 because they form one space-separated value; the state
			// value is fixed and the challenge goes in unescaped, which works because Base64url
			// needs no escaping.
			url = etsy_connect_link + "?response_type=code"+
					"&redirect_uri=https://www.app-host.example/oauth.php"+
					"&scope=shops_r%20shops_w%20listings_r%20listings_w%20listings_d"+ 
					"&client_id=YOUR_ETSY_CLIENT_ID"+
					"&state=superstate&code_challenge="+ challenge +
					"&code_challenge_method=S256";
		}
		catch(Exception e) {
			System.out.println("Exception in EtsyConnect:getAuthenticationLink");
		}
		return url;
	}
	
	/**
	 * Trades the authorization code pasted back by the user for an access and refresh token and
	 * wraps them in a new EtsyShop; returns null if the request or the parsing fails.
	 */
	public EtsyShop authenticate(String authorization_code) {
		System.out.println("authenticate");
		EtsyShop es = null;
		try{
			String path = etsy_token_url;
			URL url = new URL (path);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.addRequestProperty("Content-Type", formdata);
			urlConnection.setDoOutput(true);
			String data = "";
			// Form body with each key and value URL-encoded; redirect_uri must match the one in
			// getAuthenticationLink, and code_verifier must be the value that produced the
			// challenge in that link.
			data = URLEncoder.encode("grant_type","UTF-8") + "=" + URLEncoder.encode("authorization_code", "UTF-8");
			data += "&" + URLEncoder.encode("client_id","UTF-8") + "=" + URLEncoder.encode("YOUR_ETSY_CLIENT_ID", "UTF-8");
			data += "&" + URLEncoder.encode("redirect_uri","UTF-8") + "=" + URLEncoder.encode("https://www.app-host.example/oauth.php", "UTF-8");
			data += "&" + URLEncoder.encode("code","UTF-8") + "=" + URLEncoder.encode(authorization_code, "UTF-8");
			data += "&" + URLEncoder.encode("code_verifier","UTF-8") + "=" + URLEncoder.encode(verifier, "UTF-8");
			// getInputStream sends the request and throws for an error status, so a rejected code
			// ends up in the catch block and the method returns null.
			urlConnection.connect();
			OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
			wr.write(data);
			wr.flush();		
			InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
			JsonObject obj = new JsonParser().parse(isr).getAsJsonObject();
			es = new EtsyShop();
			es.setAccessToken(obj.get("access_token").getAsString());
			es.setRefreshToken(obj.get("refresh_token").getAsString());
			// expires_in is a number of seconds from the token response; how it becomes an expiry
			// time is left to setTokenExpiresOn.
			es.setTokenExpiresOn(obj.get("expires_in").getAsInt());
		}
		catch(Exception ex) {
			System.out.println("Exception in EtsyConnect::authenticate:"+ex);
		}
		return es;
	}
	
	/**
	 * Swaps a legacy access token for new OAuth tokens using the token_exchange grant, then stores
	 * the new tokens in es and in the given preferences node under access_token, refresh_token and
	 * expires_on.
	 */
	public void migrate(EtsyShop es, Preferences p) {
		try {
			URL url = new URL (etsy_token_url);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			String data = "";
			data = URLEncoder.encode("grant_type","UTF-8") + "=" + URLEncoder.encode("token_exchange", "UTF-8");
			data += "&" + URLEncoder.encode("client_id","UTF-8") + "=" + URLEncoder.encode("YOUR_ETSY_CLIENT_ID", "UTF-8");
			// The token currently held in es is the legacy token being exchanged, so this has to
			// run before es is given any new token.
			data += "&" + URLEncoder.encode("legacy_token","UTF-8") + "=" + URLEncoder.encode(es.getAccessToken(), "UTF-8");
			urlConnection.connect();
			OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
			wr.write(data);
			wr.flush();
			InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());	
			JsonObject obj = new JsonParser().parse(isr).getAsJsonObject();
			es.setAccessToken(obj.get("access_token").getAsString());
			es.setRefreshToken(obj.get("refresh_token").getAsString());
			es.setTokenExpiresOn(obj.get("expires_in").getAsInt());
			// The preferences are written only after all three values have been parsed, so a
			// failed exchange leaves the stored tokens as they were.
			p.put("access_token", es.getAccessToken());
			p.put("refresh_token", es.getRefreshToken());
			p.put("expires_on", es.getTokenExpiresOn().toString());
		}
		catch(Exception ex) {
			System.out.println("Exception in EtsyConnect::migrate:"+ex);
		}
	}
	
	/**
	 * Uses the refresh_token grant to get a new token pair for es and stores it in the shop's
	 * preferences node; issuePrivateRequest calls it whenever the shop reports an expired token.
	 */
	public void refreshTokenForShop(EtsyShop es, Preferences p) {
		try{
			System.out.println("refresh token for " + es.shop_name);
			URL url = new URL (etsy_token_url);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			String data = "";
			data = URLEncoder.encode("grant_type","UTF-8") + "=" + URLEncoder.encode("refresh_token", "UTF-8");
			data += "&" + URLEncoder.encode("client_id","UTF-8") + "=" + URLEncoder.encode("YOUR_ETSY_CLIENT_ID", "UTF-8");
			// The stored refresh token is sent; the response also carries a new refresh token,
			// which replaces it below and must be persisted for the next refresh.
			data += "&" + URLEncoder.encode("refresh_token","UTF-8") + "=" + URLEncoder.encode(es.getRefreshToken(), "UTF-8");
			urlConnection.connect();
			OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
			wr.write(data);
			wr.flush();
			InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());	
			JsonObject obj = new JsonParser().parse(isr).getAsJsonObject();
			es.setAccessToken(obj.get("access_token").getAsString());
			es.setRefreshToken(obj.get("refresh_token").getAsString());
			es.setTokenExpiresOn(obj.get("expires_in").getAsInt());
			// Same preference keys as migrate, so the most recent token pair from either path is
			// the one stored.
			p.put("access_token", es.getAccessToken());
			p.put("refresh_token", es.getRefreshToken());
			p.put("expires_on", es.getTokenExpiresOn().toString());
		}
		catch(Exception ex) {
			System.out.println("Exception in EtsyConnect::refreshTokenForShop:"+ex);
		}
	}
	
	/**
	 * Check whether the response code is a valid http response code for a request issued by this class
	 * @return true if yes, false if no
	 */
	public boolean checkResponse() {
		// Reads the status stored by the most recent request; 204 counts as success here, while
		// the request helpers only parse a body for 200 and 201.
		if(    (response_code == HttpURLConnection.HTTP_OK)  // 200
			|| (response_code == HttpURLConnection.HTTP_CREATED) // 201
			|| (response_code == HttpURLConnection.HTTP_NO_CONTENT) // 204
			) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// issuePrivateRequest
	public JsonObject issuePrivateRequest(EtsyShop es, String path, String method, String parameters, String content_type) {
		// Sends an authenticated call and returns the parsed JSON object for 200/201, or null for
		// any other status and for exceptions; the status and message are left in the response
		// fields for callers such as listItem and updateListing.
		JsonObject obj = null;
		
		try {
			// The refresh runs before the Authorization header is built, so the request carries
			// the new token; the node path is /shopster/<shop_name>, so es.shop_name must already
			// be set.
			if(es.hasTokenExpired()) {
				refreshTokenForShop(es, Preferences.userRoot().node("/shopster").node(es.shop_name));
			}
			
			// Cleared first, so a request that throws before a status arrives does not leave the
			// previous call's status behind.
			resetResponse();
			
			URL url = new URL(etsy_prefix + path); 	
			HttpURLConnection request = (HttpURLConnection)url.openConnection();
			request.setDoOutput(true);
			// The Content-Type header goes out even on bodiless GET and DELETE requests; only the
			// form or JSON value of write calls matters to the server.
			request.addRequestProperty("Content-Type", content_type);
			request.addRequestProperty("x-api-key", "YOUR_ETSY_CLIENT_ID");
			request.addRequestProperty("Authorization", "Bearer "+ es.getAccessToken());
			
			// PATCH is sent as a PUT request with a method override header
			if(method.equals("PATCH")) {
				// HttpURLConnection rejects PATCH as a request method, so a PUT is sent and the
				// override header asks the server to treat it as PATCH.
				request.setRequestMethod("PUT");
				request.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			}
			else {
				request.setRequestMethod(method);
			}
			
			// The body is only written when there are parameters, because HttpURLConnection turns
			// a GET into a POST once its output stream is requested.
			if(!parameters.equals("")) {
				DataOutputStream wr = new DataOutputStream(request.getOutputStream());
				wr.write(parameters.getBytes());
			} 
			
			// getResponseCode sends the request and waits for the status line; the body is read
			// only after that.
			response_code = request.getResponseCode();
			response_message = request.getResponseMessage();
			String error = "";
			
			if(    (request.getResponseCode() == HttpURLConnection.HTTP_OK)
				|| (request.getResponseCode() == HttpURLConnection.HTTP_CREATED)) {
				InputStreamReader isr = new InputStreamReader(request.getInputStream());	
				// A 200/201 body that is not a JSON object throws here, which lands in the catch
				// block with obj still null.
				obj = new JsonParser().parse(isr).getAsJsonObject();
				System.out.println(obj);
			}
			else {
				// 204 has no body; for any other status only the first line of the error stream is
				// read and appended, giving a message such as "Bad Request: {...}".
				if(request.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
					BufferedReader isr = new BufferedReader(new InputStreamReader(request.getErrorStream()));
					error = isr.readLine();
					isr.close();
					response_message += ": "+error;
				}
			}
				
			request.disconnect();
			setResponse(request.getResponseCode(), response_message);		
			
			System.out.println("--------\n" + etsy_prefix + path + "\n" + 
					"method: " + method + ", params: " + parameters + "\n" + 
					"response: "+request.getResponseCode()+"-"+ request.getResponseMessage() + " " + error + "\n--------\n");		
		}
		catch(Exception ex) {
			// On an exception obj stays null and the response fields keep whatever was set before
			// the failure.
			System.out.println("--------\n" + etsy_prefix + path + "\n" + 
					"method: " + method + ", params: " + parameters + "\n" + 
					"  EtsyConnect: private request exception: "+ex+"\n-------\n");
		}
	
		return obj;
	}
	
	// issuePublicRequest
	public JsonObject issuePublicRequest(String current_request) {
		// Sends an unauthenticated GET with only the API key header and returns the parsed object
		// for 200/201; otherwise returns null without reading the error body.
		JsonObject obj = null;
		
		try {
			resetResponse();
			
			URL url = new URL(etsy_prefix+current_request); 	
			HttpURLConnection request = (HttpURLConnection)url.openConnection();
			request.addRequestProperty("x-api-key", "YOUR_ETSY_CLIENT_ID");
			
			response_code = request.getResponseCode();
			response_message = request.getResponseMessage();
				
			if(	(request.getResponseCode() == HttpURLConnection.HTTP_OK)
				|| (request.getResponseCode() == HttpURLConnection.HTTP_CREATED)) {
				InputStreamReader isr = new InputStreamReader(request.getInputStream());	
				obj = new JsonParser().parse(isr).getAsJsonObject();
				response_code = request.getResponseCode();
			}
			
			System.out.println("--------\n" + etsy_prefix+current_request + "\n" + 
					"response: "+request.getResponseCode()+" "+ request.getResponseMessage() + "\n--------\n");
		}
		catch(Exception ex) {
			System.out.println("--------\n" + etsy_prefix+current_request + "\n" + 
					"EtsyConnect: public request exception: "+ex+"\n--------\n");
		}
			
		return obj;
	}
	
	
	
	/**
	 * Load etsy taxonomy tree
	 */
	public void loadTaxonomy() {
		// The tree is fetched only while the root has no children, so repeated setEtsyConstants
		// calls do not add nodes twice; a failed request leaves it empty and the next call tries
		// again.
		if(taxonomy.children.isEmpty()) {
			JsonObject obj = issuePublicRequest("/seller-taxonomy/nodes");
			if(obj != null) {
				fillEtsyTaxonomyRecursively(taxonomy, obj.get("results").getAsJsonArray());
			}
		}		
	}
	
	/**
	 * Retrieve a collection of all available properties for a given seller taxonomy node. The response will contain all required and optional properties.
	 * @param taxonomy_id long
	 * @return Vector<EtsyTaxonomyProperty> 
	 */
	public Vector<EtsyTaxonomyProperty> getTaxonomyNodeProperties(long taxonomy_id){
		// Returns an empty vector for the id -1 and for a failed request; otherwise one
		// EtsyTaxonomyProperty for each result, together with its scales, possible values and
		// selected values.
		Vector<EtsyTaxonomyProperty> ps = new Vector<EtsyTaxonomyProperty>();

		if(taxonomy_id != -1) {
			JsonObject obj = issuePublicRequest("/seller-taxonomy/nodes/"+taxonomy_id+"/properties");
			if(obj != null) { 
				JsonArray entry_objects = obj.getAsJsonArray("results");
				Iterator<JsonElement> i = entry_objects.iterator();
				while(i.hasNext()) {
					JsonObject current_entry = (JsonObject)i.next();
					EtsyTaxonomyProperty ep = new EtsyTaxonomyProperty();
					
					if(current_entry.get("property_id").isJsonNull()==false) {
						ep.property_id = current_entry.get("property_id").getAsLong();
					}
					
					if(current_entry.get("name").isJsonNull()==false) {
						ep.name = current_entry.get("name").getAsString();
					}
					
					if(current_entry.get("display_name").isJsonNull()==false) {
						ep.display_name = current_entry.get("display_name").getAsString();
					}
				 				 
					if(current_entry.get("is_required").isJsonNull()==false) {
						// is_required and is_multivalued go through the string helper, which
						// accepts "1" and "true"; the supports_* flags are read as JSON booleans.
						ep.is_required = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry.get("is_required").getAsString());
					}
					
					if(current_entry.get("supports_attributes").isJsonNull()==false) {
						ep.supports_attributes = current_entry.get("supports_attributes").getAsBoolean();
					}
					
					if(current_entry.get("supports_variations").isJsonNull()==false) {
						ep.supports_variations = current_entry.get("supports_variations").getAsBoolean();
					}
					
					if(current_entry.get("is_multivalued").isJsonNull()==false) {
						ep.is_multivalued = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry.get("is_multivalued").getAsString());
					}
					
					// scales
					if(current_entry.has("scales") && (current_entry.get("scales").isJsonNull()==false)) {
						JsonArray entry_objects2 = current_entry.getAsJsonArray("scales");
						Iterator<JsonElement> j = entry_objects2.iterator();
						while(j.hasNext()) {
							JsonObject current_entry2 =(JsonObject)j.next();
							EtsyTaxonomyPropertyScale eps = new EtsyTaxonomyPropertyScale();
															
							if(current_entry2.get("scale_id").isJsonNull()==false) {
								eps.scale_id = current_entry2.get("scale_id").getAsLong();
							}
							if(current_entry2.get("display_name").isJsonNull()==false) {
								eps.display_name = current_entry2.get("display_name").getAsString();
							}
							if(current_entry2.get("description").isJsonNull()==false) {
								eps.description = current_entry2.get("description").getAsString();
							}
							
							// Each scale and value carries its parent property's id, so it can be
							// matched back to the property once separated from it.
							eps.property_id = ep.property_id;
							ep.scales.add(eps);
						}
					}
					
					// possible-values
					if(current_entry.has("possible_values") && (current_entry.get("possible_values").isJsonNull()==false)) {
						JsonArray entry_objects2 = current_entry.getAsJsonArray("possible_values");
						Iterator<JsonElement> j = entry_objects2.iterator();
						while(j.hasNext()) {
							JsonObject current_entry2 =(JsonObject)j.next();
							EtsyTaxonomyPropertyValue epv = new EtsyTaxonomyPropertyValue();
							
							if(current_entry2.get("value_id").isJsonNull()==false) {
								epv.value_id = current_entry2.get("value_id").getAsLong();
							}
							if(current_entry2.get("name").isJsonNull()==false) {
								epv.name = current_entry2.get("name").getAsString();
							}
							if(current_entry2.get("scale_id").isJsonNull()==false) {
								epv.scale_id = current_entry2.get("scale_id").getAsLong();
							}
							
							epv.property_id = ep.property_id;
							ep.possible_values.add(epv);
						}
					}
					
					// selected-values
					if(current_entry.has("selected_values") && (current_entry.get("selected_values").isJsonNull()==false)) {
						JsonArray entry_objects2 = current_entry.getAsJsonArray("selected_values");
						Iterator<JsonElement> j = entry_objects2.iterator();
						while(j.hasNext()) {
							JsonObject current_entry2 = (JsonObject)j.next();
							EtsyTaxonomyPropertyValue epv = new EtsyTaxonomyPropertyValue();
							
							if(current_entry2.get("value_id").isJsonNull()==false) {
								epv.value_id = current_entry2.get("value_id").getAsLong();
							}
							if(current_entry2.get("name").isJsonNull()==false) {
								epv.name = current_entry2.get("name").getAsString();
							}
							if(current_entry2.get("scale_id").isJsonNull()==false) {
								epv.scale_id = current_entry2.get("scale_id").getAsLong();
							}
							
							epv.property_id = ep.property_id;
							ep.selected_values.add(epv);
						}
					}
					
					ps.add(ep);
				}
			}
		}

		return ps;
	}
	
/* SHOP */

	/**
	 * Looks up the "who made" option for the given key.
	 * @param who etsy who key for which the option shall be returned 
	 * @return etsy who option, null if unknown
	 */
	public EtsyWho getWhos(String who) {
		// The probe is built with the key in both constructor arguments, so whether a match is
		// found depends on how EtsyWho.equals compares; returns null for unknown keys and before
		// setEtsyConstants has filled the list.
		int i = whos.indexOf( new EtsyWho(who, who));
		if(i >=0) {
			return whos.elementAt(i);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Looks up the "what is it" option for the given key.
	 * @param what etsy what key for which the option shall be returned 
	 * @return etsy what option, null if unknown
	 */
	public EtsyWhat getWhats(String what) {
		// Same lookup as getWhos; the keys are "true" and "false", matching the text form of the
		// listing's is_supply boolean.
		int i = whats.indexOf( new EtsyWhat(what, what));
		if(i >=0) {
			return whats.elementAt(i);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Looks up the "when made" option for the given key.
	 * @param when etsy when key for which the option shall be returned 
	 * @return etsy when option, null if unknown
	 */
	public EtsyWhen getWhens(String when) {
		// Same lookup for when-made keys such as "1990s" or "made_to_order".
		int i = whens.indexOf( new EtsyWhen(when, when));
		if(i >=0) {
			return whens.elementAt(i);
		}
		else {
			return null;
		}
	}
	
	
	/**
	 * Set Etsy who, what, when options, countries and regions, and load the taxonomy.
	 * Required for each listing update or creation.  
	 */
	public void setEtsyConstants() {
		// get general constants
		if(whos.size()==0) {
			// The three option lists are filled only while empty, so they are built once for each
			// instance, unlike the country and region lists below.
			whos.add(new EtsyWho("i_did", "I did"));
			whos.add(new EtsyWho("collective", "A member of my shop"));
			whos.add(new EtsyWho("someone_else", "Another company or person"));
		}
		
		if(whens.size()==0) {
			whens.add(new EtsyWhen("made_to_order", "made to order"));
			whens.add(new EtsyWhen("2020_2023", "2020-2023"));
			whens.add(new EtsyWhen("2010_2019", "2010-2019"));
			whens.add(new EtsyWhen("2004_2009", "2004-2009"));
			whens.add(new EtsyWhen("before_2004", "before 2004"));
			whens.add(new EtsyWhen("2000_2003", "2000-2003"));
			whens.add(new EtsyWhen("1990s", "1990s"));
			whens.add(new EtsyWhen("1980s", "1980s"));
			whens.add(new EtsyWhen("1970s", "1970s"));
			whens.add(new EtsyWhen("1960s", "1960s"));
			whens.add(new EtsyWhen("1950s", "1950s"));
			whens.add(new EtsyWhen("1940s", "1940s"));
			whens.add(new EtsyWhen("1930s", "1930s"));
			whens.add(new EtsyWhen("1920s", "1920s"));
			whens.add(new EtsyWhen("1910s", "1910s"));
			whens.add(new EtsyWhen("1900s", "1900s"));
			whens.add(new EtsyWhen("1800s", "1800s"));
			whens.add(new EtsyWhen("1700s", "1700s"));
			whens.add(new EtsyWhen("before_1700", "before 1700"));
		}
		 
		if(whats.size()==0) {
			// The keys are the strings "false" and "true" because getEtsyListingFromJsonObject
			// looks up the is_supply flag by its string form.
			whats.add(new EtsyWhat("false", "A finished product"));
			whats.add(new EtsyWhat("true", "A supply or tool to make things"));
		}
		
		// countries and regions; the static lists are refilled, not appended to, on each call
		countries.clear();
		regions.clear();
		// One Location for each ISO 3166 alpha-2 code known to the JDK, with a name in the default
		// locale, e.g. "DE" shows as "Germany" under an English locale.
		String[] countryCodes = Locale.getISOCountries();
		for(String countryCode : countryCodes) {
			Locale locale = new Locale("", countryCode);
			countries.add(new Location(locale.getDisplayCountry(), countryCode, true));
			// The map gets its own Location instance, so sorting the vector does not touch it, and
			// re-running put replaces entries instead of adding more.
			countries_map.put(countryCode, (new Location(locale.getDisplayCountry(), countryCode, true)));
		}
		// Sorted using Location's natural order, applied to the vector only.
		Collections.sort(countries);
		
		// Three fixed destination regions; their codes "none", "eu" and "non_eu" are the values
		// read from and sent as destination_region.
		regions.add(new Location("Everywhere", "none", false));
		regions_map.put("none", (new Location("Everywhere", "none", false)));
		
		regions.add(new Location("European Union", "eu", false));
		regions_map.put("eu",(new Location("European Union", "eu", false)));
		
		regions.add(new Location("Europe non-EU", "non_eu", false));
		regions_map.put("non_eu", (new Location("Europe non-EU", "non_eu", false)));
		
		// The taxonomy is loaded last; it is the only step here that uses the network, and it is
		// skipped once the tree is present.
		loadTaxonomy();
	}
	

	
	/**
	 * User and Shop are coming together in the same data collection. 
	 * This method reveals the User-Shop constellation of the access.
	 */
	public void getUserAndShopID(EtsyShop es) { 
		// Fills user_id and shop_id from /users/me; fields missing from the response, or a failed
		// request, leave es unchanged. shop_id is needed by every /shops/... path below.
		JsonObject obj = issuePrivateRequest(es, "/users/me", "GET" , "", formdata);
		if(obj != null) {
			if(obj.has("user_id")) {
				es.user_id = obj.get("user_id").getAsString();
			}
			if(obj.has("shop_id")) {
				es.shop_id = obj.get("shop_id").getAsString();
			}
		}
	}
	
	/**
	 * Basic Shop information
	 */
	public void getShopsBasicInfo(EtsyShop es) {	
		// Needs es.shop_id; loads the shop's name, languages, currency, tax and country fields,
		// and then its shipping profiles, sections and return policies with three more requests.
		JsonObject obj = issuePrivateRequest(es, "/shops/"+es.shop_id, "GET", "", formdata);
		if(obj != null) {
			if(obj.has("shop_name")) {
			 	es.shop_name = obj.get("shop_name").getAsString();
			}
 		
			if(obj.has("languages") && (obj.get("languages").isJsonNull()==false)) {
				// The helper returns JSON text, so each code still has its quotes, e.g. "\"de\"",
				// which the next step removes to give de.
				String[] languages =  jsonArrayToStringArray(obj.get("languages").getAsJsonArray());
				for(int i = 0; i < languages.length; i++) {
					String current_language = languages[i];
					current_language = current_language.replaceAll("\"", "");
					// Regional English codes such as en-US are skipped while a plain "en" is kept;
					// the others become Locale objects appended to es.languages.
					if(current_language.startsWith("en-") == false) { // ignore english variations
						Locale l = new Locale(current_language);
						es.languages.add(l);
					}
				}
			}
			 	
			if(obj.has("currency_code") && (obj.get("currency_code").isJsonNull()==false)) {
				es.currency_code = obj.get("currency_code").getAsString();
			}
			
			if(obj.has("has_tax_preferences") && (obj.get("has_tax_preferences").isJsonNull()==false)) {
				es.has_tax_preferences = obj.get("has_tax_preferences").getAsBoolean();
			}
			
			if(obj.has("shipping_from_country_iso") && (obj.get("shipping_from_country_iso").isJsonNull()==false)) {
				es.shipping_from_country_iso = obj.get("shipping_from_country_iso").getAsString();
			}
			
			if(obj.has("shop_location_country_iso") && (obj.get("shop_location_country_iso").isJsonNull()==false)) {
				es.shop_location_country_iso = obj.get("shop_location_country_iso").getAsString();
			}
		}
		// These three loads run even when the shop request failed; each one makes and checks its
		// own request.
		getShopShippingProfiles(es);
		getShopSections(es);
		getShopReturnPolicies(es);
	}
	
	/**
	 * Return policies of the shop. 
	 */	
	public void getShopReturnPolicies(EtsyShop es) {
		String path = "/shops/"+es.shop_id+"/policies/return";
		
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			es.return_policies.removeAllElements();
			
			JsonArray results = obj.get("results").getAsJsonArray();
			Iterator<JsonElement> i = results.iterator();
			while(i.hasNext()) {
				JsonObject current = (JsonObject)i.next();
				EtsyReturnPolicy erp = new EtsyReturnPolicy();
				
				if(current.has("return_policy_id") && (current.get("return_policy_id").isJsonNull()==false)) {
					erp.return_policy_id = current.get("return_policy_id").getAsLong();
				}
				
				if(current.has("accepts_returns") && (current.get("accepts_returns").isJsonNull()==false)) {
					erp.accepts_returns = current.get("accepts_returns").getAsBoolean();
				}
				
				if(current.has("accepts_exchanges") && (current.get("accepts_exchanges").isJsonNull()==false)) {
					erp.accepts_exchanges = current.get("accepts_exchanges").getAsBoolean();
				}
				
				if(current.has("return_deadline") && (current.get("return_deadline").isJsonNull()==false)) {
					erp.return_deadline = current.get("return_deadline").getAsInt();
				}
				
				// The label is built after all fields are set, since it can depend on any of them.
				erp.setLabel();
				es.return_policies.add(erp);
			}
		}
	}
	
	/**
	 * Lists the available sections in the shop. 
	 */
	public void getShopSections(EtsyShop es) {
		// Replaces es.sections with id/title pairs; as with return policies, the old list survives
		// a failed request.
		String path = "/shops/"+es.shop_id+"/sections";
		
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			es.sections.removeAllElements();

			JsonArray results = obj.get("results").getAsJsonArray();
			Iterator<JsonElement> i = results.iterator();
			while(i.hasNext()) {
				JsonObject current = (JsonObject)i.next();
				// Id and title are read without null checks, so an entry missing either one throws
				// and stops the load.
				long section_id = current.get("shop_section_id").getAsLong();
				String section_title = current.get("title").getAsString();
				
				es.sections.add(new EtsySection(section_id, section_title));
			}
		}
	}
	
	/**
	 * Shipping profiles that are defined in the shop. 
	 */
	public void getShopShippingProfiles(EtsyShop es) {
		// Cleared before the request, unlike sections and policies, so a failed request leaves the
		// shop with no shipping profiles.
		es.shipping_templates.removeAllElements();
		
		String path = "/shops/"+es.shop_id+"/shipping-profiles";
		
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			JsonArray results = obj.get("results").getAsJsonArray();
			Iterator<JsonElement> i = results.iterator();
			while(i.hasNext()) {
				JsonObject current = (JsonObject)i.next();
				es.shipping_templates.add(getListingShippingInformationFromJsonObject(current));
			}
		}
	}
	
	
	/**
	 * Delivery services which are available at Etsy. 
	 * @param origin_country_iso 2-capital letter string which identifies a country.
	 * @return Vector<EtsyShippingCarrier>
	 */
	public Vector<EtsyShippingCarrier> getEtsyShippingCarriers(String origin_country_iso){
		// The cached vector itself is returned, so callers that change it change the cache too.
		if(carriers_map.containsKey(origin_country_iso)) {
			return carriers_map.get(origin_country_iso);
		}
		else {
			Vector<EtsyShippingCarrier> carriers = new Vector<EtsyShippingCarrier>();
			// One public GET per origin country; each carrier's domestic and international mail
			// classes are parsed by the helper below.
			JsonObject obj = issuePublicRequest("/shipping-carriers?origin_country_iso="+origin_country_iso);
			if(obj != null) {
				JsonArray results = obj.get("results").getAsJsonArray();
				Iterator<JsonElement> i = results.iterator();
				while(i.hasNext()) {
					JsonObject current = (JsonObject)i.next();
					EtsyShippingCarrier esc = new EtsyShippingCarrier();
					
					if(current.has("shipping_carrier_id") && (current.get("shipping_carrier_id").isJsonNull()==false)) {
						esc.id = current.get("shipping_carrier_id").getAsInt();
					}
					
					if(current.has("name" ) && (current.get("name").isJsonNull()==false)) {
						esc.name = current.get("name").getAsString();
					}
					
					if(current.has("domestic_classes") && (current.get("domestic_classes").isJsonNull()==false)) {
						esc.domestic_classes.addAll(getEtsyShippingCarrierMailClassInformationFromJsonArray(current.get("domestic_classes").getAsJsonArray()));
					}
					
					if(current.has("international_classes") && (current.get("international_classes").isJsonNull()==false)) {
						esc.international_classes.addAll(getEtsyShippingCarrierMailClassInformationFromJsonArray(current.get("international_classes").getAsJsonArray()));
					}
					
					carriers.add(esc);
				}
				// Only reached when the response parsed; a failure returns a fresh empty vector
				// that is not cached.
				carriers_map.put(origin_country_iso, carriers);
			}
			return carriers;
		}
	}
	
	/**
	 * Mail classes of a delivery service. 
	 * @param mail_classes JsonArray containing the domestic or international mail classes. 
	 * @return Vector<EtsyShippingCarrierMailClass>
	 */
	public Vector<EtsyShippingCarrierMailClass> getEtsyShippingCarrierMailClassInformationFromJsonArray(JsonArray mail_classes){
		// One mail class per array element; a missing key or name leaves that field at its
		// default.
		Vector<EtsyShippingCarrierMailClass> classes = new Vector<EtsyShippingCarrierMailClass>();
		Iterator<JsonElement> i = mail_classes.iterator();
		while(i.hasNext()) {
			EtsyShippingCarrierMailClass escmc = new EtsyShippingCarrierMailClass();
			JsonObject obj = (JsonObject)i.next();
			if(obj.has("mail_class_key") && (obj.get("mail_class_key").isJsonNull()==false)) {
				escmc.key = obj.get("mail_class_key").getAsString();
			}
			if(obj.has("name") && (obj.get("name").isJsonNull()==false)) {
				escmc.name = obj.get("name").getAsString();
			}
			classes.add(escmc);
		}
		return classes;
	}

	/**
	 * Listing property value  - values to the property are attached to the listing
	 */
	public EtsyPropertyValue getEtsyPropertyValueFromJson(JsonObject obj) {
		// Builds one EtsyPropertyValue; values and value_ids are parallel arrays matched by
		// position, e.g. values ["Red","Blue"] with ids [11,12] become value_ids [11,12] and
		// values [Red, Blue].
		EtsyPropertyValue ep = new EtsyPropertyValue();

		if(obj.get("property_id").isJsonNull() == false) {
			ep.property_id = obj.get("property_id").getAsLong();
		}
		
		if(obj.get("property_name").isJsonNull() == false) {
			ep.property_name = obj.get("property_name").getAsString();
		}
		
		if(obj.get("scale_id").isJsonNull() == false) { // optional
			ep.scale_id = obj.get("scale_id").getAsLong();
		}
		
		if(obj.get("scale_name").isJsonNull() == false) { // optional
			ep.scale_name = obj.get("scale_name").getAsString();
		}
		
		if( (obj.has("values") && (obj.get("values").isJsonNull()==false))
		&& (obj.has("value_ids") && (obj.get("value_ids").isJsonNull()==false))
			) {
			JsonArray entry_objects2 = obj.getAsJsonArray("values");
			Iterator<JsonElement> j = entry_objects2.iterator();
			JsonArray entry_objects3 = obj.getAsJsonArray("value_ids");
			Iterator<JsonElement> k = entry_objects3.iterator();
			// The loop follows the values iterator and takes one id per value, so it expects at
			// least as many ids as values.
			while(j.hasNext()) {
				JsonElement current_entry2 = k.next();
				ep.value_ids.add(current_entry2.getAsLong());

				current_entry2 = j.next();				
				ep.values.add(current_entry2.getAsString());
			}
		}
		
		return ep;
	}
	
	/**
	 * Variation image attachments represent the binding of an image to a product property value. 
	 * Attachments include a property_id and a value_id to be paired against a property value on the listing. 
	 */
	public void getEtsyListingVariationImages(EtsyListing el, EtsyShop es) {	
		// Appends one link per variation image whose property, value and image ids are all
		// present; entries missing one are skipped, and the list is not cleared first.
		String path = "/shops/" + es.shop_id + "/listings/" + el.listing_id + "/variation-images";
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		
		if(obj != null) {
			JsonArray results = obj.getAsJsonArray("results");
			if(results != null) {
				Iterator<JsonElement> i = results.iterator();
				while(i.hasNext()) {
					JsonObject current_entry = (JsonObject)i.next();
					if(	   (current_entry.has("property_id") && (current_entry.get("property_id").isJsonNull()==false))
						&& (current_entry.has("value_id") && (current_entry.get("value_id").isJsonNull()==false))
						&& (current_entry.has("image_id") && (current_entry.get("image_id").isJsonNull()==false))
					) {
						el.variation_images.add(
								new EtsyVariationImageVerlinkung( 
									current_entry.get("property_id").getAsLong(),
									current_entry.get("value_id").getAsLong(),
									"",
									current_entry.get("image_id").getAsLong(),
									-1
								)
							);
					}	
				}
			}
		}
	}

 	
 

	
	/**
	 * Listing properties are attributes that have been associated with the listing. 
	 */
	public void getEtsyListingProperties(EtsyShop es, EtsyListing el) {
		// Appends each property returned for the listing to el.attributes; the list is not cleared
		// first.
		String path = "/shops/"+es.shop_id+"/listings/"+ el.listing_id + "/properties";
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			JsonArray entry_objects = obj.getAsJsonArray("results");
			Iterator<JsonElement> i = entry_objects.iterator();
		
			while(i.hasNext()) {
				JsonObject current_entry = (JsonObject)i.next();
				el.attributes.add(getEtsyPropertyValueFromJson(current_entry));
			}
		}
	}
	
	/**
	 * Get a listing's inventory. A listing's inventory will return all available products, 
	 * and each product will return all available offerings, and each offering will contain information 
	 * such as pricing and quantity available. 
	 */
	public void getListingInventory(EtsyShop es, EtsyListing el) {
		// The inventory path has no shop id; the parsed products replace el.products through
		// getListingInventoryFromJsonObject.
		String path = "/listings/"+el.listing_id + "/inventory";
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			getListingInventoryFromJsonObject(obj, el);
		}
	}
	
	/**
	 * Loads active listings from a given range into the shop. 
	 * All details in EtsyListing.
	 * @param offset index of the first listing
	 * @param limit number of listings
	 * returns total number of available listings, -1 on failure
	 */
	private int getActiveItems(EtsyShop es, int offset, int limit) {
		// The includes parameter embeds images, videos, shipping, inventory and translations, so
		// each listing is complete from one request; the page replaces es.active_listings and the
		// total count of active listings is returned.
		String path = "/shops/"+es.shop_id+"/listings?state=active&includes=Images,Videos,Shipping,Inventory,Translations&offset="+offset+"&limit="+limit;

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj!=null) {
			if(obj.has("results")) {
				es.active_listings.removeAllElements();
				es.active_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
				// count is the total number of matching listings, not the size of this page.
				return obj.get("count").getAsInt();
			}
		}
		return -1;
	}
	
	/**
	 * see getActiveItems: the listings are requested in chunks of at most 100 items
	 * @param from first index > 0
	 * @param to last index 
	 * returns total number of available items
	 */
	public int getActiveItemsFromTo(EtsyShop es, int from, int to) {
		// from is 1-based and to is inclusive: from=1, to=250 gives offset 0 and limit 250,
		// fetched as (0,100), (100,100) and (200,50).
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		
		int total_item_count = 0;
		int offset = from - 1; 
		int limit = to - offset;
		
		while(limit > 100) {
			total_item_count = getActiveItems(es, offset, 100);
			// Copied out at once because the next page call replaces es.active_listings. A failed
			// page (-1) leaves the previous page there, so it is not copied.
			if(total_item_count != -1) {
				items.addAll(es.active_listings);
			}
			offset += 100;
			limit -= 100;
		}
		
		if(limit > 0) {
			// The remainder page, or the only page when at most 100 listings are asked for; from >
			// to gives a limit of 0 or less and no request.
			total_item_count = getActiveItems(es, offset, limit);
			if(total_item_count != -1) {
				items.addAll(es.active_listings);
			}
		}
		
		// put all entries in the shop bean
		es.active_listings.removeAllElements();
		es.active_listings.addAll(items);
		
		return total_item_count;
	}
	
	
	/**
	 * Loads inactive listings from a given range into the shop. 
	 * All details in EtsyListing.
	 * @param offset index of the first listing
	 * @param limit number of listings
	 * returns total number of available listings, -1 on failure
	 */
	private int getInactiveItems(EtsyShop es, int offset, int limit) {
		// Same page logic as getActiveItems with state=inactive, writing es.inactive_listings.
		String path = "/shops/"+es.shop_id+"/listings?state=inactive&includes=Images,Videos,Shipping,Inventory,Translations&offset="+offset+"&limit="+limit;
		
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			if(obj.has("results")) {
				es.inactive_listings.removeAllElements();
				es.inactive_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
				return obj.get("count").getAsInt();
			}
		}
		return -1;
	}
	
	/**
	 * see getInactiveItems: the listings are requested in chunks of at most 100 items
	 * @param from first index > 0
	 * @param to last index 
	 * returns total number of available items
	 */
	public int getInactiveItemsFromTo(EtsyShop es, int from, int to) {
		// Same paging as getActiveItemsFromTo: a failed page is skipped, and the last call's count
		// is returned.
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		
		int total_item_count = 0;
		int offset = from - 1; 
		int limit = to - offset;
		
		while(limit > 100) {
			total_item_count = getInactiveItems(es, offset, 100);
			if(total_item_count != -1) {
				items.addAll(es.inactive_listings);
			}
			offset += 100;
			limit -= 100;
		}
		
		if(limit > 0) {
			total_item_count = getInactiveItems(es, offset, limit);
			if(total_item_count != -1) {
				items.addAll(es.inactive_listings);
			}
		}
		
		// put all entries in the shop bean
		es.inactive_listings.removeAllElements();
		es.inactive_listings.addAll(items);
		
		return total_item_count;
	}

	/**
	 * Listings with draft state  
	 */
	private int getDraftItems(EtsyShop es, int offset, int limit) {
		// Same page logic with state=draft, writing es.draft_listings; returns the total count or
		// -1.
		String path = "/shops/"+es.shop_id+"/listings?state=draft&includes=Images,Videos,Shipping,Inventory,Translations&offset="+offset+"&limit="+limit;
		
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			if(obj.has("results")) {
				es.draft_listings.removeAllElements();
				es.draft_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
				return obj.get("count").getAsInt();
			}
		}
		return -1;
	}
	
	/**
	 * see getDraftItems: the listings are requested in chunks of at most 100 items
	 * @param from first index > 0
	 * @param to last index 
	 * returns total number of available items
	 */
	public int getDraftItemsFromTo(EtsyShop es, int from, int to) {
		// Same 1-based, inclusive paging in blocks of 100, collecting drafts into
		// es.draft_listings.
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		
		int total_item_count = 0;
		int offset = from - 1; 
		int limit = to - offset;
		
		while(limit > 100) {
			total_item_count = getDraftItems(es, offset, 100);
			if(total_item_count != -1) {
				items.addAll(es.draft_listings);
			}
			offset += 100;
			limit -= 100;
		}
		
		if(limit > 0) {
			total_item_count = getDraftItems(es, offset, limit);
			if(total_item_count != -1) {
				items.addAll(es.draft_listings);
			}
		}
		
		// put all entries in the shop bean
		es.draft_listings.removeAllElements();
		es.draft_listings.addAll(items);
		
		return total_item_count;
	}

	
	/**
	 * Listings with expired state  
	 */
	private int getExpiredItems(EtsyShop es, int offset, int limit) {
		// Same page logic with state=expired, writing es.expired_listings.
		String path = "/shops/"+es.shop_id+"/listings?state=expired&includes=Images,Videos,Shipping,Inventory,Translations&offset="+offset+"&limit="+limit;
		
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			if(obj.has("results")) {
				es.expired_listings.removeAllElements();
				es.expired_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
				return obj.get("count").getAsInt();
			}
		}
		return -1;
	}
	
	/**
	 * see getExpiredItems: the listings are requested in chunks of at most 100 items
	 * @param from first index > 0
	 * @param to last index 
	 * returns total number of available items
	 */
	public int getExpiredItemsFromTo(EtsyShop es, int from, int to) {
		// Same paging as the other ...FromTo methods, collecting into es.expired_listings.
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		
		int total_item_count = 0;
		int offset = from - 1; 
		int limit = to - offset;
		
		while(limit > 100) {
			total_item_count = getExpiredItems(es, offset, 100);
			if(total_item_count != -1) {
				items.addAll(es.expired_listings);
			}
			offset += 100;
			limit -= 100;
		}
		
		if(limit > 0) {
			total_item_count = getExpiredItems(es, offset, limit);
			if(total_item_count != -1) {
				items.addAll(es.expired_listings);
			}
		}
		
		// put all entries in the shop bean
		es.expired_listings.removeAllElements();
		es.expired_listings.addAll(items);
		
		return total_item_count;
	}
	
	/**
	 * Listings with sold out state  
	 */
	private int getSoldoutItems(EtsyShop es, int offset, int limit) {
		// Same page logic with state=sold_out, writing es.soldout_listings.
		String path = "/shops/"+es.shop_id+"/listings?state=sold_out&includes=Images,Videos,Shipping,Inventory,Translations&offset="+offset+"&limit="+limit;
		
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if(obj != null) {
			if(obj.has("results")) {
				es.soldout_listings.removeAllElements();
				es.soldout_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
				return obj.get("count").getAsInt();
			}
		}
		return -1;
	}
	
	/**
	 * see getSoldoutItems: the listings are requested in chunks of at most 100 items
	 * @param from first index > 0
	 * @param to last index 
	 * returns total number of available items
	 */
	public int getSoldoutItemsFromTo(EtsyShop es, int from, int to) {
		// Same paging as the other ...FromTo methods, collecting into es.soldout_listings.
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		
		int total_item_count = 0;
		int offset = from - 1; 
		int limit = to - offset;
		
		while(limit > 100) {
			total_item_count = getSoldoutItems(es, offset, 100);
			if(total_item_count != -1) {
				items.addAll(es.soldout_listings);
			}
			offset += 100;
			limit -= 100;
		}
		
		if(limit > 0) {
			total_item_count = getSoldoutItems(es, offset, limit);
			if(total_item_count != -1) {
				items.addAll(es.soldout_listings);
			}
		}
		
		// put all entries in the shop bean
		es.soldout_listings.removeAllElements();
		es.soldout_listings.addAll(items);
		
		return total_item_count;
	}
	
	/**
	 * Loads all listing files for a particular listing.
	 */
	public int getAllListingFiles(EtsyListing e, EtsyShop es) { 
		// The value returned stays at its starting value; the loaded files are found in e.files.
		int count = -1;
		try {
			String path = "/shops/"+es.shop_id+"/listings/"+e.listing_id+"/files";
			
			JsonObject obj = issuePrivateRequest(es, path, "GET" , "", formdata);
			if(obj != null) {
				JsonArray file_array = obj.get("results").getAsJsonArray();
				Iterator<JsonElement> j = file_array.iterator();
				
				// reset array (create synchronicity in case some were deleted in the meantime)
				e.files.removeAllElements();
				
				while(j.hasNext()) {			
					JsonObject current_file = (JsonObject)j.next();
					EtsyListingFile elf = new EtsyListingFile();
					if(current_file.has("listing_file_id") && (current_file.get("listing_file_id").isJsonNull()==false)) {
						elf.listing_file_id = current_file.get("listing_file_id").getAsLong();
					}
					if(current_file.has("filename") && (current_file.get("filename").isJsonNull()==false)) {
						elf.filename = current_file.get("filename").getAsString();
					}
					e.files.add(elf);
				}
			}
		}
		catch(Exception ex) {
			System.out.println("----- Exception in EtsyConnect:getAllListingFiles:");
			System.out.println(ex);
		}
		
		return count;
		
	}

	/**
	 * Returns all listing images for a particular listing. 
	 */
	public int getAllListingImages(EtsyListing e, EtsyShop es) {	
		// Returns -1 if the request failed, otherwise the number of images read; after the list is
		// rebuilt, the full-size files are downloaded to the cache.
		int count = -1;
		try {
			String path = "/listings/"+e.listing_id+"/images";
			JsonObject obj = issuePrivateRequest(es, path, "GET" , "", formdata);
			
			if(obj != null) {
				count = 0;
				JsonArray images = obj.get("results").getAsJsonArray();
				Iterator<JsonElement> j = images.iterator();
				
				// reset array (create synchronicity in case some were deleted in the meantime)
				e.images.removeAllElements();
				
				while(j.hasNext()) {			
					JsonObject current_img = (JsonObject)j.next();
					// The id and both URLs are read without checks, so an image missing one
					// throws, and the method returns the count reached so far.
					EtsyImage ei = new EtsyImage(
							current_img.get("listing_image_id").getAsLong(), 
							current_img.get("url_75x75").getAsString(), 
							current_img.get("url_fullxfull").getAsString());
					
					e.images.add(ei);
					count++;

				}
				// load all images
				loadAllListingImages(e);
			}
		}
		catch(Exception ex) {
			System.out.println("----- Exception in EtsyConnect:getAllListingImages:");
			System.out.println(ex);
		}
		
		return count;
	}
	
	/**
	 * Load listing videos.
	 * @param es
	 * @param e
	 * @return amount of active videos 
	 */
	public int getAllListingVideos(EtsyShop es, EtsyListing e) {
		// Returns the number of videos in state "active"; other states are dropped, and a failed
		// request returns 0 and leaves e.videos as it was.
		int count = 0;
		
		try {
			String path = "/listings/"+e.listing_id+"/videos";
			JsonObject obj = issuePrivateRequest(es, path, "GET" , "", formdata);
			
			if(obj != null) {
				JsonArray videos = obj.get("results").getAsJsonArray();
				Iterator<JsonElement> j = videos.iterator();
				
				// reset array (create synchronicity in case some were deleted in the meantime)
				e.videos.removeAllElements();
				
				while(j.hasNext()) {			
					JsonObject current_video = (JsonObject)j.next();
					EtsyListingVideo elv = new EtsyListingVideo();
					if(current_video.has("video_id") && (current_video.get("video_id").isJsonNull()==false)) {
						elv.video_id = current_video.get("video_id").getAsLong();
					}
					if(current_video.has("video_url") && (current_video.get("video_url").isJsonNull()==false)) {
						elv.setVideoUrl(current_video.get("video_url").getAsString());
					}
					if(current_video.has("thumbnail_url") && (current_video.get("thumbnail_url").isJsonNull()==false)) {
						elv.setThumbnailUrl(current_video.get("thumbnail_url").getAsString());					
					}
					if(current_video.has("video_state") && (current_video.get("video_state").isJsonNull()==false)) {
						elv.video_state = current_video.get("video_state").getAsString();	 
					}
					
					// save only accepted videos
					if(elv.video_state.equals("active")) {
						e.videos.add(elv);
						count++;
					}
				}
				
				// Downloads each kept video and its thumbnail, skipping files already in the
				// cache.
				loadAllListingVideos(e);
			}
		}
		catch(Exception ex) {
			System.out.println("----- Exception in EtsyConnect:getAllListingVideos:");
			System.out.println(ex);
		}
		
		return count;
	}
	
	
	
	/**
	 * Downloads the small listing thumbnail into the image cache unless it is cached already. 
	 * @param ei
	 */
	public void loadImageThumbnail(EtsyImage ei ) {
		// Caches the 75x75 image as il_75x75_<id>.jpg; an existing file is reused without checking
		// whether the image behind the id has changed.
		try {
			
			File f = new File(Main.image_cache.getPath()+File.separator+ "il_75x75_" +ei.image_id+".jpg");
			
			if(f.exists()==false) {
				System.out.println("load "+ ei.url_75x75);
				// A JavaFX Image built from a URL string loads synchronously, so the pixels are
				// ready for the Swing conversion and the JPEG write on the next lines.
				Image i = new Image( ei.url_75x75);
				BufferedImage bImage = SwingFXUtils.fromFXImage(i, null);
				ImageIO.write(bImage, "jpg", f);	
			}
			// The file is attached even when it was already cached; only an IOException from the
			// write skips this.
			ei.setImageIconFile(f);
		}
		catch(IOException ex) {
			System.out.println("----- Exception in EtsyConnect:loadFirstThumbnail:");
			System.out.println(ex);
		}
	}
	
	/**
	 * Same caching as the image thumbnail; the cache file name and source URL come from the
	 * video's own getters.
	 */
	public void loadVideoThumbnail(EtsyListingVideo elv) {
		try {
			File f = new File(Main.image_cache.getPath() + File.separator + elv.getThumbnailFilename());
			if(f.exists()==false) {
				Image i = new Image(elv.getThumbnailURL());
				BufferedImage bImage = SwingFXUtils.fromFXImage(i, null);
				ImageIO.write(bImage, "jpg", f);
			}
			elv.setThumbnailFile(f);
		}
		catch (IOException ex) {
			System.out.println("----- Exception in EtsyConnect:loadVideoThumbnail:");
			System.out.println(ex);		}
	}
	
	/**
	 * Downloads the full size listing images into the image cache unless they are cached already.
	 */
	public void loadAllListingImages(EtsyListing e) {
		// Caches each full-size image as il_fullxfull_<id>.jpg; one failure stops the loop, so
		// later images of the listing get no file.
		try {		
			for(EtsyImage ei: e.images) {
				File f = new File(Main.image_cache.getPath()+File.separator+ "il_fullxfull_"+ei.image_id+".jpg");
				if(f.exists()==false) {
					Image i = new Image(ei.url_fullxfull);
					BufferedImage bImage = SwingFXUtils.fromFXImage(i, null);
					ImageIO.write(bImage, "jpg", f);
				}
				ei.setFullImageFile(f);
			}
		}
		catch(Exception ex) {
			System.out.println("----- Exception in EtsyConnect:loadAllListingImages:");
			System.out.println(ex);
		}
	}
	
	/**
	 * Download all videos of a listing and their thumbnails into the image cache
	 * @param e Listing
	 */
	public void loadAllListingVideos(EtsyListing e) {
		// Copies each video URL into the cache in 1 KiB chunks, then attaches the file and loads
		// its thumbnail; cached files are not downloaded again.
		try {	
			for(EtsyListingVideo elv : e.videos) {
				File f = new File(Main.image_cache.getPath()+File.separator+ elv.getVideoFilename());
				System.out.println(f.getAbsolutePath());
				if(f.exists()==false) {
					URL url = new URL(elv.getVideoURL());
					BufferedInputStream bis = new BufferedInputStream(url.openStream());	
					FileOutputStream fis = new FileOutputStream(f);
					byte[] buffer = new byte[1024];
					int count=0;
					while((count= bis.read(buffer, 0, 1024)) != -1)
					{
						fis.write(buffer, 0, count);
					}
					fis.close();
					bis.close();
				}
				elv.setVideoFile(f);		
				loadVideoThumbnail(elv);
			}
		}
		catch(Exception ex) {
			System.out.println("----- Exception in EtsyConnect:loadAllListingVideos:");
			System.out.println(ex);
		}
	}
	
	/**
	 * Removes an image from a listing. 
	 * 
	 * @param es
	 * @param el
	 * @param listing_image_id
	 */
	public void deleteImage(EtsyShop es, EtsyListing el, long listing_image_id) {
		// The outcome is only visible in response_code; a 204 counts as success.
		String path = "/shops/"+es.shop_id+"/listings/"+el.listing_id+"/images/"+listing_image_id;
		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}
		
	/**
	 * Upload an image to a listing. 
	 * 
	 * @param es
	 * @param same_shop
	 * @param listing_id
	 * @param ei
	 * @param r rank
	 */
	public long uploadImage(EtsyShop es, boolean same_shop, long listing_id, EtsyImage ei, int r) {
		// Returns the new listing image id, or -1 if the upload or the response fails; rank r sets
		// the image's position in the listing.
		long image_id = -1;			
		try {
			resetResponse();

			String path = "/shops/"+es.shop_id+"/listings/"+listing_id+"/images";
			
			// reuse the already uploaded one
			if( (ei.image_id !=-1) && same_shop) {
				String parameters = "&rank="+r+"&listing_image_id="+ei.image_id;
				JsonObject obj = issuePrivateRequest(es, path, "POST", parameters, formdata);
				if(obj != null && obj.has("listing_image_id") && (obj.get("listing_image_id").isJsonNull()==false)) {
					image_id = obj.get("listing_image_id").getAsLong();
				}
			}
			// upload new image
			else { 
				URL url = new URL(etsy_prefix + path);
				System.out.println(url);
				//send the POST out
				System.out.println("method: POST");
				System.out.println("params: rank="+r);
	
				HttpURLConnection request = (HttpURLConnection)url.openConnection();
				request.setDoOutput(true);
				request.addRequestProperty("x-api-key", "YOUR_ETSY_CLIENT_ID");
				request.addRequestProperty("Authorization", "Bearer "+ es.getAccessToken());
				request.setRequestMethod("POST");
				// The boundary includes the current time in milliseconds, which makes a clash with
				// the image bytes unlikely.
				String boundary = "***"+System.currentTimeMillis()+"***";
				request.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream stream = request.getOutputStream();
				
				// rank				
				stream.write(("--" + boundary + "\r\n").getBytes());
				stream.write(("Content-Disposition:form-data; name=rank" + "\r\n").getBytes());
				stream.write("\r\n".getBytes());
				String rank = ""+r;
				stream.write((rank).getBytes());
				stream.write("\r\n".getBytes());		
				
				// image
				stream.write(("--" + boundary + "\r\n").getBytes());
				// The file name comes from the cached full-size file, so loadAllListingImages or
				// another setter must have set getFullImageFile.
				stream.write(("Content-Disposition:form-data; name=image;" + " filename="+ei.getFullImageFile().getName() + "\r\n").getBytes());
				stream.write("\r\n".getBytes());
				FileInputStream fs  = new FileInputStream(ei.getFullImageFile());
				// The whole image is read into memory before it is written.
				stream.write(fs.readAllBytes());
				fs.close();
				stream.write("\r\n".getBytes());							
				
				// end tag
				stream.write(("--"+boundary+"--").getBytes());
				stream.flush();
				stream.close();
				
				// getResponseCode sends the body and reads the status; from here on response_code
				// reflects the upload.
				setResponse(request.getResponseCode(), request.getResponseMessage());
				
				if( (response_code == HttpURLConnection.HTTP_OK) || (response_code == HttpURLConnection.HTTP_CREATED) ) {
					System.out.println(request.getResponseCode() + " " + request.getResponseMessage());
					// identify uploaded image
					InputStreamReader isr = new InputStreamReader(request.getInputStream());	
					JsonObject obj = new JsonParser().parse(isr).getAsJsonObject();
					if(obj.has("listing_image_id") && (obj.get("listing_image_id").isJsonNull()==false)) {
						image_id = obj.get("listing_image_id").getAsLong();
					}
				}
				else {
					System.out.println("EtsyConnect::uploadImage: ");
					// On failure the first line of the error body is added to the stored message,
					// e.g. "Bad Request - {...}".
					BufferedReader isr = new BufferedReader(new InputStreamReader(request.getErrorStream()));
					response_message += " - "+isr.readLine();
					isr.close();
					System.out.println(response_message);
				}
			}
		}
		catch (Exception ex) {
			System.out.println("Exception in EtsyConnect:uploadImage:\n" + ex);
		}
		
		return image_id;
	}
	
	public void deleteFile(EtsyShop es, EtsyListing el, long listing_file_id) {
		String path = "/shops/"+es.shop_id+"/listings/"+el.listing_id+"/files/"+listing_file_id;
		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}
	
	/**
	 * Returns the new listing file id, or -1 on failure; a file that already has an id is attached
	 * by reference, without the same-shop check that uploadImage uses.
	 */
	public long uploadFile(EtsyShop es, long listing_id, EtsyListingFile elf, int rank) {
		resetResponse();
		long file_id = -1;
		
		try {
			String path = "/shops/"+es.shop_id+"/listings/"+listing_id+"/files";
			
			// reuse the already uploaded file
			if( (elf.listing_file_id !=-1)) {
				String parameters = "&rank="+rank+"&listing_file_id="+elf.listing_file_id;
				JsonObject obj = issuePrivateRequest(es, path, "POST", parameters, formdata);
				if(obj != null && obj.has("listing_file_id") && (obj.get("listing_file_id").isJsonNull()==false)) {
					file_id = obj.get("listing_file_id").getAsLong();
				}
			}
			// upload new file
			else { 
				URL url = new URL(etsy_prefix + path);
				System.out.println(url);
				//send the POST out
				System.out.println("method: POST");
				System.out.println("params: rank="+rank);
					
				HttpURLConnection request = (HttpURLConnection)url.openConnection();
				request.setDoOutput(true);
				
				String boundary = "***"+System.currentTimeMillis()+"***";
				request.setRequestProperty("Content-Type", "multipart/form-data; boundary=" +boundary);
				request.addRequestProperty("x-api-key", "YOUR_ETSY_CLIENT_ID");
				request.addRequestProperty("Authorization", "Bearer "+ es.getAccessToken());
				request.setRequestMethod("POST");
				OutputStream stream = request.getOutputStream();
							
				// Three parts follow: rank, the display name and the file bytes, in that order.
				stream.write(("--" +boundary + "\r\n").getBytes());
				stream.write(("Content-Disposition:form-data; name=rank;" + "\r\n").getBytes());
				stream.write("\r\n".getBytes());
				String r = ""+rank;
				stream.write((r).getBytes());
				stream.write("\r\n".getBytes());							
					
				stream.write(("--" +boundary + "\r\n").getBytes());
				stream.write(("Content-Disposition:form-data; name=name;"+"\r\n").getBytes());
				stream.write("\r\n".getBytes());
				stream.write(elf.filename.getBytes());
				stream.write("\r\n".getBytes());							
					
				stream.write(("--" +boundary + "\r\n").getBytes());
				stream.write(("Content-Disposition:form-data; name=file;" + " filename="+elf.filename+ "\r\n").getBytes());
				stream.write(("Content-Type:data" +"\r\n").getBytes());
				stream.write("\r\n".getBytes());
				// elf.file is the local source; its bytes are read into memory in one go.
				FileInputStream fs  = new FileInputStream(elf.file);
				stream.write(fs.readAllBytes());
				fs.close();
				stream.write("\r\n".getBytes());							
					
				// end tag
				stream.write(("--"+boundary+"--").getBytes());
				stream.flush();
				stream.close();
					
				setResponse(request.getResponseCode(), request.getResponseMessage());
				if( (response_code == HttpURLConnection.HTTP_OK) || (response_code == HttpURLConnection.HTTP_CREATED) ) {
					System.out.println(request.getResponseCode() + " " + request.getResponseMessage());
						
					// identify uploaded file
					InputStreamReader isr = new InputStreamReader(request.getInputStream());	
					JsonObject obj = new JsonParser().parse(isr).getAsJsonObject();
						
					if(obj.has("listing_file_id") && (obj.get("listing_file_id").isJsonNull()==false)) {
						file_id = obj.get("listing_file_id").getAsLong();
					}				
				}
				else {
					System.out.println("EtsyConnect::uploadFile: ");
					BufferedReader isr = new BufferedReader(new InputStreamReader(request.getErrorStream()));
					response_message += " - "+isr.readLine();
					isr.close();
					System.out.println(response_message);
				}
			}
		}
		catch(Exception ex) {
			System.out.println("Exception in EtsyConnect:uploadFile:\n" + ex);
		}
		
		return file_id;
	}																			
					
	/**
	 * Deletes the video from the listing
	 * @param es
	 * @param el
	 * @param listing_video_id
	 */
	public void deleteVideo(EtsyShop es, EtsyListing el, long listing_video_id) {
		String path = "/shops/"+es.shop_id+"/listings/"+el.listing_id+"/videos/"+listing_video_id;
		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}
	
	/**
	 * Upload of a Video file to a listing
	 */
	public long uploadVideo(EtsyShop es, boolean same_shop, long listing_id, EtsyListingVideo elv) {
		// Returns the video id, which starts as the current one, so the reuse branch and a failed
		// upload both return the id the video already had.
		long video_id = elv.video_id;

		try {
			resetResponse();
			String path = "/shops/"+es.shop_id+"/listings/"+listing_id+"/videos";
			
			// A video that already has an id in the same shop is attached by reference; the result
			// of that request is only visible in response_code.
			if( (elv.video_id !=-1) && same_shop) {
				String parameters = "&video_id="+elv.video_id;
				issuePrivateRequest(es, path, "POST", parameters, formdata);
			}
			else { 
				URL url = new URL(etsy_prefix + path);
				System.out.println(url);
				HttpURLConnection request = (HttpURLConnection)url.openConnection();
				request.setDoOutput(true);
				request.setRequestMethod("POST");
				
				// A fixed boundary string is used here, unlike the time-based one in the image and
				// file uploads.
				String boundary = "-----xxxxxxxBOUNDERxxxxdsx";
				request.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				request.addRequestProperty("x-api-key", "YOUR_ETSY_CLIENT_ID");
				request.addRequestProperty("Authorization", "Bearer "+ es.getAccessToken());
				OutputStream stream = request.getOutputStream();
				
				// Send name
				stream.write(("--" + boundary + "\r\n").getBytes());
				stream.write(("Content-Disposition:form-data; name=name;" +"\r\n").getBytes());
				stream.write("\r\n".getBytes());
				stream.write(elv.filename.getBytes());
				stream.write("\r\n".getBytes());
				
				// Send video file
				stream.write(("--" + boundary + "\r\n").getBytes());
				stream.write(("Content-Disposition:form-data; name=video;" + " filename="+elv.filename+"\r\n").getBytes());
				stream.write(("Content-Type:data" +"\r\n").getBytes());
				stream.write("\r\n".getBytes());
				// The video is copied in 4 KiB chunks instead of being read whole, which keeps
				// large files out of memory.
				FileInputStream fs = new FileInputStream(elv.file);
				byte[] bytes = new byte[4096];
				// copy the file in chunks
				int read;
				while((read = fs.read(bytes)) > 0){
				   stream.write(bytes, 0, read);
				}
				fs.close();
				stream.write("\r\n".getBytes());							
					
				// send end tag
				stream.write(("--"+boundary+"--").getBytes());
				stream.flush();
				stream.close();
					
				setResponse(request.getResponseCode(), request.getResponseMessage());
				if( (response_code == HttpURLConnection.HTTP_OK) || (response_code == HttpURLConnection.HTTP_CREATED) ) {
					System.out.println(request.getResponseCode()+ " " + request.getResponseMessage());
					// identify uploaded video
					InputStreamReader isr = new InputStreamReader(request.getInputStream());	
					JsonObject obj = new JsonParser().parse(isr).getAsJsonObject();
						
					if(obj.has("video_id") && (obj.get("video_id").isJsonNull()==false)) {
						video_id = obj.get("video_id").getAsLong();
					}
				}
				else {
					System.out.println("EtsyConnect::issuePrivateRequest:uploadVideo ");
					BufferedReader isr = new BufferedReader(new InputStreamReader(request.getErrorStream()));
					response_message += " - "+isr.readLine();
					isr.close();
					System.out.println(response_message);
				}
			}
		}
		catch(Exception ex) {
			System.out.println("Exception in EtsyConnect:uploadVideo:\n" + ex);
		}
		return video_id;
	}
	
	/**
	 * Create a new listing.
	 * @param es
	 * @param el
	 * @return new listing_id if created, -1 if api request was unsuccessful
	 */
	public long listItem(EtsyShop es, EtsyListing el, boolean is_draft) {
		// The body always creates a draft; a non-draft listing is then switched to active with a
		// second request.
		String path = "/shops/"+es.shop_id+"/listings";
		
		JsonObject obj = issuePrivateRequest(es, path, "POST", getParametersForNewEtsyListing(el), formdata);
		// Only 201 counts as created; the returned object is parsed to get the new listing_id.
		if(response_code == HttpURLConnection.HTTP_CREATED) {
			EtsyListing el_new = getEtsyListingFromJsonObject(es, obj);
			// The new id is returned even if activation fails, so a caller that needs to know must
			// check response_code after this call.
			if(!is_draft) {
				updateListingState(es, el_new, "active");
			}
			return el_new.listing_id;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Update Listing State
	 */
	public boolean updateListingState(EtsyShop es, EtsyListing el, String state) {
		// Returns true for 200/201; the body has no leading '&', unlike most other form bodies
		// here.
		String path = "/shops/"+es.shop_id+"/listings/"+el.listing_id;
		String parameters = "state="+state;
		
		issuePrivateRequest(es, path, "PATCH", parameters, formdata);
		
		if( (response_code == HttpURLConnection.HTTP_OK) ||(response_code == HttpURLConnection.HTTP_CREATED) ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Update Listing data in etsy.
	 * @param es
	 * @param new_listing updated listing data
	 * @param old_listing old listing data
	 * @result true if successful, false otherwise
	 */
	public boolean updateListing(EtsyShop es, EtsyListing new_listing, EtsyListing old_listing) {
		// Sends only the changed fields, as computed by getParametersForUpdateEtsyListing; an
		// unchanged listing gives an empty body, so the PATCH goes out with no form data.
		String path = "/shops/"+es.shop_id+"/listings/"+old_listing.listing_id;
		String parameters = getParametersForUpdateEtsyListing(old_listing, new_listing);
		issuePrivateRequest(es, path, "PATCH", parameters, formdata);
		
		if( (response_code == HttpURLConnection.HTTP_OK) ||(response_code == HttpURLConnection.HTTP_CREATED) ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Update / create attached variation image verlinkungen.
	 * @param variation_images Vector containing data
	 */
	public void executeVariationImageUpdateRequest(EtsyShop es, long listing_id, Vector<EtsyVariationImageVerlinkung> variation_images) {
		// Sends all links in one JSON body of the form
		// {"variation_images":[{"property_id":..,"value_id":..,"image_id":..}]}; an empty vector
		// sends an empty array.
		try {
			JsonArray pa = new JsonArray();
			
			// build list 
			for(EtsyVariationImageVerlinkung eviv : variation_images) {
				JsonObject p_item = new JsonObject();	
				p_item.addProperty("property_id", eviv.property_id);		
				p_item.addProperty("value_id", eviv.value_id);
				p_item.addProperty("image_id", eviv.image_id);
				pa.add(p_item);
			}
		
			JsonObject all = new JsonObject();							
			all.add("variation_images", pa);
	
			String path = "/shops/"+es.shop_id+"/listings/"+listing_id+"/variation-images";
			String parameters = all.toString();
			issuePrivateRequest(es, path, "POST", parameters, jsondata);
		}
		catch(Exception ex) {
			System.out.println("Exception in EtsyConnect:executeVariationImageUpdateRequest: " + ex);
		}
	}
		
	/**
	 * Create shipping profile with its destinations and upgrades
	 * @param est
	 * @param es
	 * @return new shipping profile id, -1 if unsuccessful
	 */
	public long createShippingProfile(EtsyShippingProfile est, EtsyShop es) {		
		//issue request
		String path = "/shops/"+es.shop_id+"/shipping-profiles";
		
		// The profile is created with its origin country as the first destination; the title is
		// the only value URL-encoded here.
		String parameters = "&title="+URLEncoder.encode(est.title, StandardCharsets.UTF_8)
				+"&origin_country_iso="+est.origin_country.code
				+"&destination_country_iso="+est.origin_country.code
				+"&min_processing_time="+est.min_processing
				+"&max_processing_time="+est.max_processing
				+"&processing_time_unit="+est.processing_time_unit
				;

		// The postal code is only sent when not empty.
		if(!est.postal_code.equals("")) {
			parameters += "&origin_postal_code="+est.postal_code;
		}
		
		// The costs and delivery data of the destination whose country equals the origin go into
		// the create request itself.
		for(EtsyShippingDestination esd : est.destinations) {
			if((esd.destination_country != null) && esd.destination_country.equals(est.origin_country)) {
				parameters += "&primary_cost="+ esd.getPrimaryCost()
						+"&secondary_cost="+esd.getSecondaryCost();
				
				// A carrier and mail class are sent when both are set; otherwise the destination
				// gives delivery days. E.g. carrier -1 with an empty class sends min_delivery_days
				// and max_delivery_days.
				if( (esd.shipping_carrier_id != -1) && (!esd.mail_class.equals(""))) {
					parameters +="&shipping_carrier_id="+esd.shipping_carrier_id
						+"&mail_class="+esd.mail_class;
				}
				else{
					parameters +="&min_delivery_days="+esd.min_delivery_days
					+"&max_delivery_days="+esd.max_delivery_days;
				}
			}
		}
		
		JsonObject obj = issuePrivateRequest(es, path, "POST", parameters, formdata);
		// Only once the profile id is known are the destinations and upgrades added, each with its
		// own request; without an id, -1 is returned and nothing else is sent.
		if( (obj != null) && obj.has("shipping_profile_id") && (obj.get("shipping_profile_id").isJsonNull()==false)) {
			long shipping_profile_id = obj.get("shipping_profile_id").getAsLong();
			createShippingProfileDestinations(es, shipping_profile_id, est.destinations);
			createShippingProfileUpgrades(es, shipping_profile_id, est.upgrades);
			return shipping_profile_id;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Create the shipping destinations of a shipping profile, one request per destination
	 * @param es EtsyShop
	 */
	public void createShippingProfileDestinations(EtsyShop es, long shipping_profile_id, Vector<EtsyShippingDestination> destinations) {
		// Sends one POST per destination; the body is rebuilt for each, and only the last
		// request's outcome remains in the response fields.
		String path = "/shops/"+es.shop_id+"/shipping-profiles/"+shipping_profile_id+"/destinations";
		
		String parameters = "";
		for(int i = 0; i < destinations.size(); i++) {
			EtsyShippingDestination este = destinations.elementAt(i);

			// A destination is either a country or a region; the matching code field is sent along
			// with both costs.
			if(este.isCountry()) {
				parameters = "&destination_country_iso="+este.destination_country.code;
				parameters += "&primary_cost="+este.getPrimaryCost()
								+"&secondary_cost="+este.getSecondaryCost();
			}
			else {
				parameters = "&destination_region="+este.destination_region.code;
				parameters += "&primary_cost="+este.getPrimaryCost()
								+"&secondary_cost="+este.getSecondaryCost();

			}
			
			// Delivery days are sent only when the carrier id is 0 and the mail class is empty;
			// any other case sends carrier and class.
			if( (este.shipping_carrier_id == 0) && (este.mail_class.equals(""))) {
				parameters += "&min_delivery_days="+este.min_delivery_days;
				parameters += "&max_delivery_days="+este.max_delivery_days;		
			}	
			else{
				parameters += "&shipping_carrier_id="+este.shipping_carrier_id;
				parameters += "&mail_class="+este.mail_class;
			}
			
			issuePrivateRequest(es, path, "POST", parameters, formdata);
		}	
	}
	
	/**
	 * One POST per upgrade with type, URL-encoded name and both prices; the same carrier-or-days
	 * rule as for destinations applies.
	 */
	public void createShippingProfileUpgrades(EtsyShop es, long shipping_profile_id, Vector<EtsyShippingUpgrade> upgrades) {
		String path = "/shops/"+es.shop_id+"/shipping-profiles/"+shipping_profile_id+"/upgrades";
		
		String parameters = "";
		for(int i = 0; i < upgrades.size(); i++) {
			EtsyShippingUpgrade esu = upgrades.elementAt(i);
			
			parameters = "&type="+esu.getUpgradeType();
			parameters += "&upgrade_name="+URLEncoder.encode(esu.name, StandardCharsets.UTF_8);
			parameters += "&price="+esu.getPrimaryCost();
			parameters += "&secondary_price="+esu.getSecondaryCost();
			
			if ((esu.shipping_carrier_id == 0) && (esu.mail_class.equals("")) ) {
				parameters += "&min_delivery_days="+esu.min_delivery_days;
				parameters += "&max_delivery_days="+esu.max_delivery_days;				
			}
			else {
				parameters += "&shipping_carrier_id="+esu.shipping_carrier_id;
				parameters += "&mail_class="+esu.mail_class;
			}
	
			issuePrivateRequest(es, path, "POST", parameters, formdata);
		}		
	}
	
	/**
	 * Deletes a shipping profile
	 */
	public void deleteShippingProfile(EtsyShop es, long shipping_profile_id) {
		// -1 marks a profile that was never created, so no request is sent for it.
		if(shipping_profile_id != -1) {
			// issue request
			String path = "/shops/"+es.shop_id+"/shipping-profiles/"+shipping_profile_id;
			issuePrivateRequest(es, path, "DELETE","", formdata);
		}
	}
	
	/**
	 * Creates a listing translation.
	 * @param id listing id
	 * @param elt
	 */
	public void createListingTranslation(EtsyShop es, long id, EtsyListingTranslation elt) {		
		// The language code goes into the path, and repeated calls for the same language use the
		// same path.
		String path = "/shops/"+es.shop_id+"/listings/"+id+"/translations/"+elt.language_code;
		
		// Values are URL-encoded as UTF-8 and tags joined with commas, e.g. [a, b, c] gives
		// "&tags=a%2Cb%2Cc". With no tags an empty tags value is sent.
		String parameters = "&title="+URLEncoder.encode(elt.title, StandardCharsets.UTF_8)
						   +"&description="+URLEncoder.encode(elt.description, StandardCharsets.UTF_8)
						   +"&tags=";
		
		if(elt.tags.size() > 0) {
			parameters+=URLEncoder.encode(elt.tags.elementAt(0), StandardCharsets.UTF_8);
			for(int j = 1; j < elt.tags.size(); j++) {
				parameters += URLEncoder.encode("," + elt.tags.elementAt(j), StandardCharsets.UTF_8);
			}
		}
		
		issuePrivateRequest(es, path, "POST", parameters, formdata);
	}
	
	/**
	 * Same body as createListingTranslation, sent with PUT to change an existing translation.
	 */
	public void updateListingTranslation(EtsyShop es, long id, EtsyListingTranslation elt) {		
		String path = "/shops/"+es.shop_id+"/listings/"+id+"/translations/"+elt.language_code;
		
		String parameters = "&title="+URLEncoder.encode(elt.title, StandardCharsets.UTF_8)
						   +"&description="+URLEncoder.encode(elt.description, StandardCharsets.UTF_8)
						   +"&tags=";
		
		if(elt.tags.size() > 0) {
			parameters+=URLEncoder.encode(elt.tags.elementAt(0), StandardCharsets.UTF_8);
			for(int j = 1; j < elt.tags.size(); j++) {
				parameters += URLEncoder.encode("," + elt.tags.elementAt(j), StandardCharsets.UTF_8);
			}
		}
		
		issuePrivateRequest(es, path, "PUT", parameters, formdata);
	}
	
	/**
	 * Sent as PUT with the form body method=DELETE, not as an HTTP DELETE.
	 */
	public void deleteListingTranslation(EtsyShop es, long id, String language_code) {
		String path = "/shops/"+es.shop_id+"/listings/"+id+"/translations/"+language_code;
		issuePrivateRequest(es, path, "PUT","method=DELETE", formdata);
	}
	
	/**
	 * Update listing properties (variations and attributes)  
	 * @param listing_id
	 * @param es EtsyShop
	 * @param epv EtsyPropertyValue
	 */
	public void updateListingProperty( long listing_id, EtsyShop es, EtsyPropertyValue epv) {
		// Replaces one property's values through PATCH; scale_id is added only when set, since -1
		// means no scale.
		String path = "/shops/"+es.shop_id+"/listings/"+listing_id+"/properties/"+epv.property_id;
		
		String parameters = "";
		
		if(epv.scale_id != -1) {
			parameters += "&scale_id="+epv.scale_id;
		}
		
		try {
			// Values are joined with encoded commas, e.g. ["S","M L"] gives "&values=S%2CM+L".
			if(epv.values.size() > 0) {
				parameters +="&values="+URLEncoder.encode(epv.values.elementAt(0), "UTF-8");	
				for(int i = 1; i < epv.values.size(); i++) {
					parameters +=URLEncoder.encode("," + epv.values.elementAt(i), "UTF-8");	
				}
			}
			
			// The first id is numeric and needs no encoding; later ones add an encoded comma, e.g.
			// [5,7] gives "&value_ids=5%2C7".
			if(epv.value_ids.size() > 0) {
				parameters+="&value_ids="+epv.value_ids.elementAt(0);
				for(int i = 1; i < epv.value_ids.size(); i++) {
					parameters+= URLEncoder.encode("," + epv.value_ids.elementAt(i),"UTF-8");
				}
			}
	
			issuePrivateRequest(es, path, "PATCH", parameters, formdata);
		}
		catch(Exception ex) {
			System.out.println("Exception in EtsyConnect:updateListingAttribute: " + ex);
		}
	}
	
	/**
	 * Deletes a property from a listing.
	 */
	public void deleteListingProperty(EtsyShop es, long listing_id, EtsyPropertyValue epv) {
		String path = "/shops/"+es.shop_id+"/listings/"+listing_id+"/properties/"+epv.property_id;
		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}
	
	/**
	 * Replaces the whole inventory with one JSON PUT and returns true in every case; success has
	 * to be read from response_code.
	 */
	public boolean uploadListingInventory(long listing_id, EtsyShop es, Vector<EtsyProduct> products) {
		String path = "/listings/"+listing_id+"/inventory";
		
		String values = ""; // etsy value reduced to one comma-separated string
		String value_ids = ""; // etsy ids  reduced to one comma-separated string
		
		JsonObject all = new JsonObject();
		JsonArray ids = new JsonArray();
			
		// build property array for products property values (variationen)
		JsonArray pa = new JsonArray();
		
		// One product object per EtsyProduct, holding sku, property_values and offerings.
		for(EtsyProduct p: products) { 
			JsonObject item = new JsonObject();	
			item.addProperty("sku", p.sku);			
			JsonArray pp = new JsonArray();
			
			for(EtsyPropertyValue pv: p.property_values) {
				JsonObject p_item = new JsonObject();	
				p_item.addProperty("property_id", pv.property_id);		
				
				// save used property ids once		
				if(ids.contains(new JsonPrimitive(pv.property_id))==false) {
					ids.add(pv.property_id);
				}
				
				if(pv.value_ids.size() > 0) {
					// The ids of one property value are joined into a string, e.g. [11,12] becomes
					// "11,12"; the variable is only written and used when there are ids, so
					// nothing carries over from the previous item.
					value_ids =""+pv.value_ids.get(0);
					for(int i = 1; i < pv.value_ids.size(); i++) {
						value_ids+=","+pv.value_ids.get(i);
					}
					p_item.addProperty("value_ids", value_ids);
				}
				
				// Only scale ids of 1 and above are sent; -1 and 0 are left out.
				if(pv.scale_id >= 1) {
					p_item.addProperty("scale_id", pv.scale_id);
				}
				p_item.addProperty("property_name", pv.property_name);

				if(pv.values.size() > 0) {
					values = pv.values.get(0);
					for(int i = 1; i < pv.values.size(); i++) {
						values+= ","+pv.values.get(i);
					}
					p_item.addProperty("values", values);
				}
				
				pp.add(p_item);
			}
			
			item.add("property_values", pp);
			
			JsonArray off = new JsonArray();
			for(EtsyOffering e: p.offerings) {
				JsonObject off_item = new JsonObject();	
				off_item.addProperty("price", e.price);			
				off_item.addProperty("quantity", e.quantity);			
				
				if(e.is_enabled){
					off_item.addProperty("is_enabled", true);
				}
				else {
					off_item.addProperty("is_enabled", false);
				}
				
				off.add(off_item);
			}
			
			item.add("offerings", off);
			pa.add(item);
		}
			
		all.add("products", pa);
		
		// The same id array is used for price, quantity and SKU, so all three are declared to vary
		// by every property used in the products.
		all.add("price_on_property", ids);
		all.add("quantity_on_property", ids);
		all.add("sku_on_property", ids);
		
		String parameters = all.toString();

		issuePrivateRequest(es, path, "PUT", parameters, jsondata);
		return true;
	}
	
/* DOWNLOAD ENTRY TREE OF ETSY */
	
	/**
	 * Builds the taxonomy tree from the given nodes and registers every node in the taxonomy map
	 */	
	private void fillEtsyTaxonomyRecursively(EtsyTaxonomy et, JsonArray results) {
		// Walks the nodes depth first: each node's children are built before it is attached to et,
		// and every node at every depth is also put into taxonomy_map by its id.
		Iterator<JsonElement> i = results.iterator();
		while(i.hasNext()) {
			JsonObject current = (JsonObject)i.next();
			EtsyTaxonomy temp_et = new EtsyTaxonomy();
				
			if(current.has("id") && (current.get("id").isJsonNull()==false)) {
				temp_et.id = current.get("id").getAsLong();			
			}
			if(current.has("level") && (current.get("level").isJsonNull()==false)) {
				temp_et.level = current.get("level").getAsInt();		
			}
			if(current.has("name") && (current.get("name").isJsonNull()==false)) {
				temp_et.name = current.get("name").getAsString();
			}
			if(current.has("parent_id") && (current.get("parent_id").isJsonNull()==false)) {
				temp_et.parent_id = current.get("parent_id").getAsLong();	
			}		
			// The full path is stored as id strings, from the top level down to this node.
			if(current.has("full_path_taxonomy_ids") && (current.get("full_path_taxonomy_ids").isJsonNull()==false)) {
				Iterator<JsonElement> it = current.get("full_path_taxonomy_ids").getAsJsonArray().iterator();
				while(it.hasNext()) {
					temp_et.path.add(it.next().getAsString());
				}
			}
			if(current.has("children") && (current.get("children").isJsonNull()==false)) {
				fillEtsyTaxonomyRecursively(temp_et,current.get("children").getAsJsonArray());
			}
				
			temp_et.parent = et;
			et.children.add(temp_et);
			
			//add element to map
			taxonomy_map.put(""+temp_et.id, temp_et);
		}
	}
	
	/**
	 * print taxonomy tree
	 */
	public void printTaxonomy(EtsyTaxonomy et) {
		// Indents each node by one space per level before printing it and then its subtree.
		for(int i = 0; i < et.children.size(); i++) {
			EtsyTaxonomy temp = et.children.get(i);
			for(int j = 0; j < temp.level; j++) {
				System.out.print(" ");
			}
			System.out.println(temp.toString());
			printTaxonomy(temp);
		}
	}
	
	

	
	Vector<EtsyVariationType> variation_types = new Vector<EtsyVariationType>();
	Vector<EtsyVariationType> attribute_types = new Vector<EtsyVariationType>();
	
	private void getPropertiesRecursively(EtsyTaxonomy et, JsonArray results) {

		Iterator<JsonElement> i = results.iterator();
		while(i.hasNext()) {
			JsonObject current = (JsonObject)i.next();	
			System.out.println(current);
			EtsyTaxonomy temp_et = new EtsyTaxonomy();
				
			if(current.has("id") && (current.get("id").isJsonNull()==false)) {
				temp_et.id = current.get("id").getAsLong();			
			}
			if(current.has("level") && (current.get("level").isJsonNull()==false)) {
				temp_et.level = current.get("level").getAsInt();		
			}
			if(current.has("name") && (current.get("name").isJsonNull()==false)) {
				temp_et.name = current.get("name").getAsString();
			}
			if(current.has("parent_id") && (current.get("parent_id").isJsonNull()==false)) {
				temp_et.parent_id = current.get("parent_id").getAsLong();	
			}	
			if(current.has("children") && (current.get("children").isJsonNull()==false)) {
				JsonArray current_array = current.get("children").getAsJsonArray();
				getPropertiesRecursively(temp_et,current_array);
				
				if(current_array.size() == 0) {
					// leaf node: collect the variation and attribute types of its properties
					Vector<EtsyTaxonomyProperty> v =	getTaxonomyNodeProperties(temp_et.id	);
					for(EtsyTaxonomyProperty etnp : v) {
						EtsyVariationType temp =new EtsyVariationType(etnp.property_id, etnp.name, etnp.display_name);
						if(etnp.supports_variations) {
							if(variation_types.contains(temp)  == false) {
								variation_types.add(temp);
							}
						}
						if(etnp.supports_attributes) {
							if(attribute_types.contains(temp)  == false) {
								attribute_types.add(temp);
							}
						}
					}
				}
			}
				
			temp_et.parent = et;
			et.children.add(temp_et);
		}
	}
	
	
	/**
	 * Etsy sends these flags as 1/0 or true/false; only the exact strings "1" and "true" give
	 * true, so "True" or "0" give false.
	 */
	private boolean methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(String s) {
		if((s.equals("1"))  ||(s.equals("true"))) { // covers both notations
			return true;
		}
		else {
			return false;
		}
	}
	
/* ACTIVE LISTINGS */		

	/**
	 * converts JsonArray of entries into Vector
	 * @param results
	 * @return Vector<EtsyListing>
	 */
	public Vector<EtsyListing> getEtsyListingsFromJsonArray(EtsyShop es, JsonArray results){
		// Parses every element in order; a listing that fails part-way is still added, with the
		// fields read before the failure.
		Vector<EtsyListing> listings = new Vector<EtsyListing>();
		Iterator<JsonElement> i = results.iterator();
		while(i.hasNext()) {
			JsonObject current = (JsonObject)i.next();
			listings.add(getEtsyListingFromJsonObject(es, current));
		}
		return listings;
	}
	
	/**
	 * extracts all listing details from JsonObject
	 * @param obj JsonObject containing listing details for the etsy active listings request
	 */
	public EtsyListing getEtsyListingFromJsonObject(EtsyShop es, JsonObject obj) {
		// A null object returns an empty listing with default values; an exception during parsing
		// returns the fields read so far.
		EtsyListing e = new EtsyListing(); 
		
		if(obj != null) {
			try {	
				if(obj.has("listing_id") && (obj.get("listing_id").isJsonNull()==false)) {
					e.listing_id = obj.get("listing_id").getAsLong();
				}
				if(obj.has("state") && (obj.get("state").isJsonNull()==false)) {
					e.state = obj.get("state").getAsString();
				}
				if(obj.has("title") && (obj.get("title").isJsonNull()==false)) {
					// Unescaped first, then any remaining &#39; becomes an apostrophe.
					e.title = StringEscapeUtils.unescapeHtml(obj.get("title").getAsString());
					e.title = e.title.replaceAll("&#39;", "'");
				}
				if(obj.has("description") && (obj.get("description").isJsonNull()==false)) {
					e.description =  StringEscapeUtils.unescapeHtml(obj.get("description").getAsString());
					// Carriage returns are removed so the description uses plain \n line ends.
					e.description = e.description.replaceAll("\r","");
					e.description = e.description.replaceAll("&#39;", "'");
				}
								
				// taxonomy id and path
				if(obj.has("taxonomy_id") && (obj.get("taxonomy_id").isJsonNull()==false)) {
					e.taxonomy_id = obj.get("taxonomy_id").getAsLong();
					// The path is found only when the taxonomy is loaded; the listing then shares
					// the node's path vector rather than a copy.
					if(taxonomy_map.containsKey(""+e.taxonomy_id)) {
						e.taxonomy_path = taxonomy_map.get(""+e.taxonomy_id).path;
					}
				}
				
				if(obj.has("shop_section_id") && (obj.get("shop_section_id").isJsonNull()==false)) {
					e.shop_section_id = obj.get("shop_section_id").getAsLong();
				}
				
				if(obj.has("created_timestamp") && (obj.get("created_timestamp").isJsonNull()==false)) {
					// Timestamps are read as text and parsed as long values, as Etsy sends them.
					e.listed = Long.parseLong(obj.get("created_timestamp").getAsString());
				}
				
				if(obj.has("ending_timestamp") && (obj.get("ending_timestamp").isJsonNull()==false)) {
					e.expires = Long.parseLong(obj.get("ending_timestamp").getAsString());
				}
				
				
				if(obj.has("price") && (obj.get("price").isJsonNull()==false)) {
					JsonObject p = obj.get("price").getAsJsonObject();
					if( (p.has("amount") && (p.get("amount").isJsonNull()==false))
							&& (p.has("divisor") && (p.get("divisor").isJsonNull()==false))) {
						// Prices come as integer amount and divisor, e.g. 1999 / 100 gives 19.99
						// as a float.
						e.price = Float.parseFloat(p.get("amount").getAsString())/Float.parseFloat(p.get("divisor").getAsString());
						
					}
					if(p.has("currency_code") && (p.get("currency_code").isJsonNull()==false)) {
						e.currency_code = p.get("currency_code").getAsString();
					}
				}
				if(obj.has("quantity") && (obj.get("quantity").isJsonNull()==false)) {
					e.quantity = obj.get("quantity").getAsInt();
				}
				
				
				String[] current_skus = new String[1]; 
				String current_sku = "";
				// The helper keeps JSON quotes, so they are removed before HTML unescaping, e.g.
				// "\"AB-12\"" becomes AB-12.
				if(obj.has("skus") && (obj.get("skus").isJsonNull()==false)) {
					current_skus = jsonArrayToStringArray(obj.get("skus").getAsJsonArray());
					for(int i = 0; i < current_skus.length; i++) {
						current_sku = current_skus[i];
						current_sku = current_sku.replaceAll("\"", "");
						e.skus.add(StringEscapeUtils.unescapeHtml(current_sku));
					}
				}
				
				String[] current_tags = new String[1]; 
				String current_tag = "";
				if(obj.has("tags") && (obj.get("tags").isJsonNull()==false)) {
					current_tags = jsonArrayToStringArray(obj.get("tags").getAsJsonArray());					
					for(int i = 0; i < current_tags.length; i++) {
						current_tag = current_tags[i];
						current_tag = current_tag.replaceAll("\"", "");
						// Underscores become spaces, e.g. "hand_made" becomes "hand made";
						// materials below get the same treatment.
						current_tag = current_tag.replaceAll("_", " ");
						current_tag = current_tag.replaceAll("&#39;", "'");
						e.tags.add(StringEscapeUtils.unescapeHtml(current_tag));	
					}
				}

				String[] current_materials = new String[1]; 
				String current_material = "";
				if(obj.has("materials") && (obj.get("materials").isJsonNull()==false)) {
					current_materials = jsonArrayToStringArray(obj.get("materials").getAsJsonArray()); 
					for(int i = 0; i < current_materials.length; i++) {
						current_material =  current_materials[i];
						current_material = current_material.replaceAll("\"", "");
						current_material = current_material.replaceAll("_", " ");
						current_material = current_material.replaceAll("&#39;", "'");
						e.materials.add(StringEscapeUtils.unescapeHtml(current_material));	
					}
				}
				
				if(obj.has("who_made") && (obj.get("who_made").isJsonNull()==false)) {
					// Who, what and when are resolved against the option lists, so they are null
					// until setEtsyConstants has filled them; is_supply is looked up as "true" or
					// "false".
					e.who = getWhos(obj.get("who_made").getAsString());
				}
				
				if(obj.has("is_supply") && (obj.get("is_supply").isJsonNull()==false)) {
					e.what = getWhats(obj.get("is_supply").getAsString());
				}
				
				if(obj.has("when_made") && (obj.get("when_made").isJsonNull()==false)) {
					e.when = getWhens(obj.get("when_made").getAsString());
				}

				if(obj.has("listing_type") && (obj.get("listing_type").isJsonNull()==false)) {
					e.listing_type = obj.get("listing_type").getAsString();
				}
				
				if(obj.has("has_variations") && (obj.get("has_variations").isJsonNull()==false)) {
					e.has_variations = obj.get("has_variations").getAsBoolean();
				}
				
				if(obj.has("should_auto_renew") && (obj.get("should_auto_renew").isJsonNull()==false)) {
					e.should_auto_renew = obj.get("should_auto_renew").getAsBoolean();
				}
				
				// shipping profile
				if(obj.has("shipping_profile_id") && (obj.get("shipping_profile_id").isJsonNull()==false)) {
					// Only the id is set here; an embedded shipping_profile object further down
					// replaces the whole profile.
					e.shipping_profile.id = obj.get("shipping_profile_id").getAsLong();
				}
				
				// return policy 
				if(obj.has("return_policy_id") && (obj.get("return_policy_id").isJsonNull()==false)) {

					EtsyReturnPolicy erp = new EtsyReturnPolicy();
					erp.return_policy_id = obj.get("return_policy_id").getAsLong();
					
					// The policy is found in es.return_policies, so getShopReturnPolicies must
					// have run; an unknown id leaves the listing's default policy.
					int i = es.return_policies.indexOf(erp);
					if(i >= 0) {
						e.return_policy = es.return_policies.get(i);
					}
				}
	
				if(obj.has("images") && (obj.get("images").isJsonNull()==false)) {
					JsonArray images = obj.getAsJsonArray("images");
					Iterator<JsonElement> j = images.iterator();
					
					// reset array (create synchronicity in case some were deleted in the meantime)
					e.images.removeAllElements();
					
					while(j.hasNext()) {			
						JsonObject current_img = (JsonObject)j.next();
						EtsyImage ei = new EtsyImage(
								current_img.get("listing_image_id").getAsLong(), 
								current_img.get("url_75x75").getAsString(), 
								current_img.get("url_fullxfull").getAsString());
						
						if(current_img.has("rank") && (current_img.get("rank").isJsonNull()==false)) {
							ei.rank = current_img.get("rank").getAsInt();
						}
						
						// load first thumbnail
						if(e.images.size()==0) {
							loadImageThumbnail(ei);
						}
						
						e.images.add(ei);
					}
				}
				
				// videos
				if(obj.has("videos") && (obj.get("videos").isJsonNull()==false)) {
					JsonArray videos = obj.getAsJsonArray("videos");
					Iterator<JsonElement> j = videos.iterator();
					
					// reset array (create synchronicity in case some were deleted in the meantime)
					e.videos.removeAllElements();
						
					while(j.hasNext()) {			
						JsonObject current_video = (JsonObject)j.next();
						EtsyListingVideo elv = new EtsyListingVideo();
								
						if(current_video.has("video_id") && (current_video.get("video_id").isJsonNull()==false)) {
							elv.video_id = current_video.get("video_id").getAsLong();
						}
						if(current_video.has("video_url") && (current_video.get("video_url").isJsonNull()==false)) {
							elv.setVideoUrl(current_video.get("video_url").getAsString());
						}
						// load first thumbnail
						if(current_video.has("thumbnail_url") && (current_video.get("thumbnail_url").isJsonNull()==false)) {
							elv.setThumbnailUrl(current_video.get("thumbnail_url").getAsString());	
							// The thumbnail is downloaded only while no active video has been kept
							// yet, so an earlier video that was dropped for its state does not
							// count.
							if(e.videos.size()==0) {
								loadVideoThumbnail(elv);
							}	
						}
						if(current_video.has("video_state") && (current_video.get("video_state").isJsonNull()==false)) {
							elv.video_state = current_video.get("video_state").getAsString();
						}
								
						// save only accepted videos
						if(elv.video_state.equals("active")) {
							e.videos.add(elv);
						}
					}
				}
				
				// shipping information
				if( obj.has("shipping_profile") && (obj.get("shipping_profile").isJsonNull()==false)) {
					// The embedded profile replaces the object whose id was set above, and carries
					// destinations and upgrades as well.
					e.shipping_profile = getListingShippingInformationFromJsonObject(obj.get("shipping_profile").getAsJsonObject());
				}
				
				// inventory
				if(obj.has("inventory") && (obj.get("inventory").isJsonNull()==false)) {
					getListingInventoryFromJsonObject(obj.getAsJsonObject("inventory"), e);
				}
				
				// translations
				if(obj.has("translations") && (obj.get("translations").isJsonNull()==false)) {
					getListingTranslationsFromJsonObject(obj.getAsJsonObject("translations"), e);
				}			
			}
		
			catch(Exception ex) {
				System.out.println("Exception in EtsyListing:getEtsyListingFromJsonObject:" +ex);
			}
		}
		return e;
	}
	
	/**
	 * Extracts a shipping profile with its destinations and upgrades from the returned data object.
	 */
	public EtsyShippingProfile getListingShippingInformationFromJsonObject(JsonObject sp) {
		// Builds a profile from an API object; fields missing in the JSON keep their defaults, and
		// destinations and upgrades are added in response order.
		EtsyShippingProfile esp = new EtsyShippingProfile();
		if(sp.has("shipping_profile_id") && (sp.get("shipping_profile_id").isJsonNull()==false)) {
			esp.id = sp.get("shipping_profile_id").getAsLong();
		}
			
		if(sp.has("title") && (sp.get("title").isJsonNull()==false)) {
			esp.title = sp.get("title").getAsString();
		}
		
		if(sp.has("min_processing_days") && (sp.get("min_processing_days").isJsonNull()==false)) {
			esp.min_processing = sp.get("min_processing_days").getAsInt();
		}
		
		if(sp.has("max_processing_days") && (sp.get("max_processing_days").isJsonNull()==false)) {
			esp.max_processing = sp.get("max_processing_days").getAsInt();
		}
		
		if(sp.has("processing_days_display_label") && (sp.get("processing_days_display_label").isJsonNull()==false)) {
			esp.processing_days_label = sp.get("processing_days_display_label").getAsString();
		}
		
		// without a processing time unit, derive it from the display label
		if(sp.has("processing_time_unit") && (sp.get("processing_time_unit").isJsonNull()==false)) {
			esp.processing_time_unit = sp.get("processing_time_unit").getAsString();
		}
		else {
			// Without a unit, a label containing "weeks" switches to weeks and divides the day
			// counts by 5 with integer division, e.g. 10 and 15 become 2 and 3, and 7 becomes 1.
			if( esp.processing_days_label.contains("weeks")){
				esp.processing_time_unit = ETSY_PROCESSING_TIME_UNIT_WEEKS;
				esp.min_processing /= 5;
				esp.max_processing /= 5;
			}
		}
			
		if(sp.has("origin_country_iso") && (sp.get("origin_country_iso").isJsonNull()==false)) {
			// Only codes found in countries_map are used, so setEtsyConstants must run first; the
			// call also fills the carrier cache for that country.
			if(countries_map.containsKey(sp.get("origin_country_iso").getAsString())) {
				esp.origin_country = countries_map.get(sp.get("origin_country_iso").getAsString());
				getEtsyShippingCarriers(esp.origin_country.code);
			}
		}
			
		if(sp.has("origin_postal_code") && (sp.get("origin_postal_code").isJsonNull()==false)) {
			esp.postal_code = sp.get("origin_postal_code").getAsString();
		}
			
		if(sp.has("shipping_profile_destinations") && (sp.get("shipping_profile_destinations").isJsonNull()==false)) {
			JsonArray destinations = sp.getAsJsonArray("shipping_profile_destinations");
			Iterator<JsonElement> j = destinations.iterator();
				
			while(j.hasNext()) {
				EtsyShippingDestination esd = new EtsyShippingDestination();
				JsonObject current_d = (JsonObject)j.next();
					
				if(current_d.has("shipping_profile_destination_id") && (current_d.get("shipping_profile_destination_id").isJsonNull()==false)) {
					esd.destination_id = current_d.get("shipping_profile_destination_id").getAsLong();
				}
				
				if(current_d.has("shipping_profile_id") && (current_d.get("shipping_profile_id").isJsonNull()==false)) {
					esd.shipping_profile_id = current_d.get("shipping_profile_id").getAsLong();
				}
					
				// A non-empty country code makes the destination a country; an empty or missing
				// code tries the region instead, and an unknown code of either kind leaves both
				// unset.
				if(current_d.has("destination_country_iso") && (current_d.get("destination_country_iso").isJsonNull()==false) 
						&& (current_d.get("destination_country_iso").getAsString().equals("")==false)) {
					if(countries_map.containsKey(current_d.get("destination_country_iso").getAsString())) {
						esd.destination_country = countries_map.get(current_d.get("destination_country_iso").getAsString());
						esd.name = esd.destination_country.name;
					}
				}
				else {	
					if(current_d.has("destination_region") && (current_d.get("destination_region").isJsonNull()==false)
							&& regions_map.containsKey(current_d.get("destination_region").getAsString())) { 
						esd.destination_region = regions_map.get(current_d.get("destination_region").getAsString());
						esd.name = esd.destination_region.name;
					}	
				}
					
				if(current_d.has("primary_cost") && (current_d.get("primary_cost").isJsonNull()==false)) {
					JsonObject p = current_d.get("primary_cost").getAsJsonObject();
					if(p.has("amount") && (p.get("amount").isJsonNull()==false) && (p.has("divisor") && (p.get("divisor").isJsonNull()==false))) {
						// Costs come as amount and divisor, e.g. 450 / 100 gives 4.5.
						esd.setPrimaryCost(Float.parseFloat(p.get("amount").getAsString())/Float.parseFloat(p.get("divisor").getAsString()));
					}
				}
					
				if(current_d.has("secondary_cost") && (current_d.get("secondary_cost").isJsonNull()==false)) {
					JsonObject p = current_d.get("secondary_cost").getAsJsonObject();
					if(p.has("amount") && (p.get("amount").isJsonNull()==false) && (p.has("divisor") && (p.get("divisor").isJsonNull()==false))) {
						esd.setSecondaryCost(Float.parseFloat(p.get("amount").getAsString())/Float.parseFloat(p.get("divisor").getAsString()));
					}	
				}
				
				if(current_d.has("shipping_carrier_id") && (current_d.get("shipping_carrier_id").isJsonNull()==false)) {
					esd.shipping_carrier_id = current_d.get("shipping_carrier_id").getAsInt();
				}
				
				if(current_d.has("mail_class") && (current_d.get("mail_class").isJsonNull()==false)) {
					esd.mail_class = current_d.get("mail_class").getAsString();
				}
				
				if(current_d.has("min_delivery_days") && (current_d.get("min_delivery_days").isJsonNull()==false)) {
					esd.min_delivery_days = current_d.get("min_delivery_days").getAsInt();
				}
				
				if(current_d.has("max_delivery_days") && (current_d.get("max_delivery_days").isJsonNull()==false)) {
					esd.max_delivery_days = current_d.get("max_delivery_days").getAsInt();
				}
				
				esp.destinations.add(esd);
			}
		}
			
		if(sp.has("shipping_profile_upgrades") && (sp.get("shipping_profile_upgrades").isJsonNull()==false)) {
			JsonArray upgrades = sp.getAsJsonArray("shipping_profile_upgrades");
			Iterator<JsonElement> j = upgrades.iterator();

			while(j.hasNext()) {
				JsonObject current_d = (JsonObject)j.next();
				EtsyShippingUpgrade esu = new EtsyShippingUpgrade();
					
				if(current_d.has("shipping_profile_id") && (current_d.get("shipping_profile_id").isJsonNull()==false)) {
					esu.shipping_profile_id = current_d.get("shipping_profile_id").getAsLong();
				}
				
				if(current_d.has("upgrade_id") && (current_d.get("upgrade_id").isJsonNull()==false)) {
					esu.id = current_d.get("upgrade_id").getAsLong();
				}
				
				if(current_d.has("shipping_carrier_id") && (current_d.get("shipping_carrier_id").isJsonNull()==false)) {
					esu.shipping_carrier_id = current_d.get("shipping_carrier_id").getAsInt();
				}
				
				if(current_d.has("mail_class") && (current_d.get("mail_class").isJsonNull()==false)) {
					esu.mail_class = current_d.get("mail_class").getAsString();
				}
					
				if(current_d.has("upgrade_name") && (current_d.get("upgrade_name").isJsonNull()==false)) {
					esu.name = current_d.get("upgrade_name").getAsString();
				}
					
				if(current_d.has("price") && (current_d.get("price").isJsonNull()==false)) {
					JsonObject p = current_d.get("price").getAsJsonObject();
					if(p.has("amount") && (p.get("amount").isJsonNull()==false) && (p.has("divisor") && (p.get("divisor").isJsonNull()==false))) {
						esu.setPrimaryCost(Float.parseFloat(p.get("amount").getAsString())/Float.parseFloat(p.get("divisor").getAsString()));	
					}
				}
					
				if(current_d.has("secondary_price") && (current_d.get("secondary_price").isJsonNull()==false)) {
					JsonObject p = current_d.get("secondary_price").getAsJsonObject();
					if(p.has("amount") && (p.get("amount").isJsonNull()==false) && (p.has("divisor") && (p.get("divisor").isJsonNull()==false))) {
						esu.setSecondaryCost(Float.parseFloat(p.get("amount").getAsString())/Float.parseFloat(p.get("divisor").getAsString()));	
					}
				}
					
				if(current_d.has("type") && (current_d.get("type").isJsonNull()==false)) {
					// The type is kept as read as well as turned into the domestic flag.
					esu.type = current_d.get("type").getAsInt();
					// type 0 is a domestic upgrade, 1 an international one
					esu.domestic = esu.type == 0;
				}
				
				if(current_d.has("min_delivery_days") && (current_d.get("min_delivery_days").isJsonNull()==false)) {
					esu.min_delivery_days = current_d.get("min_delivery_days").getAsInt();
				}
				
				if(current_d.has("max_delivery_days") && (current_d.get("max_delivery_days").isJsonNull()==false)) {
					esu.max_delivery_days = current_d.get("max_delivery_days").getAsInt();
				}

				esp.upgrades.add(esu);
			}
		}
		
		return esp;
	}
	
	/**
	 * Reads listing translations given as JsonArray
	 * @param translations Listing translations
	 * @param el Listing to save the translations in
	 */
	public void getListingTranslationsFromJsonArray(JsonArray translations, EtsyListing el) {
		// One translation per array element; English variants and entries whose language starts
		// with MACHINE are skipped.
		Iterator<JsonElement> j = translations.iterator();

		String[] tags = new String[1];
		while(j.hasNext()) {
			EtsyListingTranslation elt = new EtsyListingTranslation("");
			JsonObject current_entry = (JsonObject)j.next();

			if(current_entry.has("language") && (current_entry.get("language").isJsonNull() == false)) {
				elt.language_code = current_entry.get("language").getAsString();
			}
			
			if(current_entry.has("title") && (current_entry.get("title").isJsonNull() == false)) {
				elt.title = current_entry.get("title").getAsString();
			}
			
			if(current_entry.has("description") && (current_entry.get("description").isJsonNull() == false)) {
				elt.description = current_entry.get("description").getAsString();
			}
			
			if(current_entry.has("compliance_summary") && (current_entry.get("compliance_summary").isJsonNull() == false)) {
				elt.compliance_summary = current_entry.get("compliance_summary").getAsString();
			}
			
			if(current_entry.has("tags")) {
				String tag = "";
				if(current_entry.has("tags") && (current_entry.get("tags").isJsonNull()==false)) {
					// Tags get the same quote, underscore and entity handling as the listing's own
					// tags.
					tags = jsonArrayToStringArray(current_entry.get("tags").getAsJsonArray());					
					for(int i = 0; i < tags.length; i++) {
						tag = tags[i];
						tag = tag.replaceAll("\"", "");
						tag = tag.replaceAll("_", " ");
						tag = tag.replaceAll("&#39;", "'");
						elt.tags.add(StringEscapeUtils.unescapeHtml(tag));	
					}
				}
			}

			// skip English variants and machine translations
			if((elt.language_code.startsWith("en-") == false) && (elt.language_code.startsWith("MACHINE")== false)) {
				el.translations.add(elt);
			}
		}
	}
	
	/**
	 * Reads listing translations given as JsonObject keyed by language
	 * @param translations Listing translations
	 * @param el Listing to save the translations in
	 */
	public void getListingTranslationsFromJsonObject(JsonObject translations, EtsyListing el) {
		// Iterates the keys of the object, but the language is taken from each entry's language
		// field, not from the key.
		Iterator<String> j = translations.keySet().iterator();

		String[] tags = new String[1];
		while(j.hasNext()) {
			EtsyListingTranslation elt = new EtsyListingTranslation("");
			String key = j.next();
			JsonObject current_entry = translations.getAsJsonObject(key);

			if(current_entry.has("language") && (current_entry.get("language").isJsonNull() == false)) {
				elt.language_code = current_entry.get("language").getAsString();
			}
			
			if(current_entry.has("title") && (current_entry.get("title").isJsonNull() == false)) {
				elt.title = current_entry.get("title").getAsString();
			}
			
			if(current_entry.has("description") && (current_entry.get("description").isJsonNull() == false)) {
				elt.description = current_entry.get("description").getAsString();
			}
			
			if(current_entry.has("tags")) {
				String tag = "";
				if(current_entry.has("tags") && (current_entry.get("tags").isJsonNull()==false)) {
					tags = jsonArrayToStringArray(current_entry.get("tags").getAsJsonArray());					
					for(int i = 0; i < tags.length; i++) {
						tag = tags[i];
						tag = tag.replaceAll("\"", "");
						tag = tag.replaceAll("_", " ");
						tag = tag.replaceAll("&#39;", "'");
						elt.tags.add(StringEscapeUtils.unescapeHtml(tag));	
					}
				}
			}

			// skip English variants and machine translations
			if((elt.language_code.startsWith("en-") == false) && (elt.language_code.startsWith("MACHINE")== false)) {
				el.translations.add(elt);
			}
		}
	}
	
	/**
	 * Extracts the content of a returned inventory data object into the listing.
	 * @param obj JsonObject - received from Etsy API
	 * @param el Listing - where all extracted data shall be set
	 */
	public void getListingInventoryFromJsonObject(JsonObject obj, EtsyListing el) {	
		// products
		if(obj.has("products") && (obj.get("products").isJsonNull()==false)) {
			JsonArray products = obj.getAsJsonArray("products");
				
			Iterator<JsonElement> i = products.iterator();
				
			// Products are replaced only when the response includes them; each gets its property
			// values and its offerings.
			el.products.removeAllElements();
			while(i.hasNext()) {
				JsonObject current_entry = (JsonObject)i.next();
				EtsyProduct ep = new EtsyProduct();
					
				if(current_entry.has("product_id") && (current_entry.get("product_id").isJsonNull() == false)) {
					ep.product_id = current_entry.get("product_id").getAsLong();
				}
				if(current_entry.has("sku") && (current_entry.get("sku").isJsonNull() == false)) {
					ep.sku = current_entry.get("sku").getAsString();
				}
				if(current_entry.has("is_deleted") && (current_entry.get("is_deleted").isJsonNull() == false)) {
					ep.is_deleted = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry.get("is_deleted").getAsString());
				}
		
				// product property values -> variations and attributes
				if(current_entry.has("property_values") && (current_entry.get("property_values").isJsonNull() == false)) {
					JsonArray entry_objects = current_entry.getAsJsonArray("property_values");
					Iterator<JsonElement> j = entry_objects.iterator();
					while(j.hasNext()) {
						ep.property_values.add(getEtsyPropertyValueFromJson((JsonObject)j.next()));
					}
				}
				
				// offerings that represent the actual pricing for listing products
				if(current_entry.has("offerings") && (current_entry.get("offerings").isJsonNull() == false)) {
					JsonArray entry_objects = current_entry.getAsJsonArray("offerings");
					Iterator<JsonElement> j = entry_objects.iterator();
					while(j.hasNext()) {
						JsonObject current_entry2 =(JsonObject)j.next();
						EtsyOffering ef = new EtsyOffering();
											
						// Offering fields are read without a has check, so an offering missing one
						// of them throws.
						if(current_entry2.get("offering_id").isJsonNull() == false) {
							ef.offering_id = current_entry2.get("offering_id").getAsLong();
						}
						if(current_entry2.get("quantity").isJsonNull() == false) {
							ef.quantity = current_entry2.get("quantity").getAsInt();
						}	 				
						if(current_entry2.get("is_enabled").isJsonNull() == false) {
							ef.is_enabled = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry2.get("is_enabled").getAsString());
						}
						
						if(current_entry2.has("price") && (current_entry2.get("price").isJsonNull()==false)) {
							JsonObject p = current_entry2.get("price").getAsJsonObject();
							if(p.has("amount") && (p.get("amount").isJsonNull()==false) && (p.has("divisor") && (p.get("divisor").isJsonNull()==false))) {
								// The offering price uses the same amount / divisor division as
								// the listing price.
								ef.price = Float.parseFloat(p.get("amount").getAsString())/Float.parseFloat(p.get("divisor").getAsString());
							}
							if(p.has("currency_code") && (p.get("currency_code").isJsonNull()==false)) {
								ef.currency_code = p.get("currency_code").getAsString();
							}
						}
						ep.offerings.add(ef);
					}
				}
				el.products.add(ep);
			}
		}
			
		// price depending property ids
		if(obj.has("price_on_property") && (obj.get("price_on_property").isJsonNull() == false)) {
			JsonArray pop = obj.getAsJsonArray("price_on_property");
			Iterator<JsonElement> i = pop.iterator();
				
			el.price_on_property.removeAllElements();
			while(i.hasNext()) {
				JsonElement current_entry = i.next();
				el.price_on_property.add(current_entry.getAsLong());
			}
		}
		
		// amount depending property ids
		if(obj.has("quantity_on_property") && (obj.get("quantity_on_property").isJsonNull() == false)) {
			JsonArray pop = obj.getAsJsonArray("quantity_on_property");
			Iterator<JsonElement> i = pop.iterator();
				
			el.quantity_on_property.removeAllElements();
			while(i.hasNext()) {
				JsonElement current_entry = i.next();
				el.quantity_on_property.add(current_entry.getAsLong());
			}
		}
			
		// sku depending property ids
		if(obj.has("sku_on_property") && (obj.get("sku_on_property").isJsonNull() == false)) {
			JsonArray pop = obj.getAsJsonArray("sku_on_property");
			Iterator<JsonElement> i = pop.iterator();
				
			el.sku_on_property.removeAllElements();
			while(i.hasNext()) {
				JsonElement current_entry = i.next();
				el.sku_on_property.add(current_entry.getAsLong());
			}
		}
	}

/*
 *  HELP FUNCTIONS
 */
	public String[] jsonArrayToStringArray(JsonArray ja) {
		// Returns each element's JSON text, not its string value, so strings keep their quotes:
		// ["a","b"] gives "\"a\"" and "\"b\"", which is why the callers strip quotes.
		Iterator<JsonElement> i = ja.iterator();
		String[] s = new String[ja.size()];
		
		int j = 0;
		while(i.hasNext()) {	
			s[j] = i.next().toString();
			j++;
		}
		return s;
	}
	
	
	/*
	 * REQUEST PARAMETER BUILDERS
	 */
	
	/**
	 * Builds the form parameters for creating a new draft listing.
	 */		
	private String getParametersForNewEtsyListing(EtsyListing el) {		
		// Builds the create body; it starts with state=draft and has no leading '&'. If encoding
		// throws, the part built so far is returned.
		String request = "";
		
		try {
			request += "state=draft";
				
			// General information
			request += "&title="+ URLEncoder.encode(el.title, "UTF-8")
					+ "&description="+URLEncoder.encode(el.description, "UTF-8");					
			
			// The who and when options are sent by their keys, e.g. who_made=i_did and
			// when_made=2010_2019.
			if(!el.who.equals("")) {
				request += "&who_made="+el.who.getOriginal();
			}
			
			if(!el.when.equals("")) {
				request += "&when_made="+el.when.getOriginal();
			}

			request += "&is_supply="+el.what.getOriginal();
				
			request += "&should_auto_renew="+el.should_auto_renew;
			
			if(!el.listing_type.equals("")) {
				request += "&type="+el.listing_type;
			}
			
			if(el.shop_section_id != -1) {
				request += "&shop_section_id="+el.shop_section_id;
			}
				
			// tags and materials as comma-separated lists
			// 1. tags
			if(el.tags.size()>0) {
				// Tags and materials are joined with encoded commas, e.g. [red, blue] gives
				// "&tags=red%2Cblue".
				request += "&tags="+URLEncoder.encode(el.tags.elementAt(0), "UTF-8");
				for(int j = 1; j < el.tags.size(); j++) {
					request += URLEncoder.encode("," + el.tags.elementAt(j), "UTF-8");
				}
			}
			
			// 2. materials
			if(el.materials.size()>0) {
				request += "&materials="+URLEncoder.encode(el.materials.elementAt(0), "UTF-8");
				for(int j = 1; j < el.materials.size(); j++) {
					request += URLEncoder.encode("," + el.materials.elementAt(j), "UTF-8");
				}
			}
			
			if(el.taxonomy_id != -1) {
				request += "&taxonomy_id="+el.taxonomy_id;
			}
				
			// Price and quantity are sent every time; the float prints in Java's text form, e.g.
			// 19.99f gives 19.99.
			request += "&price="+el.price;
			request += "&quantity="+el.quantity;
			
			// Only the first SKU is sent.
			if(el.skus.size() > 0) {
				request += "&sku="+URLEncoder.encode(el.skus.elementAt(0), "UTF-8");
			}
			
			// shipping profile only for physical listings
			if(el.isPhysical()) {
				request +="&shipping_profile_id="+el.shipping_profile.id;
			}
			
			// -1 marks no return policy, and in that case the parameter is left out.
			if(el.return_policy.return_policy_id!= -1) {
				request +="&return_policy_id="+el.return_policy.return_policy_id;
			}
		}
		catch(Exception e) {
			System.out.println("Exception in EtsyConnect:getParametersForNewEtsyListing:\n"+ e);
		}
		
		return request;
	}
	
	/**
	 * Builds the form parameters for updating a listing; only changed values are included.
	 */		
	public String getParametersForUpdateEtsyListing(EtsyListing old, EtsyListing el) {	
		// Compares the old and new listing field by field and sends only the changed values; an
		// empty result means nothing changed.
		String request = "";
		
		try {		
			if(!EtsyListing.isTitleSame(old,  el)) {
				request += "&title="+URLEncoder.encode(el.title, "UTF-8");
			}
			
			if(!EtsyListing.isDescriptionSame(old, el)) {
				request += "&description="+URLEncoder.encode(el.description, "UTF-8");
			}
					
			if(!EtsyListing.isCategorySame(old, el)) {
				request += "&taxonomy_id="+el.taxonomy_id;
			}
			
			if(!EtsyListing.areTagsSame(old, el)) {
				// add tags
				if(el.tags.size()>0) {
					request +="&tags="+	URLEncoder.encode(el.tags.elementAt(0), "UTF-8");
					for(int j = 1; j < el.tags.size(); j++) {
						request += URLEncoder.encode("," + el.tags.elementAt(j), "UTF-8");
					}		
				}
				else { // delete tags
					// An empty value clears the list on Etsy, which is how removing all tags is
					// sent.
					request +="&tags=";
				}				
			}			
			
			if(!EtsyListing.areMaterialsSame(old, el)) {
				// add materials
				if(el.materials.size()>0) {
					request +="&materials="+URLEncoder.encode(el.materials.elementAt(0), "UTF-8");
					for(int j = 1; j < el.materials.size(); j++) {
						request += URLEncoder.encode("," + el.materials.elementAt(j), "UTF-8");
					}
				}
				else { //delete materials
					request +="&materials=";
				}			
			}
			
			// who, when and what are always sent together
			if( (EtsyListing.isWhoSame(old, el) == false)
					|| (EtsyListing.isWhenSame(old, el)==false)
					|| (EtsyListing.isWhatSame(old, el)==false)) {
				request +="&who_made="+el.who.getOriginal();
				request +="&when_made="+el.when.getOriginal();
				request +="&is_supply="+el.what.getOriginal();
			}
	
			if(  EtsyListing.isShopSectionSame(old, el)==false) {	
				// add shop section
				if(el.shop_section_id != -1) {
					request +="&shop_section_id="+el.shop_section_id;
				}
				else { // back to no shop section
					// Section id 0 takes the listing out of its section.
					request +="&shop_section_id=0";
				}
			}
					
			// renew?
			if(EtsyListing.isRenewSame(old, el)==false) {
				 request +="&should_auto_renew="+el.should_auto_renew;
			}
			
			// listing type
			if(el.listing_type.equals(old.listing_type) == false) {
				 request +="&type="+el.listing_type;
			}
			
			// shipping profile as long as it is set
			if( (old.shipping_profile.id != el.shipping_profile.id) && (el.shipping_profile.id != -1) ) {
				request +="&shipping_profile_id="+el.shipping_profile.id;
			}
			
			// assign return policy if it differs from the old one
			if(el.return_policy.return_policy_id != -1) {
				if(el.return_policy.return_policy_id != old.return_policy.return_policy_id) {
					request +="&return_policy_id="+el.return_policy.return_policy_id;
				}
			}
			else { // remove a previously assigned return policy
				if(old.return_policy.return_policy_id != -1) {
					// The literal text null removes a return policy that was assigned before.
					request +="&return_policy_id=null";
				}
			} 
		
			// The state is put in front only when something changed: an old state "edit" is sent
			// as inactive, any other old state is sent unchanged, e.g. a new title on an active
			// listing gives "&state=active&title=...".
			if(!request.equals("")) {			
				if(old.state.equals("edit")) {
					 request = "&state=inactive" + request;
				}
				else {
					request = "&state="+old.state + request;
				}
			}			
		}
	 	catch(Exception e) {
			System.out.println("Exception in EtsyConnect:getParametersForUpdateEtsyListing:\n"+ e);
		}
		
		return request;
	}
}
