/*
 * Downloads a versioned data file into a directory on external storage, checks it against a
 * CRC-32, and keeps the file's metadata as an encrypted CSV string in preferences.
 * downloadExtraData reads the one-line index for a version, builds a CommonData and saves it;
 * downloadFile then fetches the named file from the same base URL and version, retrying failed
 * reads. loadMetaData decrypts and parses the saved string, while hasCommonData and isFileValid
 * report whether saved metadata and a matching file are present. File paths come from getBaseDir,
 * so external storage must be mounted.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

import app.utils.AesCipherHelper;
import app.utils.DebugLog;
import app.utils.DialogUtils;
import app.utils.FileUtils;
import app.utils.StorageUtils;

public final class CommonDataManager {
	/**
	 * Written only by loadMetaData, as a side effect of parsing.
	 */
	int version;
	String name;
	int size;
	/**
	 * Store named common_extradata, which keeps the encrypted metadata under the key common_data.
	 */
	PreferenceStore prefs;

	public static boolean downloadFile(String baseUrl, CommonData inputData) throws IOException {
        if (inputData == null) {
            return false;
        }
        int version = inputData.version;
        String fileName = inputData.fileName;
        int crc = inputData.crc;

        File file = new File(getBaseDir());
        if (!file.exists() && !file.mkdirs()) {
            DebugLog.logError("Cannot mkdirs: " + file.getPath());
            return false;
        }
        DebugLog.logDebug("baseUrl=" + baseUrl + version + "/" + fileName + " dir=" + file.getPath() + "/" + fileName);
        String url = baseUrl + version + "/" + fileName;
        String store_path = file.getPath() + "/" + fileName;
        // Rejects a name such as "../x" whose canonical path leaves the base directory, before any
        // file is opened for writing.
        if (!isInsideDir(file, new File(store_path))) {
            DebugLog.logError("Invalid file name: " + fileName);
            return false;
        }
        CRC32 crcobj = new CRC32();
        crcobj.reset();
        InputStream input = null;
	    OutputStream output = null;
	    try {
            // The first open is outside the retry loop, so a failure here propagates at once.
            input = new BufferedInputStream(openStream(url, true));
            output = new BufferedOutputStream(new FileOutputStream(store_path));
            long readLen = 0;
            while (true) {
                // retry count for the current chunk; a failed read reopens the stream at the current offset
                int cnt = 0;
                while (true) {
                    byte[] buffer = new byte[1024];
                    int size;
                    try {
                        if (cnt > 0) {
                            if (input != null) {
                                input.close();
                                input = null;
                            }
                            input = new BufferedInputStream(openStream(url, true));
                            // skip may pass over fewer bytes than asked, so it is repeated up to the offset.
                            long skipped = 0;
                            while (skipped < readLen) {
                                long n = input.skip(readLen - skipped);
                                if (n <= 0) throw new EOFException(url);
                                skipped += n;
                            }
                        }
                        size = input.read(buffer, 0, 1024);
                    } catch (IOException ex) {
                        // Failures at cnt 0 to 3 sleep one second and retry; a failure at cnt 4
                        // throws, so a chunk gets five attempts in all.
                        if (cnt > 3) {
                            throw new NetworkIoException(ex.getMessage(), ex);
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        cnt++;
                        continue;
                    }

                    // End of stream: the CRC of every byte written is compared; casting back to
                    // int makes ffffffff equal a meta crc of -1.
                    if (size < 0) {
                        output.flush();
                        output.close();
                        long sum = crcobj.getValue() & 4294967295L;
                        try {
                            output.close();
                        } catch (Exception e) {
                        }
                        try {
                            input.close();
                        } catch (Exception e) {
                        }
                        DebugLog.logDebug("download crc=" + Integer.toHexString((int) sum) + ":meta crc=" + Integer.toHexString(crc));
                        return (int) sum == crc;
                    }

                    // readLen grows only after a successful write, so a retry resumes right after
                    // the last byte on disk.
                    try {
                        output.write(buffer, 0, size);
                        readLen += size;
                    } catch (IOException ex) {
                        // A write error counts as full storage only when free space is below this
                        // chunk's size; then the partial file is reported and deleted, otherwise
                        // WriteFailedException is thrown and the file stays.
                        long free = StorageUtils.getAvailableBytes();
                        if (free >= size) {
                            throw new WriteFailedException(ex.getMessage(), ex);
                        }
                        File file2 = new File(store_path);
                        if (file2.exists()) {
                        	String path = file2.getAbsolutePath();
                            DialogUtils.sendDebugReport("file", path);
                            file2.delete();
                        }
                        throw new StorageFullException(ex.getMessage(), ex);
                    }
                    // The CRC is updated after the write so it covers exactly the bytes in the
                    // file; break returns to the outer loop, which resets cnt to zero for the next
                    // chunk.
                    crcobj.update(buffer, 0, size);
                    break;
                }
            }
	    	
	    } finally {
            // Runs on every exit, including thrown exceptions; close errors are ignored.
            if (output != null) {
	            try {
	                output.close();
	            } catch (Exception e){
	            }
            }

            if (input != null) {
	            try {
	                input.close();
	            } catch (Exception e){
	            }
            }
        }
	}

	/**
	 * Appending the separator makes the prefix test match whole directory names, so "/x/portal"
	 * does not accept "/x/portalX/f"; canonical paths resolve ".." first.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * Opens a GET stream with Referer, User-Agent and, when set_cookie is true, the WebView
	 * cookies stored for ServerConfig.baseUrl; connecting and reading each time out after 5
	 * seconds. Any IOException, including a failing status that makes getInputStream throw, is
	 * rethrown as NetworkIoException.
	 */
	private static InputStream openStream(String urlstr, boolean set_cookie) throws IOException{
        try {
            URL url = new URL(urlstr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            DebugLog.logDebug("1");
            con.setRequestProperty("Referer", ServerConfig.baseUrl);
            DebugLog.logDebug("2");
            con.setRequestProperty("User-Agent", UserAgentProvider.getInstance().getUserAgent());
            DebugLog.logDebug("3");
            if (set_cookie) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(ServerConfig.baseUrl);
                con.setRequestProperty("Cookie", cookie);
            }
            DebugLog.logDebug("4");
            con.setConnectTimeout(5000);
            DebugLog.logDebug("5");
            con.setReadTimeout(5000);
            DebugLog.logDebug("6");
            DebugLog.logDebug("7");
            con.connect();
            DebugLog.logDebug("8");
            InputStream input = con.getInputStream();
            DebugLog.logDebug("9");
            return input;
        } catch (IOException e) {
            throw new NetworkIoException(e.getMessage(), e);
        }
	}

	/**
	 * Returns the response body decoded with the platform default charset, reusing infoUrl to hold
	 * it; any IOException becomes a JsonFetchException with no message or cause.
	 */
	public static String fetchCommonJson(String infoUrl) throws IOException {
        try {
            HttpSession session = new HttpSession(infoUrl, null);
            session.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            DownloadResponse response = session.execute();
            infoUrl = new String(response.getBody());
        } catch (IOException e) {
            throw new JsonFetchException();
        }
        DebugLog.logDebug("common jsonStr=" + infoUrl);
        return infoUrl;
	}

	/**
	 * True only if the file named by data.fileName exists in the base directory and
	 * FileUtils.checksum of it equals data.crc.
	 */
	public static boolean isFileValid(CommonData data) {
        boolean result = false;
        File file = new File(getBaseDir() + data.fileName);
        if (file.exists()) {
        	long crc = FileUtils.checksum(file);
            if (crc == data.crc) {
                result = true;
            }
        }
        return result;
	}

	/**
	 * Reverses saveMetaData: decrypts the stored string and parses version, name, size and hex
	 * crc. A missing entry makes getBytes throw, leaving empty text whose parse fails, so the
	 * entry is removed and null returned. Example: "3,a.bin,1024,ffffffff" gives version 3 and crc
	 * -1.
	 */
	public final CommonData loadMetaData() throws IOException {
        String metadatastr = null;
        try {
            metadatastr = prefs.getPreferences().getString("common_data", null);
        } catch (ClassCastException e) {
        }
        DebugLog.logDebug("getCommonMetaDataOnPreference dataStr=" + metadatastr);
        String decryptDataStr = "";
        try {
            decryptDataStr = AesCipherHelper.decrypt("common_chiper_key", metadatastr.getBytes(), new File(CommonDataManager.getBaseDir()));
        } catch (Exception e1) {
            e1.printStackTrace();
            decryptDataStr = "";
        }
        DebugLog.logDebug("decryptDataStr=".concat(decryptDataStr));
        CommonData commonData = null;
        try {
	        String[] metaData = decryptDataStr.split(",");
	        version = Integer.valueOf(metaData[0]).intValue();
	        name = metaData[1];
	        size = Integer.valueOf(metaData[2]).intValue();
	        // Parsed as long because hex values above 7fffffff overflow an int parse; the mask and
	        // cast keep the low 32 bits.
	        long crc = Long.parseLong(metaData[3], 16) & 4294967295L;
	        commonData = new CommonData(version, name, size, (int) crc);
        } catch (Exception e2) {
        	// Removing the unreadable entry makes hasCommonData return false on later calls.
        	if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.getPreferences().edit();
	            editor.remove("common_data");
	            editor.commit();
        	} else {
        		DebugLog.logInfo("CommonMetaData Preference is null");
        	}
        }
        return commonData;
	}

	/**
	 * True only when the store exists, common_data is non-empty and a file named iv_gp is in the
	 * base directory; a non-string value under the key counts as empty.
	 */
	public final boolean hasCommonData() {
        boolean result = false;
        if (prefs == null) {
            DebugLog.logDebug("commonPref is null");
        } else {
            boolean hasData = true;
            DebugLog.logDebug("commonPref is not null");
            String metadatastr = "";
            try {
                metadatastr = prefs.getPreferences().getString("common_data", "");
            } catch (ClassCastException e) {
            }
            if (metadatastr.equals("")) {
                DebugLog.logDebug("COMMON_DATA  nothing");
                hasData = false;
            }
            File ivfile = new File(getBaseDir() + "iv_gp");
            result = hasData && ivfile.exists();
        }
        return result;
	}

	/**
	 * Fetches version/index.txt under url without cookies and parses its first line as
	 * version,name,size,hexcrc, saving the result encrypted. An empty stream, a short line, a bad
	 * number or an IOException returns null and saves nothing.
	 */
	public final CommonData downloadExtraData(int version, String url) {
        CommonData commonData = null;
        BufferedReader inputstr = null;
        try {
            DebugLog.logDebug("CommonExtraDataDownload Start");
            DebugLog.logDebug("baseUrl=" + url + version + "/index.txt");
            inputstr = new BufferedReader(new InputStreamReader(openStream(url+version+"/index.txt", false)));
            DebugLog.logDebug("inputStreamIs OK");
            String commonExtraDataLine = inputstr.readLine();
            DebugLog.logDebug("commonExtraDataLine = " + commonExtraDataLine);
            // A stream with no lines gives a null line, and null is returned.
            if (commonExtraDataLine == null) return null;
            String[] extraData = commonExtraDataLine.split(",");
            DebugLog.logDebug("commonExtraData version=" + extraData[0] + " name=" + extraData[1] + " size=" + extraData[2] + " crc=" + extraData[3]);
            int ver = Integer.parseInt(extraData[0]);
            String name = extraData[1];
            int size = Integer.parseInt(extraData[2]);
            long crc32 = Long.parseLong(extraData[3], 16) & 4294967295L;
            DebugLog.logDebug("commonExtraData version=" + ver + " name=" + name + " size=" + size + " crc=" + (int) crc32);
            commonData = new CommonData(ver, name, size, (int) crc32);
            DebugLog.logDebug(commonData.toCsv());
            saveMetaData(commonData);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
        	try{
	            if (inputstr != null) {
                    inputstr.close();
	            }
        	} catch(Exception e2) {
        		
        	}
        }
        return commonData;
	}

	/**
	 * Stores the encrypted toCsv() text, turned into a String with the default charset, under
	 * common_data; commit writes synchronously. Errors are only logged, so the caller is not told
	 * of a failed save.
	 */
	public final void saveMetaData(CommonData commonData) {
        String strData = commonData.toCsv();
        try {
            byte[] cipherData = AesCipherHelper.encrypt("common_chiper_key", strData, new File(getBaseDir()));
            String encoded = new String(cipherData);
            SharedPreferences.Editor editor = prefs.getPreferences().edit();
            editor.putString("common_data", encoded);
            editor.commit();
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable("encrypt error", e);
        }
	}

	public CommonDataManager(Context ctxt) {
        prefs = new PreferenceStore(ctxt, "common_extradata");
	}

	/**
	 * Ends with a separator so callers can append a file name directly; returns null when external
	 * storage is not mounted.
	 */
	public static String getBaseDir() {
        if (StorageUtils.isExternalStorageMounted()) {
            return String.valueOf(StorageUtils.getExternalDir()) + File.separator + "dalrivik" 
            		+ File.separator + "portal" + File.separator;
        }
        return null;
	}
}
