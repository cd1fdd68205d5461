package obvavel.data_types.etsy;

import java.util.Vector;

/**
 * One product of a listing's inventory: its property values and offerings.
 */
public class EtsyProduct {
	
	public long product_id;
	public String sku;
	public boolean is_deleted;
	public Vector<EtsyPropertyValue> property_values;
	public Vector<EtsyOffering> offerings;
	
	public EtsyProduct() {
		product_id = -1;
		sku = "";
		is_deleted = false;
		property_values = new Vector<EtsyPropertyValue>();
		offerings = new Vector<EtsyOffering>();
	}
	
	/**
	 * Matches on sku, property values and offerings, in order. product_id is ignored, so an edited
	 * product without an id can match the stored one.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyProduct) {
			EtsyProduct ep = (EtsyProduct) o;
			if (ep.sku.equals(this.sku) && ep.property_values.equals(this.property_values) && ep.offerings.equals(this.offerings)) {
				return true;
			}
		}
		return false;
	}
}
