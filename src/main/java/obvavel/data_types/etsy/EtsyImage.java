package obvavel.data_types.etsy;

import java.io.File;

/**
 * A listing image: its server id, the two image urls and the cached files. image_id -1 marks an
 * image that has not been uploaded yet.
 */
public class EtsyImage {
	
	public long image_id;
	public String url_75x75;
	public String url_fullxfull;
	public int rank;
	
	private File image_icon_file;
	private File full_image_file;
	
	public EtsyImage(long image_id, String url_75x75, String url_fullxfull) {
		this.image_id = image_id;
		this.url_75x75 = url_75x75;
		this.url_fullxfull = url_fullxfull;
		rank = -1;
		image_icon_file = null;
		full_image_file = null;
	}
	
	public void setImageIconFile(File f) {
		image_icon_file = f;
	}
	
	public void setFullImageFile(File f) {
		full_image_file = f;
	}
	
	public File getFullImageFile() {
		return full_image_file;
	}
}
