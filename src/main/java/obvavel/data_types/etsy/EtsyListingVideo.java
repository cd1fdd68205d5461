package obvavel.data_types.etsy;

import java.io.File;

/**
 * A listing video with its urls and cached files. video_id -1 marks a video that has not been
 * uploaded yet; file and filename are what an upload sends.
 */
public class EtsyListingVideo {
	
	public long video_id;
	public String video_state;
	public String filename;
	public File file;
	
	private String video_url;
	private String thumbnail_url;
	private File thumbnail_file;
	
	public EtsyListingVideo() {
		video_id = -1;
		video_state = "";
		filename = "";
		file = null;
		video_url = "";
		thumbnail_url = "";
		thumbnail_file = null;
	}
	
	public void setVideoUrl(String url) {
		video_url = url;
	}
	
	public String getVideoURL() {
		return video_url;
	}
	
	public void setThumbnailUrl(String url) {
		thumbnail_url = url;
	}
	
	public String getThumbnailURL() {
		return thumbnail_url;
	}
	
	/**
	 * Cache name of the video, made from its id, e.g. "video_7.mp4".
	 */
	public String getVideoFilename() {
		return "video_" + video_id + ".mp4";
	}
	
	public String getThumbnailFilename() {
		return "video_thumbnail_" + video_id + ".jpg";
	}
	
	/**
	 * A downloaded video becomes the file to upload, under its cache name.
	 */
	public void setVideoFile(File f) {
		file = f;
		filename = f.getName();
	}
	
	public void setThumbnailFile(File f) {
		thumbnail_file = f;
	}
}
