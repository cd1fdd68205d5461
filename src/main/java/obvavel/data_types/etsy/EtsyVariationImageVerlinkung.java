package obvavel.data_types.etsy;

/**
 * Links an image to a property value of the listing. position is the image's place in the
 * listing, -1 when unknown.
 */
public class EtsyVariationImageVerlinkung {
	
	public long property_id;
	public long value_id;
	public String value;
	public long image_id;
	public int position;
	
	public EtsyVariationImageVerlinkung(long property_id, long value_id, String value, long image_id, int position) {
		this.property_id = property_id;
		this.value_id = value_id;
		this.value = value;
		this.image_id = image_id;
		this.position = position;
	}
	
	/**
	 * Matches on property_id, value_id and image_id; value and position are ignored.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyVariationImageVerlinkung) {
			EtsyVariationImageVerlinkung eviv = (EtsyVariationImageVerlinkung) o;
			if (eviv.property_id == this.property_id && eviv.value_id == this.value_id && eviv.image_id == this.image_id) {
				return true;
			}
		}
		return false;
	}
}
