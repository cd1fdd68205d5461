/*
 * Holds one value a property can take: its property, value and scale ids, its name and a variation
 * image id. Equality goes by value id first, then by name.
 */
package obvavel.data_types.etsy;

public class EtsyTaxonomyPropertyValue {

	public long property_id;
	public long value_id;
	public String name;
	public long scale_id;
	public long variation_image_id;
	
	public EtsyTaxonomyPropertyValue() {
		property_id = -1;
		value_id = -1;
		name = "";
		scale_id = -1;
		variation_image_id = -1;
	}
	
	public EtsyTaxonomyPropertyValue(String n) {
		property_id = -1;
		value_id = -1;
		name = n;
		scale_id = -1;
		variation_image_id = -1;
	}
	
	public EtsyTaxonomyPropertyValue(String n, long pid) {
		property_id = pid;
		value_id = -1;
		name = n;
		scale_id = -1;
		variation_image_id = -1;
	}
	
	public EtsyTaxonomyPropertyValue(long p, long i, String n) {
		property_id = p;
		value_id = i;
		name = n;
		scale_id = -1;
		variation_image_id = -1;
	}
	
	public EtsyTaxonomyPropertyValue(long p, long i) {
		property_id = p;
		value_id = i;
		name = "";
		scale_id = -1;
		variation_image_id = -1;
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Checks run from this object's side: a set value_id (not -1) that matches, else a nonempty
	 * name that matches. After those two fail, the last check can only succeed for two values that
	 * both have id -1 and an empty name.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomyPropertyValue) {			
			EtsyTaxonomyPropertyValue ep = (EtsyTaxonomyPropertyValue) o;
			if (this.value_id != -1) {
				if (ep.value_id == this.value_id) {
					return true;
				}
			}
			if (!this.name.equals("")) {
				if (this.name.equals(ep.name)) {
					return true;
				}
			}
			if (ep.name.equals(this.name) && ep.value_id == this.value_id) {
				return true;
			}
		}
		return false;
	}
}
