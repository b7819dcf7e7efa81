/*
 * Extracts a zip archive into the directory that contains it and reports per-entry progress to the
 * listener. Before extracting, run sums the entries' uncompressed sizes and counts the entries
 * using ZipFile. Entries are extracted only if the archive exists and that size sum is positive.
 * Each entry's canonical path must stay inside the target directory. When run ends without an
 * exception, the local version record is updated, success is reported and endThread is called. An
 * exception is reported as a failure with the exception text, and endThread is not called.
 */
package com.lanmenex.marchenNocturneX;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ResourceVersionUnzipRunnable extends ResourceVersionThreadRunnable {

	/**
	 * Set only when the try block completes; it alone decides whether the success steps run.
	 */
	boolean finish = false;

	String zipFileString;
	String outPathString;

	File zipFile;
	ZipInputStream inZip;

	int lastProgress = 0;

	/**
	 * This field has the same name as the inherited listener and hides it; this class's
	 * constructor and methods use this field.
	 */
	IListener listener;

	public ResourceVersionUnzipRunnable(String inputFileString, String outPathString, IListener listener,
			Handler threadHandler, String threadName) {
		this.zipFileString = inputFileString;
		this.outPathString = outPathString;
		this.zipFile = new File(inputFileString);

		this.listener = listener;

		this.threadHandler = threadHandler;
		this.threadName = threadName;
	}

	@Override
	public void run() {
		try {
			listener.onThreadStart(threadName);

			int BUFFER = 4096;

			// This sum only gates extraction and is logged; a missing or empty archive yields 0.
			long tmpFileSize = getZipTrueSize(zipFileString);
			Log.d("egret", "====檔案的大小=== " + tmpFileSize);

			// If the archive does not exist, nothing is extracted, but finish still becomes true
			// and success is reported.
			if (zipFile.exists()) {
				FileInputStream fis = new FileInputStream(zipFileString);
				inZip = new ZipInputStream(fis);
				ZipEntry zipEntry = null;
				String szName = "";
				String pathName = zipFile.getParent() + "/";
				// The canonical form of the target directory is the reference for the containment
				// check below.
				File baseDir = new File(pathName).getCanonicalFile();
				String basePath = baseDir.getPath() + File.separator;
				float unzippedFileAmount = 0;
				long totalUnzipFileAmount = getZipTotalFilesAmount(zipFileString);
				if (tmpFileSize > 0) {
					while ((zipEntry = inZip.getNextEntry()) != null) {
						unzippedFileAmount++;

						// publishing the progress....
						int progress = (int) (unzippedFileAmount / totalUnzipFileAmount * 100);

						updateProgress(progress, listener);

						szName = zipEntry.getName();

						File unzipFile = new File(pathName + szName);
						String unzipPath = unzipFile.getCanonicalPath();
						// An entry whose resolved path is neither inside the target directory nor
						// the directory itself throws, which ends the run through the failure
						// path.
						if (!unzipPath.startsWith(basePath) && !unzipPath.equals(baseDir.getPath())) {
							throw new IOException("Zip entry is outside the target folder: " + szName);
						}

						// Names ending in "/" are directory entries. For other entries, parent
						// folders are created first, because entries may appear before their
						// directories.
						if (szName.endsWith("/")) {
							unzipFile.mkdirs();
						} else {
							File parentDir = new File(unzipFile.getParent());
							if (!parentDir.exists()) {
								parentDir.mkdirs();
							}
							FileOutputStream fout = new FileOutputStream(unzipFile);
							byte data[] = new byte[BUFFER];
							BufferedOutputStream dest = new BufferedOutputStream(fout, BUFFER);
							int len = 0;
							while ((len = inZip.read(data, 0, BUFFER)) != -1) {
								dest.write(data, 0, len);
							}
							dest.flush();
							// Closing the buffered stream also closes the underlying file stream.
							dest.close();
						}
					}
				}
			}

			finish = true;

		} catch (Exception exception) {
			// sending error message...
			listener.onThreadFail(threadName, exception.toString(), LaunchActivity.Login_Error_Step_LoadGameFile);
		} finally {
			try {
				if (inZip != null) {
					inZip.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (finish) {
			// update the local version record
			ReourceVersionManager.getInstance().updateLocaleRecord(LaunchActivity.intance, true);

			// sending success....
			listener.onThreadSuccess(threadName);

			endThread();
		}
	}

	private void updateProgress(int progress, IListener listener) {
		if (progress > lastProgress) {
			lastProgress = progress;
			listener.onThreadProgress(threadName, progress);
		}
	}

	/**
	 * 取得zip檔案解壓縮後的大小
	 */
	public long getZipTrueSize(String zipFileString) {
		long size = 0;
		long totole = 0;
		try {
			ZipFile f = new ZipFile(zipFileString);
			Enumeration<?> en = f.entries();

			while (en.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) en.nextElement();
				// getSize returns -1 for entries whose size is unknown, and that value is added as
				// is.
				size = zipEntry.getSize();
				totole += size;
			}
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totole;
	}

	/**
	 * 取得檔案總數
	 */
	private long getZipTotalFilesAmount(String zipFileString) {
		// Counts every entry, directories included, so it matches the loop's per-entry counter. If
		// the archive cannot be opened, it returns 0.
		long fileAmount = 0;
		try {
			ZipFile zipFile = new ZipFile(zipFileString);
			Enumeration<?> en = zipFile.entries();
			while (en.hasMoreElements()) {
				en.nextElement();
				fileAmount++;
			}
			zipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileAmount;
	}
}
