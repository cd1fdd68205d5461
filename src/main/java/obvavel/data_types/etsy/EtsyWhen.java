package obvavel.data_types.etsy;

/**
 * A "when was it made" option: the value that is stored and the text that is shown, compared as
 * in EtsyWhat.
 */
public class EtsyWhen extends EtsyWhat {
	
	public EtsyWhen(String original, String view) {
		super(original, view);
	}
}
