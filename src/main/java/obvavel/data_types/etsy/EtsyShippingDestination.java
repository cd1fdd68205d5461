/*
 * Holds one shipping destination of a profile: a country or a region, the carrier and mail class,
 * the delivery day range and two costs. equals decides whether two destinations point at the same
 * place, and isSameAs compares the shipping terms. EtsyShippingProfile.isShippingProfileSame uses
 * the first to pair entries and the second to check them. The costs are private and reached
 * through getters and setters.
 */
package obvavel.data_types.etsy;

import obvavel.data_types.Location;

public class EtsyShippingDestination implements Cloneable {
	
	public String name;
	public long destination_id;
	public long shipping_profile_id;
	public Location origin_country;
	public Location destination_country;
	public Location destination_region;
	public int shipping_carrier_id;
	public String mail_class;
	public int min_delivery_days;
	public int max_delivery_days;
	
	private float primary_cost;
	private float secondary_cost;
	
	public EtsyShippingDestination() {
		name = "";
		destination_id = -1;
		shipping_profile_id = -1;
		destination_country = null;
		destination_region = null;
		shipping_carrier_id = 0;
		mail_class = "";
		min_delivery_days = 0;
		max_delivery_days = 0;
		primary_cost = 0;
		secondary_cost = 0;
	}
	
	/**
	 * The Location fills exactly one of destination_country or destination_region, chosen by its
	 * is_country flag, and also supplies the name. The other field stays null, and isCountry
	 * relies on that. Passing null throws when its name is read.
	 */
	public EtsyShippingDestination(Location destination) {
		destination_id = -1;
		shipping_profile_id = -1;
		shipping_carrier_id = 0;
		mail_class = "";
		min_delivery_days = 0;
		max_delivery_days = 0;
		primary_cost = 0;
		secondary_cost = 0;
		destination_country = null;
		destination_region = null;
		name = destination.name;
		if (destination.is_country) {
			destination_country = destination;
		} else {
			destination_region = destination;
		}
	}
	
	public EtsyShippingDestination(Location destination, float primary_cost, float secondary_cost) {
		destination_id = -1;
		shipping_profile_id = -1;
		shipping_carrier_id = 0;
		mail_class = "";
		min_delivery_days = 0;
		max_delivery_days = 0;
		destination_country = null;
		destination_region = null;
		name = destination.name;
		if (destination.is_country) {
			destination_country = destination;
		} else {
			destination_region = destination;
		}
		this.primary_cost = primary_cost;
		this.secondary_cost = secondary_cost;
	}
	
	/**
	 * True only when a country Location was given or destination_country was set directly.
	 */
	public boolean isCountry() {
		if (destination_country != null) {
			return true;
		}
		return false;
	}
	
	public String toString() {
		return name + " " + destination_region + " " + destination_country;
	}
	
	/**
	 * Checks run in order from this object's side. First a set destination_id (not -1) that
	 * matches, then equal countries when both are set, then equal regions when both are set. A
	 * destination with id -1 and neither country nor region equals nothing.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingDestination) {			
			EtsyShippingDestination ec = (EtsyShippingDestination) o;
			if (this.destination_id != -1) {
				if (this.destination_id == ec.destination_id) {
					return true;
				}
			}
			if (this.destination_country != null && ec.destination_country != null) {
				if (ec.destination_country.equals(this.destination_country)) {
					return true;
				}
			}
			if (this.destination_region != null && ec.destination_region != null) {
				if (ec.destination_region.equals(this.destination_region)) {
					return true;
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Compares the costs with exact float equality, along with the day range, carrier id and mail
	 * class. The place itself is not compared.
	 */
	public boolean isSameAs(EtsyShippingDestination d) {
		if (this.primary_cost == d.getPrimaryCost() && this.secondary_cost == d.getSecondaryCost() && this.min_delivery_days == d.min_delivery_days && this.max_delivery_days == d.max_delivery_days && this.shipping_carrier_id == d.shipping_carrier_id && this.mail_class.equals(d.mail_class)) {
			return true;
		}
		return false;
	}
	
	public float getPrimaryCost() {
		return this.primary_cost;
	}
	
	public float getSecondaryCost() {
		return this.secondary_cost;
	}
	
	public void setPrimaryCost(float p) {
		this.primary_cost = p;
	}
	
	public void setSecondaryCost(float s) {
		this.secondary_cost = s;
	}
	
	public void setCosts(float p, float s) {
		this.primary_cost = p;
		this.secondary_cost = s;
	}
	
	/**
	 * Object.clone makes a shallow copy. The primitive fields, costs included, are copied, but the
	 * clone shares the Location objects and Strings with this destination.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void printInfo() {
		if (this.destination_country != null) {
			System.out.println("to country " + this.destination_country.code);
		}
		if (this.destination_region != null) {
			System.out.println("to region " + this.destination_region.code);
		}
		System.out.println("  " + this.min_delivery_days + " - " + this.max_delivery_days);
		System.out.println("  " + this.shipping_carrier_id + ":" + this.mail_class);
		System.out.println("  " + this.primary_cost + " and " + this.secondary_cost);
	}
}
