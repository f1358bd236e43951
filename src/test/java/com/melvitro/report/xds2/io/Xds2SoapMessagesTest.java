/*
 * Checks how the Xds2SoapMessages query builders turn patient ids into SQL conditions. A null id
 * matches everything with like '%', a plain id gives an equality, and a '*' becomes '%' under
 * like. An id with domain and type is composed into one value and XML-escaped.
 */
package com.melvitro.report.xds2.io;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Xds2SoapMessagesTest {

	private void has(StringBuffer query, String part) {
		assertTrue(query.toString(), query.toString().contains(part));
	}

	@Test
	public void patientIdsBecomeTheQuerysCondition() {
		has(Xds2SoapMessages.getExtrinsicObjectsForPatient(null, null, null, null), "ei.value like '%' AND ei.registryObject");
		has(Xds2SoapMessages.getAllFolderForPatient("P1", null, null, null), "ei.value  =  'P1' AND ei.identificationScheme");
		has(Xds2SoapMessages.getSubmissionSetsForPatient("P*", "", "", ""), "ei.value  like  'P%' AND");
		has(Xds2SoapMessages.getExtrinsicObjectsForPatient("O'B", "1.2.3", "ISO", null),
				"ei.value  =  'O&apos;B^^^&amp;1.2.3&amp;ISO^' AND");
		// The leading comma of the joined id list is dropped inside the IN list.
		has(Xds2SoapMessages.getAllAssocForPatient(new StringBuffer(",'a','b'")), "ass.sourceObject IN ( 'a','b') or");
	}
}
