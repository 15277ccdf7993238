/*
 * Describes one file to upload: its upload name, the path to read it from, and a stream name.
 */
package dk.alvivia.cirk.collectors;

public class CollectedFile {
	private String mFullPath;
	private String mFileName;
	private String mStreamName;
	/**
	 * The first argument becomes getFileName and the third getStreamName.
	 */
	public CollectedFile(String name, String fullPath, String originalName) {
		mFullPath = fullPath;
		mFileName = name;
		mStreamName = originalName;
	}
	public String getFileName() {
		return mFileName;
	}
	public String getFullPath() {
		return mFullPath;
	}
	public String getStreamName() {
		return mStreamName;
	}
}
