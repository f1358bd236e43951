/*
 * Replacement of the dcm4che 1.x class org.dcm4che.data.FileMetaInfo (not served by
 * any registry): the file meta group (0002,xxxx) of a DICOM Part 10 file.
 */
package org.dcm4che.data;

public class FileMetaInfo extends Dataset {
}
