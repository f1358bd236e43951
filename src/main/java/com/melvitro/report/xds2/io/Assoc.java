/*
 * Reads one rim:Association element out of a registry response into plain string fields and prints
 * it. The constructor asks Xds2Soap.getValues for the association's attributes as one
 * name-to-value map, then takes the text of the first rim:Value found anywhere under the same
 * element as SubmissionSetStatus.
 */
package com.melvitro.report.xds2.io;

import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Element;

/** Wrapper class for the rim:Association Element
 ** An association expresses relationships between one registry object
 ** and another, or between one registry object and itself.
 **/
public class Assoc {
   public String associationType = ""; // determines the type of relationship
   public  String id="";               
   public String source = "";  // id of the first registry object in association
   public String target = "";  // id of the second registry object in association
   public String SubmissionSetStatus = ""; // status of the submission set
   
   public Assoc(Xds2Soap soap, Element body) throws Exception {
		String[] t = {"associationType", "sourceObject", "targetObject", "id", "SubmissionSetStatus"};
		Vector v = soap.getValues(body, "rim:Association", t);
   	// Zero or several rim:Association elements both fail here. An element carrying none of the
   	// requested attributes adds no map, so it also counts as zero.
   	if (v.size() != 1) {
   		throw new Exception("Can't build Assoc:" + body);
   	}
   	TreeMap h = (TreeMap) v.elementAt(0);
   	// An attribute missing from the element has no key in the map, so its field becomes null
   	// instead of keeping the empty default.
   	associationType =(String) h.get("associationType");
   	source =(String) h.get("sourceObject");
   	target =(String) h.get("targetObject");
   	id =(String) h.get("id");
   	
		t = new String[0];
		Vector v2 = soap.getValues(body, "rim:Value", "", t);
   	if (v2.size() > 0) {
            SubmissionSetStatus = (String) v2.elementAt(0); // first rim:Value text
        }
		System.out.println (toString());
   }
   
   @Override
   public String toString() {
   	String m = "Assoc: " +
   		  "\tid=" + id+
   		"\n\t associationType=" + associationType + 
			"\n\t source="+source +
			"\n\t target="+target +
                "\n\t SubmissionSetStatus=" +SubmissionSetStatus+ 
			"\n ";
   	return m;
   }
}
