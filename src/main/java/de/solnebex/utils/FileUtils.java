package de.solnebex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * File utils for different purposes.
 * 
 */
public class FileUtils {
	/**
	 * Deletes the directory with all files and directories in it.
	 * 
	 * @param dir
	 *            The directory to remove.
	 */
	public static void removeDir(File dir) {
		// The contents go first because File.delete() fails on a directory that is not empty.
		emptyDir(dir);
		// If the directory could not be emptied, it stays.
		dir.delete();
	}

	/**
	 * Deletes all files and directories in the directory; the directory itself stays.
	 * 
	 * @param dir
	 *            The directory to empty.
	 */
	public static void emptyDir(File dir) {
		File[] files = dir.listFiles();
		// Null when dir is not a directory or cannot be read; then nothing is deleted.
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				// Recursion empties and deletes subdirectories depth first.
				removeDir(file);
			} else {
				file.delete();
			}
		}
	}

	/**
	 * Moves the files of one directory into another: the files of the target directory are
	 * deleted, then the new ones are moved in.
	 * 
	 * @param srcDir
	 *            The directory whose files are moved.
	 * @param targetDir
	 *            The directory to move them into.
	 * @throws IOException
	 *             if a file cannot be moved.
	 */
	public static void moveDirFiles(File srcDir, File targetDir) throws IOException {
		targetDir.mkdirs();
		// The target's files are deleted before anything moves, so they are gone even if a move
		// then fails.
		emptyDir(targetDir);

		// listFiles() is null when srcDir is not a directory, and the loop then throws.
		for (File file : srcDir.listFiles()) {
			// A failed rename stops here; the files moved before it stay in the target.
			if (!file.renameTo(new File(targetDir, file.getName()))) {
				throw new IOException("Failed to move " + file + " to " + targetDir);
			}
		}
	}

	/**
	 * Copies the files and directories of one directory into another, keeping what is there.
	 * Same-named files are overwritten.
	 * 
	 * @param srcDir
	 *            The directory whose files are copied.
	 * @param targetDir
	 *            The directory to copy them into.
	 * @throws IOException
	 *             if a file cannot be copied.
	 */
	public static void copyFiles(File srcDir, File targetDir) throws IOException {
		targetDir.mkdirs();

		for (File file : srcDir.listFiles()) {
			File destination = new File(targetDir, file.getName());

			if (file.isDirectory()) {
				// Subdirectories are merged the same way, recursively.
				copyFiles(file, destination);
			} else {
				// FileOutputStream truncates an existing file, so same-named files are replaced.
				InputStream in = new FileInputStream(file);
				OutputStream out = new FileOutputStream(destination);
				try {
					// The copy runs in 8 KB chunks; read() returns -1 at the end of the file.
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					in.close();
				}
			}
		}
	}
}
