/*
 * Names a measuring scale of a property by property id, scale id, display name and description.
 * Equality goes by scale id, then by display name.
 */
package obvavel.data_types.etsy;

public class EtsyTaxonomyPropertyScale {
	
	public long property_id;
	public long scale_id;
	public String display_name;
	public String description;
	
	public EtsyTaxonomyPropertyScale() {
		property_id = -1;
		scale_id = -1;
		display_name = "";
		description = "";
	}
	
	public EtsyTaxonomyPropertyScale(String n) {
		property_id = -1;
		scale_id = -1;
		display_name = n;
		description = "";
	}
	
	public EtsyTaxonomyPropertyScale(long p, long i, String n) {
		property_id = p;
		scale_id = i;
		display_name = n;
		description = "";
	}
	
	public EtsyTaxonomyPropertyScale(long p, long i) {
		property_id = p;
		scale_id = i;
		display_name = "";
		description = "";
	}
	
	public String toString() {
		return display_name;
	}
	
	/**
	 * A matching scale_id decides first, so two scales both at id -1 are equal. Otherwise the
	 * display names must match, and o's must be nonempty. property_id is never compared, so scales
	 * of different properties that share an id match.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomyPropertyScale) {			
			EtsyTaxonomyPropertyScale ep = (EtsyTaxonomyPropertyScale) o;
			if (ep.scale_id == this.scale_id) {
				return true;
			}
			if (!ep.display_name.equals("")) {
				if (ep.display_name.equals(this.display_name)) {
					return true;
				}
			}
		}
		return false;
	}
}
