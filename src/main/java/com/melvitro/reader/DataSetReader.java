/*
 * Fills a new Dataset from the stream up to stopTag and returns it. The stream stays open, and
 * closing it is left to the caller.
 */
package com.melvitro.reader;

import java.io.InputStream;

import org.dcm4che.data.Dataset;

/**
 * Reads the data set of a DICOM file.
 */
public class DataSetReader {

	/**
	 * The data set with its file meta information, read up to stopTag.
	 */
	public Dataset readDataSet(InputStream in, int stopTag) throws Exception {
		Dataset ds = new Dataset();
		ds.readFile(in, stopTag);
		return ds;
	}
}
