/*
 * Extends Shop with the data of one Etsy shop: country codes, shipping carriers, listings split by
 * state, languages, sections, shipping profiles and return policies. It also keeps an access
 * token, a refresh token and an expiry time. Both constructors start every list empty and set type
 * to "Etsy". A missing or unparseable expiry makes the token count as expired.
 */
package obvavel.data_types.etsy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Vector;

import obvavel.data_types.Shop;

public class EtsyShop extends Shop {

	public String shipping_from_country_iso;
	
	public String shop_location_country_iso;
	
	public Vector<EtsyShippingCarrier> shipping_carriers;
	
	public Vector<EtsyListing> section_listings;
	
	public Vector<EtsyListing> active_listings;
	public Vector<EtsyListing> inactive_listings;
	public Vector<EtsyListing> expired_listings;
	public Vector<EtsyListing> draft_listings;
	public Vector<EtsyListing> soldout_listings;
	
	public Vector<Locale> languages;
	
	public boolean has_tax_preferences;
	
	public Vector<EtsySection> sections;
	
	public Vector<EtsyShippingProfile> shipping_templates;
	public Vector<EtsyReturnPolicy> return_policies;
	
	private String access_token;
	private String refresh_token;
	private LocalDateTime token_expires_on;
	
	public EtsyShop() {
		shipping_from_country_iso = "";
		shop_location_country_iso = "";
		shipping_carriers = new Vector<EtsyShippingCarrier>(0);
		section_listings = new Vector<EtsyListing>(0);
		active_listings = new Vector<EtsyListing>(0);
		inactive_listings = new Vector<EtsyListing>(0);
		expired_listings = new Vector<EtsyListing>(0);
		draft_listings = new Vector<EtsyListing>(0);
		soldout_listings = new Vector<EtsyListing>(0);
		languages = new Vector<Locale>(0);
		has_tax_preferences = false;
		sections = new Vector<EtsySection>();
		shipping_templates = new Vector<EtsyShippingProfile>();
		return_policies = new Vector<EtsyReturnPolicy>();
		access_token = "";
		refresh_token = "";
		token_expires_on = null;
		type = "Etsy";
	}
	
	/**
	 * Sets only the access token. The refresh token and expiry stay empty and null, so
	 * hasTokenExpired reports true until setTokenExpiresOn is called.
	 */
	public EtsyShop(String at, String ts) {
		// the token secret is not used
		shipping_from_country_iso = "";
		shop_location_country_iso = "";
		shipping_carriers = new Vector<EtsyShippingCarrier>(0);
		section_listings = new Vector<EtsyListing>(0);
		active_listings = new Vector<EtsyListing>(0);
		inactive_listings = new Vector<EtsyListing>(0);
		expired_listings = new Vector<EtsyListing>(0);
		draft_listings = new Vector<EtsyListing>(0);
		soldout_listings = new Vector<EtsyListing>(0);
		languages = new Vector<Locale>(0);
		has_tax_preferences = false;
		sections = new Vector<EtsySection>();
		shipping_templates = new Vector<EtsyShippingProfile>();
		return_policies = new Vector<EtsyReturnPolicy>();
		refresh_token = "";
		token_expires_on = null;
		type = "Etsy";
		access_token = at;
	}
	
	/**
	 * Searches linearly by exact, case-sensitive section name; ids are not looked at.
	 */
	public boolean hasSection(String s) {
		for (int i = 0; i < sections.size(); i++) {
			EtsySection e = sections.elementAt(i);
			if (e.name.equals(s)) {
				return true;
			}
		}
		return false;
	}
	
	public void setAccessToken(String at) {
		access_token = at;
	}
	
	public String getAccessToken() {
		return access_token;
	}
	
	/**
	 * Always returns an empty string, whatever the shop holds.
	 */
	public String getTokenSecret() {
		return "";
	}
	
	public void setRefreshToken(String rt) {
		refresh_token = rt;
	}
	
	public String getRefreshToken() {
		return refresh_token;
	}
	
	/**
	 * expires_in counts seconds from the moment of the call; for example, 3600 puts the expiry one
	 * hour later.
	 */
	public void setTokenExpiresOn(int expires_in) {
		token_expires_on = LocalDateTime.now().plus(Duration.ofSeconds(expires_in));
	}
	
	/**
	 * LocalDateTime.parse expects ISO-8601 local date-time text, the form LocalDateTime.toString
	 * produces, so a stored expiry written with toString reads back. Any failure, null input
	 * included, leaves the expiry null.
	 */
	public void setTokenExpiresOn(String expires_on) {
		try {
			token_expires_on = LocalDateTime.parse(expires_on);
		} catch (Exception e) {
			token_expires_on = null;
		}
	}
	
	/**
	 * With no expiry stored it returns the current time instead of null. hasTokenExpired treats
	 * that same case as expired.
	 */
	public LocalDateTime getTokenExpiresOn() {
		if (token_expires_on != null) {
			return token_expires_on;
		} else {
			return LocalDateTime.now();
		}
	}
	
	/**
	 * The token counts as expired only once the current time is strictly after the stored expiry.
	 */
	public boolean hasTokenExpired() {
		if (token_expires_on != null) {
			return LocalDateTime.now().isAfter(token_expires_on);
		} else {
			return true;
		}
	}
	
	public String toString() {
		return shop_name;
	}
	
	/**
	 * Compares the shop_id inherited from Shop, calling equals on o's value, which must therefore
	 * be non-null.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyShop) {
			EtsyShop t = (EtsyShop) o;
			return t.shop_id.equals(shop_id);
		}
		return false;
	}
}
