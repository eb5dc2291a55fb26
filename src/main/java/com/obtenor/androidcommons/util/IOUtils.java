/*
 * Static file helpers: closing a stream while logging rather than throwing an IOException, moving
 * a file by copying it over channels and then deleting the source, and deleting a file or
 * directory tree depth-first.
 */
package com.obtenor.androidcommons.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class IOUtils {

	private static final Logger logger = new Logger(IOUtils.class);

	/**
	 * Null is ignored; a failure while closing is logged and not passed on.
	 */
	public static void close(Closeable closable) {
		if (closable != null) {
			try {
				closable.close();
			} catch (IOException e) {
				logger.e("close: ", e);
			}
		}
	}



	/*
	 * Copies sourceFile into destinationFolder under the same name,
	 * then deletes sourceFile.
	 */
	public static File moveFileToFolder(final File sourceFile, File destinationFolder) throws IOException {
		// FileOutputStream truncates any existing file of the same name in the destination folder.
		// If an exception occurs, the source is kept and a partly written destination file is not
		// removed.
		File newFile = new File(destinationFolder, sourceFile.getName());

		FileChannel outputChannel = null;
		FileChannel inputChannel = null;
		try
		{
			outputChannel = new FileOutputStream(newFile).getChannel();
			inputChannel = new FileInputStream(sourceFile).getChannel();
			long size = inputChannel.size();
			long pos = 0;
			while (pos < size)
			{
				// transferTo may move fewer bytes than requested, so the loop continues from the
				// new position. For example, 10 MB might go as 8 MB and then 2 MB.
				long count = inputChannel.transferTo(pos, size - pos, outputChannel);
				pos += count;
				logger.v("bytes transferred in batch: " + count);
			}
			logger.v("total bytes transferred : " + pos + " / " + size);

			inputChannel.close();
			// Closing the input before deleting the source, and setting it to null, keeps the
			// finally block from closing it a second time.
			inputChannel = null;
			sourceFile.delete();
		}
		finally
		{
			if (inputChannel != null) {
				inputChannel.close();
			}
			if (outputChannel != null) {
				outputChannel.close();
			}
		}
		return newFile;
	}
	
	public static void deleteRecursive(File fileOrDirectory) {
	    // Children are deleted first because File.delete does not remove a non-empty directory. A
	    // plain file, or a listFiles failure, gives null and only the entry itself is deleted.
	    File[] children = fileOrDirectory.isDirectory() ? fileOrDirectory.listFiles() : null;
	    if (children != null)
	        for (File child : children)
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}

}
