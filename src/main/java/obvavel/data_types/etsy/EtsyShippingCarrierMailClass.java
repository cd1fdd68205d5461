package obvavel.data_types.etsy;

/**
 * A mail class of a shipping carrier: the key that is stored and the name that is shown.
 */
public class EtsyShippingCarrierMailClass {
	
	public String key;
	public String name;
	
	public EtsyShippingCarrierMailClass() {
		key = "";
		name = "";
	}
	
	public String toString() {
		return name;
	}
}
