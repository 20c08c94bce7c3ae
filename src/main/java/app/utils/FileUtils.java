/*
 * Helpers for copying, checksumming, counting and deleting file trees. copyFile walks a source
 * tree depth first, creating each child under the destination before recursing into it. It reports
 * one progress step per regular file copied, the same unit countFiles counts. checksum computes a
 * CRC32 of a file. deleteRecursive removes a tree bottom up and sends a debug report for each path
 * it deletes.
 */
package app.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import net.dalrivik.portal.activity.ExtraDataUninstallActivity;

public abstract class FileUtils
{
	public static void copyFile(final File src, final File dst, final ExtraDataUninstallActivity.UninstallProgressListener listener)
	{
		if (src.isDirectory())
		{
			// For a directory source, the destination must already be a directory; otherwise
			// nothing is copied and no error is reported.
			if (!dst.isDirectory())
				return;

			final File children[] = src.listFiles();

			for (final File child : children)
			{
				final File created;

				if (child.isDirectory())
				{
					final File childDst = new File(dst, child.getName());
					childDst.mkdir();

					created = childDst;
				}
				else if (child.isFile())
				{
					final File childDst = new File(dst, child.getName());
					try
					{
						childDst.createNewFile();

						created = childDst;
					}
					catch (final Exception e)
					{
						e.printStackTrace();
						// A file that cannot be created stops the copy of all remaining children
						// of this directory.
						return;
					}
				}
				else
				{
					// Entries that are neither directories nor regular files are skipped.
					continue;
				}

				FileUtils.copyFile(child, created, listener);
			}
		}
		else if (src.isFile())
		{
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try
			{
				in = new BufferedInputStream(new FileInputStream(src.getAbsolutePath()));
				out = new BufferedOutputStream(new FileOutputStream(dst.getAbsolutePath()));
				final byte[] buf = new byte[8192];
				for (;;)
				{
					final int n = in.read(buf);
					if (n == -1)
						break;
					out.write(buf, 0, n);
				}
				// Progress is reported only after the whole file was written without an
				// IOException.
				if (listener != null)
					listener.onProgress(1);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
					try
					{
						in.close();
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
				if (out != null)
					try
					{
						out.close();
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
			}
		}
	}

	public static int checksum(final File file)
	{
		final CRC32 c = new CRC32();
		c.reset();

		FileInputStream fileInputStream = null;

		try
		{
			fileInputStream = new FileInputStream(file);

			// The buffer is a fifth of the bytes available at open, clamped to between 1 and
			// 10240. Example: 20000 bytes gives 4000, and a 1 MB file gives 10240.
			final int bufSize = Math.max(1, Math.min(10 * 1024, fileInputStream.available() / 5));
			final byte[] buf = new byte[bufSize];

			while (fileInputStream.available() > 0)
			{
				final int len = fileInputStream.read(buf, 0, bufSize);
				c.update(buf, 0, len);
			}

		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fileInputStream != null)
				try
				{
					fileInputStream.close();
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
		}
		// Masking keeps the low 32 bits, so CRCs above 2^31-1 come out as negative ints. After an
		// open or read error, the CRC of whatever was read so far is returned.
		return (int) (c.getValue() & 0xFFFFFFFFL);
	}

	/**
	 * @return true if recursive deletion was successful, false otherwise.
	 */
	public static boolean deleteRecursive(final File fileOrDirectory) throws IOException
	{
		if (fileOrDirectory.isDirectory())
		{
			final String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++)
			{
				DebugLog.logDebug(Integer.toString(children.length));
				final boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
				DebugLog.logDebug(String.valueOf(success));
				// The first child that fails to delete stops the walk, leaving its later siblings
				// and this directory in place.
				if (!success)
					return false;
			}
		}

		// Every path, file or directory, starts a background debug report before it is deleted.
		DialogUtils.sendDebugReport("file", fileOrDirectory.getAbsolutePath());

		return fileOrDirectory.delete();
	}

	public static int countFiles(final File folder)
	{
		int count = 0;

		// Only regular files are counted; a directory adds just the files inside it.
		for (final File f : folder.listFiles())
			if (f.isDirectory())
				count += countFiles(f);
			else if (f.isFile())
				count++;

		return count;
	}
}
