/*
 * Holds a shipping profile: processing time range and unit, origin country, postal code, and
 * vectors of destinations and upgrades. isShippingProfileSame compares two profiles field by
 * field. It then pairs each destination and upgrade of the first with the matching entry of the
 * second through equals and checks the terms with isSameAs. copyShippingProfile builds a profile
 * whose new vectors hold the same elements, and equals goes by id only.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

import obvavel.data_types.Location;

public class EtsyShippingProfile {
	
	public String title;
	public long id;
	public int min_processing;
	public int max_processing;
	public String processing_days_label;
	public String processing_time_unit;
	public Location origin_country;
	public String postal_code;
	
	public Vector<EtsyShippingDestination> destinations;
	public Vector<EtsyShippingUpgrade> upgrades;
	
	/**
	 * Starts false in every constructor and is not carried over by copyShippingProfile.
	 */
	public boolean valuesChanged;
	
	public EtsyShippingProfile() {
		title = "";
		id = -1;
		min_processing = -1;
		max_processing = -1;
		origin_country = null;
		postal_code = "";
		processing_days_label = "";
		processing_time_unit = "business_days";
		destinations = new Vector<EtsyShippingDestination>();
		upgrades = new Vector<EtsyShippingUpgrade>();
		valuesChanged = false;
	}
	
	public EtsyShippingProfile(long id) {
		title = "";
		this.id = id;
		min_processing = -1;
		max_processing = -1;
		origin_country = null;
		postal_code = "";
		processing_days_label = "";
		processing_time_unit = "business_days";
		destinations = new Vector<EtsyShippingDestination>();
		upgrades = new Vector<EtsyShippingUpgrade>();
		valuesChanged = false;
	}
	
	public EtsyShippingProfile(String title) {
		this.title = title;
		id = -1;
		min_processing = -1;
		max_processing = -1;
		origin_country = null;
		postal_code = "";
		processing_days_label = "";
		processing_time_unit = "business_days";
		destinations = new Vector<EtsyShippingDestination>();
		upgrades = new Vector<EtsyShippingUpgrade>();
		valuesChanged = false;
	}
	
	public EtsyShippingProfile(String title, long id) {
		this.title = title;
		this.id = id;
		min_processing = -1;
		max_processing = -1;
		origin_country = null;
		postal_code = "";
		processing_days_label = "";
		processing_time_unit = "business_days";
		destinations = new Vector<EtsyShippingDestination>();
		upgrades = new Vector<EtsyShippingUpgrade>();
		valuesChanged = false;
	}
	
	public String toString() {
		return title;
	}
	
	/**
	 * Cheap checks come first, and any difference returns false at once. Origin countries are
	 * compared only when both are set, so a null origin on either side passes that step. Equal
	 * sizes plus every entry of o finding a match in n count as a match, even if two entries of o
	 * match the same entry of n.
	 */
	public static boolean isShippingProfileSame(EtsyShippingProfile o, EtsyShippingProfile n) {
		if (o.min_processing != n.min_processing) {
			return false;
		}
		if (o.max_processing != n.max_processing) {
			return false;
		}
		if (!o.processing_time_unit.equals(n.processing_time_unit)) {
			return false;
		}
		if (o.destinations.size() != n.destinations.size()) {
			return false;
		}
		if (o.upgrades.size() != n.upgrades.size()) {
			return false;
		}
		if (o.origin_country != null && n.origin_country != null) {
			if (!o.origin_country.equals(n.origin_country)) {
				return false;
			}
		}
		if (!o.postal_code.equals(n.postal_code)) {
			return false;
		}
		// indexOf calls el.equals on each entry of n, so pairing follows el's id, country or
		// region. For example, o sends to a country at cost 5 and n sends to the same country at
		// cost 6. indexOf finds the entry, isSameAs sees 5 != 6, and the method returns false.
		for (EtsyShippingDestination el: o.destinations) {
			int i = n.destinations.indexOf(el);
			if ( i != -1) {
				EtsyShippingDestination temp_d = n.destinations.get(i);
				if (!temp_d.isSameAs(el)) {
					return false;
				}
			}
			else {
				return false;
			}
		}
		// Upgrades pair by name and domestic flag. isSameAs then checks name, costs, delivery
		// days, carrier and mail class.
		for (EtsyShippingUpgrade eu: o.upgrades) {
			int i = n.upgrades.indexOf(eu);
			if ( i != -1) {
				EtsyShippingUpgrade temp_u = n.upgrades.get(i);
				if (!temp_u.isSameAs(eu)) {
					return false;
				}
			}
			else {
				return false;
			}
		}
		return true;
	}
	
	public void print() {
		System.out.println("min " + min_processing + ", max: " + max_processing + " " + processing_time_unit);
		if (origin_country != null) {
			System.out.println("origin: " + origin_country.name);	
		} else {
			System.out.println("origin: null");	
		}
		System.out.println("postal code: " + postal_code);
		for (EtsyShippingDestination el: destinations) {
			if (el.destination_country != null) {
				System.out.print(" c: " + el.destination_country.name);
			}
			if (el.destination_region != null) {
				System.out.print(" r: " + el.destination_region.name);
			}
			System.out.println("");
		}
	}
	
	/**
	 * The vectors are new, but the destination and upgrade objects and origin_country are shared
	 * with o. Editing a destination through the copy therefore changes it in the original too.
	 */
	public static EtsyShippingProfile copyShippingProfile(EtsyShippingProfile o) {
		EtsyShippingProfile est = new EtsyShippingProfile();
		est.title = o.title;
		est.id = o.id;
		est.max_processing = o.max_processing;
		est.min_processing = o.min_processing;
		est.origin_country = o.origin_country;
		est.postal_code = o.postal_code;
		est.processing_days_label = o.processing_days_label;
		est.processing_time_unit = o.processing_time_unit;
		est.destinations.addAll(o.destinations);
		est.upgrades.addAll(o.upgrades);
				
		return est;
	}
	
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingProfile) {			
			EtsyShippingProfile ec = (EtsyShippingProfile) o;
			if (ec.id == this.id) {
				return true;
			}
		}
		return false;
	}
}
