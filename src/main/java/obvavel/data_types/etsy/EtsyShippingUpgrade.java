/*
 * Holds a shipping upgrade in a profile, marked domestic or international, with carrier, mail
 * class, delivery day range and two private costs. equals identifies an upgrade by name and
 * domestic flag, and isSameAs compares its terms. clone gives a shallow copy through Object.clone.
 */
package obvavel.data_types.etsy;

public class EtsyShippingUpgrade implements Cloneable {

	public long id;
	public long shop_id;
	public long shipping_profile_id;
	/**
	 * Starts at -1 in every constructor and is separate from getUpgradeType, which derives its
	 * value from domestic.
	 */
	public int type;
	public boolean domestic;
	private float primary_cost;
	private float secondary_cost;
	
	public int shipping_carrier_id;
	public String mail_class;	
	public String name;
	public int min_delivery_days;
	public int max_delivery_days;
	
	public EtsyShippingUpgrade(String name, boolean domestic) {
		id = -1;
		shop_id = -1;
		shipping_profile_id = -1;
		type = -1;
		shipping_carrier_id = 0;
		mail_class = "";
		min_delivery_days = 0;
		max_delivery_days = 0;
		primary_cost = 0;
		secondary_cost = 0;
		this.name = name;
		this.domestic = domestic;
	}
	
	/**
	 * Unlike the other constructors, which take the flag, this one defaults to a domestic upgrade
	 * with an empty name.
	 */
	public EtsyShippingUpgrade() {
		id = -1;
		shop_id = -1;
		shipping_profile_id = -1;
		type = -1;
		shipping_carrier_id = 0;
		mail_class = "";
		min_delivery_days = 0;
		max_delivery_days = 0;
		primary_cost = 0;
		secondary_cost = 0;	
		this.name = "";
		this.domestic = true;	
	}
	
	public EtsyShippingUpgrade(String name, boolean domestic, float primary_cost, float secondary_cost) {
		id = -1;
		shop_id = -1;
		shipping_profile_id = -1;
		type = -1;
		shipping_carrier_id = 0;
		mail_class = "";
		min_delivery_days = 0;
		max_delivery_days = 0;
		this.name = name;
		this.domestic = domestic;
		this.primary_cost = primary_cost;
		this.secondary_cost = secondary_cost;
	}
	
	/**
	 * Maps a domestic upgrade to 0 and an international one to 1.
	 */
	public int getUpgradeType() {
		if (this.domestic) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public boolean isDomestic() {
		return this.domestic;
	}
	
	public String toString() {
		return name;
	}
	/**
	 * Two upgrades with the same name, one domestic and one international, count as different, so
	 * a profile can hold both.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingUpgrade) {			
			EtsyShippingUpgrade ec = (EtsyShippingUpgrade) o;
			if (ec.name.equals(this.name) && ec.domestic == this.domestic) {
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the float costs exactly. The domestic flag is left out here, because in
	 * isShippingProfileSame the pairing by equals has already matched it.
	 */
	public boolean isSameAs(EtsyShippingUpgrade d) {
		if (this.name.equals(d.name) && this.primary_cost == d.getPrimaryCost() && this.secondary_cost == d.getSecondaryCost() && this.min_delivery_days == d.min_delivery_days && this.max_delivery_days == d.max_delivery_days && this.shipping_carrier_id == d.shipping_carrier_id && this.mail_class.equals(d.mail_class)) {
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
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void printInfo() {
		System.out.println("  " + this.name);
		System.out.println("  " + this.min_delivery_days + " - " + this.max_delivery_days);
		System.out.println("  " + this.domestic);
		System.out.println("  " + this.shipping_carrier_id + ":" + this.mail_class);
		System.out.println("  " + this.primary_cost + " and " + this.secondary_cost);
	}

}
