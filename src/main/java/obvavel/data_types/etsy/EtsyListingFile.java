package obvavel.data_types.etsy;

import java.io.File;

/**
 * A digital file of a listing. listing_file_id -1 marks a file that has not been uploaded yet;
 * file is the local file to upload.
 */
public class EtsyListingFile {
	
	public long listing_file_id;
	public String filename;
	public File file;
	
	public EtsyListingFile() {
		listing_file_id = -1;
		filename = "";
		file = null;
	}
}
