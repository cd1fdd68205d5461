/*
 * Describes one property available in a category. It holds ids, names, scales, flags for required,
 * attributes, variations and multiple values, and the lists of possible and selected values.
 * Equality is by property_id only, and getPossibleValuesForScale narrows the possible values to
 * one scale.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyTaxonomyProperty {

	public long property_id;
	public String name;
	public String display_name;
	public Vector<EtsyTaxonomyPropertyScale> scales;
	public boolean is_required;
	public boolean supports_attributes;
	public boolean supports_variations;
	public boolean is_multivalued;
	public Vector<EtsyTaxonomyPropertyValue> possible_values;
	public Vector<EtsyTaxonomyPropertyValue> selected_values;
	
	public EtsyTaxonomyProperty() {
		property_id = -1;
		name = "";
		display_name = "";
		scales = new Vector<EtsyTaxonomyPropertyScale>();
		is_required = false;
		supports_attributes = false;
		supports_variations = false;
		is_multivalued = false;
		possible_values = new Vector<EtsyTaxonomyPropertyValue>();
		selected_values = new Vector<EtsyTaxonomyPropertyValue>();
	}
	
	/**
	 * The string goes into display_name, which toString shows, while name stays empty.
	 */
	public EtsyTaxonomyProperty(long i, String s) {
		property_id = i;
		name = "";
		display_name = s;
		scales = new Vector<EtsyTaxonomyPropertyScale>();
		is_required = false;
		supports_attributes = false;
		supports_variations = false;
		is_multivalued = false;
		possible_values = new Vector<EtsyTaxonomyPropertyValue>();
		selected_values = new Vector<EtsyTaxonomyPropertyValue>();
	}
	
	/**
	 * Leaves property_id at -1, so any two properties built this way compare equal.
	 */
	public EtsyTaxonomyProperty(String s) {
		name = "";
		display_name = s;
		scales = new Vector<EtsyTaxonomyPropertyScale>();
		is_required = false;
		supports_attributes = false;
		supports_variations = false;
		property_id = -1;
		is_multivalued = false;
		possible_values = new Vector<EtsyTaxonomyPropertyValue>();
		selected_values = new Vector<EtsyTaxonomyPropertyValue>();
	}
	
	public EtsyTaxonomyProperty(long i) {
		property_id = i;
		name = "";
		display_name = "";
		scales = new Vector<EtsyTaxonomyPropertyScale>();
		is_required = false;
		supports_attributes = false;
		supports_variations = false;
		is_multivalued = false;
		possible_values = new Vector<EtsyTaxonomyPropertyValue>();
		selected_values = new Vector<EtsyTaxonomyPropertyValue>();
	}
	
	public String toString() {
		return display_name;
	}
	
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomyProperty) {			
			EtsyTaxonomyProperty ep = (EtsyTaxonomyProperty) o;
			if (ep.property_id == this.property_id) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a new vector with the same value objects whose scale_id equals sid, in their
	 * original order, or an empty one when none match. Passing -1 picks values with no scale set,
	 * since every constructor of EtsyTaxonomyPropertyValue starts scale_id at -1.
	 */
	public Vector<EtsyTaxonomyPropertyValue> getPossibleValuesForScale(long sid) {
		Vector<EtsyTaxonomyPropertyValue> r = new Vector<EtsyTaxonomyPropertyValue>();
		for (EtsyTaxonomyPropertyValue v: this.possible_values) {
			if (v.scale_id == sid) {
				r.add(v);
			}
		}
		return r;
	}
	
}
