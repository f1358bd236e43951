/*
 * Builds the XML text of AdhocQueryRequest messages whose SQLQuery selects documents, folders,
 * submission sets or associations. The three patient queries share one shape: a fixed select, an
 * optional ei.value condition from _getPatID, then a closing condition. Each fragment ends in AND,
 * so the last one completes the WHERE clause.
 */
package com.melvitro.report.xds2.io;

import com.melvitro.report.DtoToHtml;

public class Xds2SoapMessages {
	private final static String AdhocQueryRequest_TXT = "<AdhocQueryRequest>";

	/** get ExtrinsicObjects (documents).
	 ** @param patid patient id ('*' is a wildcard); if it is null or empty, all patients match
	 ** @param univID, univType, type: appended to the patient id if any of them is set
	 **/
	public static StringBuffer  getExtrinsicObjectsForPatient (String patid, String univID, String univType, String type) {
		
 StringBuffer mess = new StringBuffer(AdhocQueryRequest_TXT);
 	mess.append (
 		"<ResponseOption returnType = 'LeafClass' returnComposedObjects='true'/> "+
 		"<SQLQuery> SELECT * FROM ExtrinsicObject eo, ExternalIdentifier ei"+
 		"	WHERE eo.objectType = 'urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1' AND " +
 		"ei.identificationScheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' AND ");
	
	String[] id = _getPatID (patid, univID, univType, type);
	// _getPatID never returns null, so this condition is always added; with no patient id it reads
	// ei.value like '%'.
	if (id != null) mess.append ("ei.value "+id[0]+" '"+id[1]+"' AND ");
	
	mess.append ("ei.registryObject = eo.id </SQLQuery> </AdhocQueryRequest> ");

	return mess;
	}

	/** get RegistryPackages (folders).
	 ** @param patid patient id ('*' is a wildcard); if it is null or empty, all patients match
	 ** @param univID, univType, type: appended to the patient id if any of them is set
	 **/
	public static StringBuffer  getAllFolderForPatient (String patid, String univID, String univType, String type) {
		
 StringBuffer mess = new StringBuffer(AdhocQueryRequest_TXT);
 mess.append("<ResponseOption returnType = 'LeafClass' returnComposedObjects='true'/> "+
 	"<SQLQuery> SELECT * "+
 	" FROM RegistryPackage rp, classification c, ExternalIdentifier ei "+
 	"where rp.id = ei.registryObject and c.classifiedObject = rp.id "+
 	"and classificationNode='urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2' AND ");
 	
	String[] id = _getPatID (patid, univID, univType, type);
	if (id != null) mess.append ("ei.value "+id[0]+" '"+id[1]+"' AND ");

	mess.append ("ei.identificationScheme = 'urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a' </SQLQuery> </AdhocQueryRequest> ");
 	
	return mess;
	}
	
	

	/** get RegistryPackages (submission sets).
	 ** @param patid patient id ('*' is a wildcard); if it is null or empty, all patients match
	 ** @param univID, univType, type: appended to the patient id if any of them is set
	 **/
	public static StringBuffer  getSubmissionSetsForPatient (String patid, String univID, String univType, String type) {
		
 StringBuffer mess = new StringBuffer(AdhocQueryRequest_TXT);
 mess.append("<ResponseOption returnType = \"LeafClass\" returnComposedObjects=\"true\"/> "+
 	"<SQLQuery> SELECT * "+
 	" FROM RegistryPackage rp, classification c, ExternalIdentifier ei "+
 	"where rp.id = ei.registryObject and c.classifiedObject = rp.id "+
 	"and classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' AND ");
 	
	String[] id = _getPatID (patid, univID, univType, type);
	if (id != null) mess.append ("ei.value "+id[0]+" '"+id[1]+"' AND ");

	mess.append ("ei.identificationScheme = 'urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' </SQLQuery> </AdhocQueryRequest> ");
 	
	return mess;
	}

	/** get Associations.
	 ** @param sb ids parameter: (all the ids from the reg-packages and ext-objects), first character is skipped.
	 **/
	public static StringBuffer getAllAssocForPatient (StringBuffer sb) {
		StringBuffer mess = new StringBuffer(AdhocQueryRequest_TXT);
		mess.append(
			"<ResponseOption returnType = 'LeafClass' returnComposedObjects='true'/> "+
			"<SQLQuery> select distinct id from Association ass "+
			"WHERE ass.sourceObject IN ( "+sb.substring(1)+") "+
			"or ass.targetObject IN ( "+sb.substring(1)+") "+
			"</SQLQuery> "+
 "</AdhocQueryRequest> ");
		return mess;
	}
		
	/**
	 * Returns the operator and the literal for the ei.value condition.
	 */
	private static String[] _getPatID(String patid, String univID, String univType, String type) {

		if (patid == null || patid.length() == 0) return new String[] {"like", "%"};
		
		String sqltype = " = ";
		
		// Any '*' turns the comparison into a LIKE match with '%' wildcards; otherwise = is used.
		if (patid.indexOf("*") != -1) {
			patid = patid.replace('*', '%');
			sqltype = " like ";
		}
		
		patid= (String) DtoToHtml.convertToPrint(patid);

		if ((univID != null && univID.length() != 0) ||
			 (univType != null && univType.length() != 0) ||
			 (type != null && type.length() != 0))
			patid = patid + "^^^&amp;" + _xmlText(univID) + "&amp;" + _xmlText(univType) + "^"+_xmlText(type);
			
			// the value goes into a quoted SQL literal
			patid = patid.replace("'", "''");
			// Doubling runs after the suffix is added, so quotes in the appended parts are doubled
			// too.
			return new String[] {sqltype, patid};
	}

	private static String _xmlText(String s) {
		if (s == null) return "";
		// & is replaced first so the ampersands in the entities added for < and > are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
