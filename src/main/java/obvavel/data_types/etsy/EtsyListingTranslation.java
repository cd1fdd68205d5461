package obvavel.data_types.etsy;

import java.util.Vector;

/**
 * The texts of a listing in one language.
 */
public class EtsyListingTranslation {
	
	public String language_code;
	public String title;
	public String description;
	public String compliance_summary;
	public Vector<String> tags;
	
	public EtsyListingTranslation(String language_code) {
		this.language_code = language_code;
		title = "";
		description = "";
		compliance_summary = "";
		tags = new Vector<String>();
	}
	
	/**
	 * Compares by language only, so indexOf finds the translation of the same language.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyListingTranslation) {
			EtsyListingTranslation elt = (EtsyListingTranslation) o;
			if (elt.language_code.equals(this.language_code)) {
				return true;
			}
		}
		return false;
	}
}
