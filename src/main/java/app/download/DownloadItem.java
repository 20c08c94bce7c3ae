package app.download;

/**
 * One part of a resource: a slice of at most 5 MiB, kept zipped on the server. The fields are named
 * as the Resource table's columns.
 */
public final class DownloadItem {
	public final String appId;
	/** The zip's file name on the server; up to its first dot, the name of the slice inside. */
	public final String fileName;
	/** The joined resource that the slices make. */
	public final String name;
	public final int sequence;
	/** The slice's size in bytes. */
	public final long size;
	/** CRC32 of the zip. */
	public final int crc;
	public final float version;
	/** The joined resource's size in bytes. */
	public final long totalSize;
	/** CRC32 of the joined resource, -1 when the index gives none. */
	public final int joinCrc;
	public boolean completed;

	public DownloadItem(String appId, String fileName, String name, int sequence, long size, int crc,
			float version, long totalSize, int joinCrc, boolean completed) {
		this.appId = appId;
		this.fileName = fileName;
		this.name = name;
		this.sequence = sequence;
		this.size = size;
		this.crc = crc;
		this.version = version;
		this.totalSize = totalSize;
		this.joinCrc = joinCrc;
		this.completed = completed;
	}

	public DownloadItem(String appId, String fileName, String name, int sequence, long size, int crc,
			float version, long totalSize, int joinCrc) {
		this(appId, fileName, name, sequence, size, crc, version, totalSize, joinCrc, false);
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public float getVersion() {
		return version;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void complete() {
		completed = true;
	}
}
