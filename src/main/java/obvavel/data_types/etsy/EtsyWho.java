package obvavel.data_types.etsy;

/**
 * A "who made it" option: the value that is stored and the text that is shown, compared as in
 * EtsyWhat.
 */
public class EtsyWho extends EtsyWhat {
	
	public EtsyWho(String original, String view) {
		super(original, view);
	}
}
