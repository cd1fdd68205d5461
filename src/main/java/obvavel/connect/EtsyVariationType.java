package obvavel.connect;

/**
 * A property that a taxonomy node offers for variations or attributes.
 */
public class EtsyVariationType {
	public long property_id;
	public String name;
	public String display_name;
	
	public EtsyVariationType(long property_id, String name, String display_name) {
		this.property_id = property_id;
		this.name = name;
		this.display_name = display_name;
	}
	
	/**
	 * Compares by property_id only.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyVariationType) {
			EtsyVariationType evt = (EtsyVariationType) o;
			if (evt.property_id == this.property_id) {
				return true;
			}
		}
		return false;
	}
}
