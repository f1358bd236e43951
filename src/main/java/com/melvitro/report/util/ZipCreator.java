package com.melvitro.report.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates a ZIP file of a given folder and optionally
 * deletes the folder including content.
 *
 */

public class ZipCreator {

	private String rootDir="";

	/**
	 * Set the Path of the folder where to find and zip. 
	 * C:\zip-me or C:/zip-me
	 */
	public ZipCreator(String path) {
		rootDir = path;
	}

	/**
	 * Zips the complete folder given in the constructor
	 * to the given zip-outputstream and deletes the folder.
	 * @param zipout OutputStream to write zip content.
	 * @exception Exception
	 */
	public void zipAndDeleteSource(OutputStream zipout) throws Exception {
		_zip(zipout, true);
	}

	/**
	 * Zips the complete folder given in the constructor
	 * to the given zip-outputstream.
	 * @param zipout OutputStream to write zip content.
	 * @exception Exception
	 */
	public void zip(OutputStream zipout) throws Exception {
		_zip(zipout, false);
	}

	/**
	 * Do the zip.
	 * @param zipout Output stream where to write the zip content.
	 * @param delete delete source files and folders while zip.
	 */
	public void _zip(OutputStream zipout, boolean delete) 
	  																	throws Exception {
		ZipOutputStream zout = new ZipOutputStream(zipout);
		zout.setMethod(ZipOutputStream.DEFLATED);
		// get directory
		File f = new File(rootDir);
		// do zip
		_doFile(f, zout, null, delete);
		// Runs after all contents are gone; File.delete returns false on a non-empty folder and
		// the result is ignored.
		if (delete) {
			// delete folder
			f.delete();
		}
		// complete
		zout.flush();
		// Closing the ZipOutputStream also closes the caller's stream.
		zout.close();
	}
	/**
	 * Recursive method to zip complete folder with
	 * contents. It is called at first by _zip().
	 */    
	private void _doFile(File f, ZipOutputStream out, String path, 
	  																	boolean delete) throws Exception { 
		File[] files = f.listFiles();
		// null when the path is not a readable directory
		if (files == null) throw new IOException("Not a readable folder: " + f);
		for (int i=0; i < files.length; i++) { 
			String fname;
			// Entry names are relative to the root and always use "/": root/sub/a.txt becomes
			// "sub/a.txt".
			if (path == null) {
				fname = files[i].getName();
			} else {
				fname = path + "/" + files[i].getName();
			}
			if (files[i].isDirectory()) {
				// Recursion runs before the delete, because a directory can only be deleted once
				// empty.
				_doFile(files[i], out, fname, delete);
				if (delete) {
					// Directories get no entry of their own, so empty folders are not in the
					// archive.
					files[i].delete();
				}
				continue;
			} 
			System.out.println("write entry:"+fname);
			out.putNextEntry(new ZipEntry(fname));
			FileInputStream in = new FileInputStream(files[i]);
			try {
				int read = 0;
				byte [] data = new byte[16384];
				while ((read = in.read(data)) != -1 ) {
					out.write(data,0,read);
				}
				out.closeEntry();
			} finally {
				in.close();
			}
			if (delete) {
				files[i].delete();
			}
		}
	} 

	// just testing
	public static void main(String [] args) {
		String path = "F:\\XDM";
		try {
			FileOutputStream zipout = new FileOutputStream("f:\\my.zip");
			ZipCreator z = new ZipCreator(path);
			z.zip(zipout);
			zipout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
     
}
