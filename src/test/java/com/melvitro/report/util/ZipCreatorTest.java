/*
 * Builds a temporary tree with a top-level file, a file two folders down and an empty folder, zips
 * it through ZipCreator into memory, and reads the entries back into a name-to-content map. The
 * tests check that entries are named relative to the root with forward slashes and that folders
 * get no entries of their own. They also check that zip leaves the source in place, that
 * zipAndDeleteSource removes the whole root, and that a folder that does not exist gives an
 * IOException.
 */
package com.melvitro.report.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class ZipCreatorTest {

	private File tree() throws Exception {
		File root = Files.createTempDirectory("zip").toFile();
		new File(root, "sub/deeper").mkdirs();
		new File(root, "empty").mkdirs();
		Files.write(new File(root, "a.txt").toPath(), "A".getBytes());
		Files.write(new File(root, "sub/deeper/b.txt").toPath(), "B".getBytes());
		return root;
	}

	/**
	 * A TreeMap keeps the names sorted, so its toString can be compared with one fixed string
	 * whatever order the archive stores the entries in.
	 */
	private TreeMap entries(byte[] zip) throws Exception {
		TreeMap map = new TreeMap();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			map.put(e.getName(), new String(in.readAllBytes()));
		}
		return map;
	}

	@Test
	public void zipsFilesWithRelativeSlashNamesAndNoFolderEntries() throws Exception {
		File root = tree();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ZipCreator(root.getPath()).zip(out);
		// The empty folder and the two sub folders produce no entries, so only the two files
		// appear, each mapped to its one-letter content.
		assertEquals("{a.txt=A, sub/deeper/b.txt=B}", entries(out.toByteArray()).toString());
		assertTrue(new File(root, "sub/deeper/b.txt").exists());
	}

	@Test
	public void zipAndDeleteSourceRemovesTheWholeFolder() throws Exception {
		File root = tree();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ZipCreator(root.getPath()).zipAndDeleteSource(out);
		assertEquals(2, entries(out.toByteArray()).size());
		assertFalse(root.exists());
	}

	@Test(expected = java.io.IOException.class)
	public void aMissingFolderThrows() throws Exception {
		new ZipCreator("/no/such/folder").zip(new ByteArrayOutputStream());
	}
}
