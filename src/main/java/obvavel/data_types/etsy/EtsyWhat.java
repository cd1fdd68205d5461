/*
 * Pairs a stored value with a label shown to users; toString gives the label and getOriginal the
 * stored value.
 */
package obvavel.data_types.etsy;

public class EtsyWhat {
	
	// original_mode holds the stored value, view_mode the label shown to users
	private String original_mode;									
	private String view_mode;
	
	public EtsyWhat(String original, String view) {
		original_mode = original;
		view_mode = view;
	}
	
	/**
	 * A match on either the stored values or the labels is enough. Two entries with the same label
	 * but different stored values still count as equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyWhat) {			
			EtsyWhat t = (EtsyWhat) o;
			if (t.original_mode.equals(this.original_mode)) {
				return true;
			}
			if (t.view_mode.equals(this.view_mode)) {
				return true;
			}
		}
		return false;
	}
	
	public String toString() {
		return view_mode;
	}
	
	public String getOriginal() {
		return original_mode;
	}
}
