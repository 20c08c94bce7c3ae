/*
 * Gathers system and process memory figures into a six-element string array and passes it to
 * native code through SetMemoryInfo. SetContext must run first, creating that array and the
 * one-element pid array that GetMemoryInfo reuses on every call.
 */
package net.zaldetix.snwLibs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class snwSystem {
	private static Context context = null;
	private static String[] memoryValues = null;
	private static int [] pidArray = null;

	private snwSystem() {
	}

	public static void SetContext(Context c) {
		// The arrays are only recreated when a different context is given, so repeated calls with
		// the same context keep the same array.
		if (context != c) {
			pidArray = new int[1];
			pidArray[0] = -1;
			memoryValues = new String[6];
			context = c;
		}
	}

	public static void GetMemoryInfo() {
		if (context != null) {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

			ActivityManager.MemoryInfo outinfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(outinfo);

			long totalMemory = 0;
			int pid;

			String [] mem_data = memoryValues;

			// Matches a name and its first number, so "MemTotal:  3891234 kB" gives MemTotal and
			// 3891234; reading stops once MemTotal is found.
			Pattern p = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
			try {
				RandomAccessFile mem = new RandomAccessFile("/proc/meminfo", "r");
				String s;

				while ((s = mem.readLine()) != null) {
					Matcher m = p.matcher(s);
					if (m.find()) {
						String key = m.group(1);
						String value = m.group(2);

						if (key.equalsIgnoreCase("MemTotal")) {
							totalMemory = Long.parseLong(value);
							break;
						}
					}
				}

				mem.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			// Slot 0 holds MemTotal from /proc/meminfo in kB (0 if unread), slots 1 and 2 hold
			// available memory and the low-memory threshold in KiB, and slots 3 to 5 hold this
			// process's Dalvik, native and other PSS.
			mem_data[0] = String.valueOf(totalMemory);
			mem_data[1] = String.valueOf(outinfo.availMem/1024);
			mem_data[2] = String.valueOf(outinfo.threshold/1024);
			pid = android.os.Process.myPid();
			pidArray[0] = pid;
			Debug.MemoryInfo[] pm = am.getProcessMemoryInfo(pidArray);
			Debug.MemoryInfo pmi = pm[0];
			mem_data[3] = String.valueOf(pmi.dalvikPss);
			mem_data[4] = String.valueOf(pmi.nativePss);
			mem_data[5] = String.valueOf(pmi.otherPss);
		}

		// Runs even without a context, passing on the values as they stand.
		SetMemoryInfo(memoryValues);
	}

	public static native void SetMemoryInfo(String [] data);
}
