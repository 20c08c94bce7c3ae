/*
 * Holds one downloadable file's version, name, size and CRC-32; toCsv writes them as
 * version,name,size,hexcrc, the field order that the manager parses back.
 */
package app.download;

public final class CommonData {
	String fileName;
	int fileSize;
	int crc;
	int version;

	public CommonData(int ver_, String fileName_, int fileSize_, int crc_) {
		fileName = fileName_;
		fileSize = fileSize_;
		crc = crc_;
		version = ver_;
	}

	public final String toCsv() {
        // %x writes the crc as unsigned hex without padding, so -1 becomes ffffffff.
        return String.format("%d,%s,%d,%x", this.version, this.fileName, this.fileSize, this.crc);
	}

	public final int getVersion() {
		return this.version;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder("CommonData: ");
		builder.append(this.fileName);
		builder.append(", ");
		builder.append(this.fileSize);
		builder.append(", ");
		builder.append(Integer.toHexString(this.crc));
		builder.append(",");
		builder.append(this.version);
		return builder.toString();
	}
}
