/*
 * Builds an IHE XDM-style media tree on disk from registry metadata and document bytes. Callers
 * first register subsets with createSubSet, then attach documents to them with addDocument using
 * the returned id, and finally call writeToFile once; until then everything stays in memory.
 * Writing puts image resources, a README and an INDEX.HTM header at the mount root. Each SubSet
 * then writes SUBSETn/METADATA.XML and its files, and copies an edited version of the same
 * metadata into a buffer that CreateIndex turns into index entries. Metadata elements are looked
 * up in either the ebXML RIM 2.1 or 3.0 namespace.
 */
package com.melvitro.report.xdm;

import com.spirit.xml.writer.XmlSerializer;
import com.sun.mail.util.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.activation.DataSource;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Base64;

public class CreateXDM  {

	/**
	 * Maps each subset id string ("1", "2", ...) to its SubSet; the map size sets the next id.
	 */
	private Hashtable rootH = new Hashtable();
	/**
	 * Name of the folder under the mount point that holds the SUBSETn directories.
	 */
	String id = "";
	/**
	 * One UTF-8 serializer, shared by every subset and document for both METADATA.XML and the
	 * index buffer.
	 */
	private XmlSerializer xml_serializer = new XmlSerializer("UTF-8");

	
	public CreateXDM() {
		id = "IHE_XDM";
		
	}
	/**
	 * Returns all descendants of md named key in the RIM 2.1 namespace, falling back to RIM 3.0
	 * only when 2.1 yields none, so metadata in either version works; the result may be empty.
	 */
	private NodeList _fetchV2orV3_rim_Element(Element md, String key) {
		NodeList nl = md.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", key);

		if (nl == null || nl.getLength() == 0) {
			nl = md.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", key);
			
		}
		
		return nl;
	}	
	public static void main(String[] argv) {

		
	}
	
	/**
	 * Ids are the map size plus one, so the first subset is "1" and writes to SUBSET1; the
	 * returned id is the key addDocument expects.
	 */
	public Object createSubSet(Element subset)  {
		SubSet s = new SubSet(rootH.size()+1, subset);
		rootH.put(s.subid, s);
		return s.subid;
	}
	/**
	 * An id not returned by createSubSet leaves s null, and the call throws NullPointerException.
	 */
	public void addDocument(Object subsetID, Element metadata, Element assoc, byte[] data, String famname, String firstname, String sex, String birth)  {
		SubSet s = (SubSet)(rootH.get(subsetID));
		s.addDocument( metadata , assoc,  data,  famname,  firstname,  sex,  birth);
	}
	
	/**
	 * mnt is the mount root: res, README.TXT and INDEX.HTM go directly under it, while the subsets
	 * go under mnt/IHE_XDM.
	 */
	public void writeToFile(String mnt) throws Exception{
		
		String Dir = mnt+File.separatorChar+id;
		File rootF = new File(Dir);
		rootF.mkdirs();
		_copyRes(mnt);
		_createReadmeFile(mnt);
		FileOutputStream out = _createIndexFile(mnt);
		try {
			CreateIndex indexlib = new CreateIndex();
			// Subsets are visited in Hashtable enumeration order, which need not match their
			// numbers. Each one writes its own files and fills a fresh buffer with index metadata,
			// which CreateIndex reads and appends to the open INDEX.HTM stream.
			for(Enumeration en = rootH.elements(); en.hasMoreElements();) {
				SubSet s = (SubSet)(en.nextElement());
				ByteArrayOutputStream indexCreaterOut = new ByteArrayOutputStream();
				s.writeToFile(Dir, indexCreaterOut);
				ByteArrayInputStream bin = new ByteArrayInputStream(indexCreaterOut.toByteArray());
				indexlib.add(bin, out);
				out.flush();
				bin = null;
				indexCreaterOut = null;
			}
			// Closes the body and html opened by _createIndexFile; the finally closes the file
			// even if a subset fails.
			String buf = "</body>\n</html>";
			out.write(buf.getBytes());
		} finally {
			out.close();
		}
	}

	/**
	 * Copies the five images into mnt/res in 16 KiB chunks; INDEX.HTM refers to res/backg.jpg
	 * relative to the mount root.
	 */
	private void _copyRes(String Dir) throws Exception {
		String resD = Dir+File.separatorChar+"res";
		
		File rootF = new File(resD);
		rootF.mkdirs();
		String resFiles[] = {"backg.jpg", "bg_h.jpg", "bg_top.jpg" ,"bg.jpg", "logo2.jpg"};
		byte buf[] = new byte[16*1024];
		int len = 0;
		for ( int i = 0; i < resFiles.length; i++) {
			// Images come from the classpath under this package, e.g.
			// com/melvitro/report/xdm/res/logo2.jpg. A missing one throws NullPointerException.
			InputStream in = getClass().getClassLoader().getResourceAsStream(getClass().getPackage().getName().replaceAll("\\.", "/")+"/res/"+resFiles[i]);
			try {
				FileOutputStream out = new FileOutputStream( resD+File.separatorChar + resFiles[i]);
				try {
					while ( (len=in.read(buf)) != -1)
						out.write(buf,0,len);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
		
		
		
	}	
	
	/**
	 * Writes fixed contact and application text to README.TXT at the mount root, encoded in the
	 * platform default charset.
	 */
	private void _createReadmeFile(String Dir) throws Exception {
		
		FileOutputStream out = new FileOutputStream(Dir+File.separatorChar+"README.TXT");
		String buf = "Contact information regarding the Institution that created the media: \n"+
		"\t Hospital XYZ Tel.:123456 e-mail:contact@hospital.example \n" + 
		"\n";
		out.write(buf.getBytes());
		buf = "Information regarding the Application that created the media: \n" +
		"\t Example Vendor, office@vendor.example, www.vendor.example \n";
		out.write(buf.getBytes());
		buf = "\t Media Creator application Version 1.0";
		out.write(buf.getBytes());
		out.close();
		
	}
	
	/**
	 * Opens INDEX.HTM and writes only the doctype, the head and the opening body tag. The stream
	 * stays open and is returned, so writeToFile can append entries and close it.
	 */
	private FileOutputStream _createIndexFile(String Dir) throws Exception {
		
		FileOutputStream out = new FileOutputStream(Dir+File.separatorChar+"INDEX.HTM");
		String buf = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\" \"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">";
		out.write(buf.getBytes());
		buf =  "<html xmlns=\"http://www.w3.org/1999/xhtml\" >\n" +
		"<head>\n" +
		"<title>vendor.example</title>\n" +
		"</head>\n" +
		"<body style=\"background-image:url(res/backg.jpg); background-repeat:repeat;\" >\n";
		out.write(buf.getBytes());
		return out;
	}
	
	/**
	 * Maps a MIME type to a file extension. Lookups are exact and case-sensitive:
	 * "application/pdf" gives "pdf", but "Application/PDF" finds nothing and _mimeMapping turns
	 * that into "unk". The CDA types are listed in both the "+" and the space spelling.
	 */
	private static Hashtable mimeTypeH = new Hashtable();
	static {
		mimeTypeH.put("application/pdf", "pdf");
		mimeTypeH.put("application/dicom", "dcm");
		mimeTypeH.put("text/plain", "txt");
		mimeTypeH.put("text/xml", "xml");
		mimeTypeH.put("application/x-hl7", "txt");
		mimeTypeH.put("application/rtf", "rtf");
		mimeTypeH.put("text/x-cda-r2+xml", "xml");
		mimeTypeH.put("text/x-cda-r2 xml", "xml");
		mimeTypeH.put("text/x-cda-r1 xml", "xml");
		mimeTypeH.put("text/x-cda-r1+xml", "xml");
		
	}

	/**
	 * One SUBSETn folder: its subset metadata element and the documents added to it, kept in the
	 * order they were added.
	 */
	private class SubSet  {
		public Element subsetMetadata;
		public String subid = "";
		public Vector docs = new Vector();
		private String subsetDir = "";
		/**
		 * Set by writeToFile to the full path of this subset's METADATA.XML.
		 */
		public String MedatFile = "";
		public SubSet(int cnt, Element subsetMetadata) {
			subid = Integer.toString(cnt);
			subsetDir = "SUBSET"+subid;
			this.subsetMetadata = subsetMetadata;
		}
		
		/**
		 * Keeps references to the caller's metadata elements, not copies; writeToFile later edits
		 * those same elements in place.
		 */
		public void addDocument(Element medatdata, Element assocMedatdata,byte[] data,String famname, String firstname, String sex, String birth)  {
			XDSDoc doc = new XDSDoc();
			doc.medatdata = medatdata;
			doc.data = data;
			doc.famname = famname;
			doc.firstname=firstname;
			doc.sex=sex;
			doc.birth = birth;
			doc.assocMedatdata = assocMedatdata;
			docs.addElement(doc);
		}
		/**
		 * Writes the same SubmitObjectsRequest header to METADATA.XML and to the index buffer,
		 * then each document numbered 1, 2, and so on. Only METADATA.XML gets the ObjectRefs, the
		 * subset element and its Classification, written before the first document. With no
		 * documents, both streams hold only the empty list wrapper.
		 */
		public void writeToFile(String rootDir, OutputStream indexCreaterOut) throws Exception {
			String subDir = rootDir+File.separatorChar+subsetDir;
			File f = new File(subDir); f.mkdir();
			MedatFile = subDir + File.separatorChar+"METADATA.XML";
			FileOutputStream out = new FileOutputStream(MedatFile);

			String buf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rs:SubmitObjectsRequest  \n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
				"xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1\" "+
				"xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1\" "+
				"xmlns=\"urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1\">\n<LeafRegistryObjectList>\n";
			indexCreaterOut.write(buf.getBytes());
			out.write(buf.getBytes());
			int cnt = 1;
			for(Enumeration en = docs.elements(); en.hasMoreElements();) {
				XDSDoc doc = (XDSDoc)en.nextElement(); 
				if (cnt == 1) {
					doc.writeObjectRefs(subsetMetadata, out);
					xml_serializer.serialize(subsetMetadata, out);
					// Classifies the subset by its id attribute under the same fixed node that
					// writeObjectRefs lists as an ObjectRef.
					buf = "<Classification classifiedObject=\""+subsetMetadata.getAttribute("id")+"\" classificationNode=\"urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd\"/>\n";
					out.write(buf.getBytes());
				}
				// cnt names the document's files, so the second document writes DOC2.* in this
				// folder.
				doc.writeToFile(subDir,out, cnt++, indexCreaterOut);
				indexCreaterOut.write("\n".getBytes());
				out.write("\n".getBytes());
			}
			indexCreaterOut.write("</LeafRegistryObjectList>\n</rs:SubmitObjectsRequest>\n".getBytes());
			
			out.write("</LeafRegistryObjectList>\n</rs:SubmitObjectsRequest>\n".getBytes());
			out.close();
		}
		
		
		/**
		 * One document plus the patient fields used to rewrite its sourcePatientInfo slot. Slot 0
		 * of the file name arrays holds the primary file; slot 1 holds a second file for multipart
		 * or PDF-bearing documents.
		 */
		private class XDSDoc {
			public String famname = "";
			public String firstname="";
			public String sex="";
			public String birth = "";
			public Element medatdata;
			public Element assocMedatdata;
			public byte[] data;
			public String[] relativeFileName = new String[2];
			public String[] absoluteFileName = new String[2];
			public boolean isMultiPart = false;
			
			public XDSDoc() {
				
			}
			
			/**
			 * Lists ObjectRefs drawn from this document's metadata and from the subset, then the
			 * fixed subset classification node; SubSet calls this only for its first document.
			 */
			public void writeObjectRefs(Element subsetMetadata, FileOutputStream out) throws Exception {
				_writeObjectRefs(medatdata, out);
				_writeObjectRefs(subsetMetadata, out);
				String buf = "<ObjectRef id=\"urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd\" />\n";
				out.write(buf.getBytes());
			}
			/**
			 * Writes one ObjectRef for the element's objectType, one for each Classification's
			 * scheme (or its node when the scheme is empty) and one for each ExternalIdentifier's
			 * scheme. Nested descendants count too, and a repeated id is written again.
			 */
			private void  _writeObjectRefs(Element elem, FileOutputStream out) 
				throws Exception {
				String buf;
				
				String cl = elem.getAttribute( "objectType");
				if(cl != null && cl.length() > 0) {
					buf = "<ObjectRef id=\""+cl+"\" />\n";
					out.write(buf.getBytes());

				}
				NodeList list = _fetchV2orV3_rim_Element(elem, "Classification");
				for ( int i=0; i < list.getLength(); i++) {
					Element el = (Element)list.item(i);
					cl = el.getAttribute("classificationScheme");
					
					if(cl == null || cl.length() == 0) {
						cl = el.getAttribute("classificationNode");
					}
					buf = "<ObjectRef id=\""+cl+"\" />\n";
					out.write(buf.getBytes());
				}
				list = _fetchV2orV3_rim_Element(elem,"ExternalIdentifier");
				for ( int i=0; i < list.getLength(); i++) {
					Element el = (Element)list.item(i);
	
					cl = el.getAttribute("identificationScheme");
					buf = "<ObjectRef id=\""+cl+"\" />\n";
					out.write(buf.getBytes());
				}
			}
			

			/**
			 * Parses data as a MIME multipart message into DOCn/DOCn.<ext>. The first line
			 * containing boundary= supplies the text from that point to the line end, so "...;
			 * boundary=abc" gives the type "Multipart/Related; boundary=abc ". Body parts 0 and 1
			 * are written with extensions from _mimeMapping, and the method returns part 0's
			 * content type and its path relative to the subset folder.
			 */
			private String[] _handlMultiPart(String subDir, int cnt) throws Exception {
				
				LineInputStream lin = new LineInputStream( new ByteArrayInputStream(data));
				String line = "", boundary="";
				while((line = lin.readLine()) != null) {
					int index = line.indexOf("boundary=");
					if ( index != -1){
						boundary = line.substring(index);
						break;
					}
				}
				
				lin.close();
				lin = null;
				System.out.println("boundary:"+boundary);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				bout.write(data);
				ByteArrayDataSource bds = new ByteArrayDataSource(bout,""+hashCode(), "Multipart/Related; "+boundary+ " ");
				MimeMultipart mmp = new MimeMultipart(bds);
				String docdir = subDir+File.separatorChar+"DOC"+cnt;
				File f = new File(docdir);
				f.mkdirs();
				String fileType = _mimeMapping( mmp.getBodyPart(0).getContentType());
				absoluteFileName[0] = docdir + File.separatorChar +"DOC"+cnt+"."+fileType;
				relativeFileName[0] = "DOC"+cnt+"/"+"DOC"+cnt+"."+fileType;
				
				
				FileOutputStream dataout = new FileOutputStream( absoluteFileName[0]);
				mmp.getBodyPart(0).getDataHandler().writeTo(dataout);
				dataout.close();
				String[] info = new String[]{
					mmp.getBodyPart(0).getContentType(), 
					relativeFileName[0]
				};
				
				fileType = _mimeMapping( mmp.getBodyPart(1).getContentType());
				
				absoluteFileName[1] = docdir + File.separatorChar +"DOC"+cnt+"."+fileType;
				relativeFileName[1] = "DOC"+cnt+"/"+"DOC"+cnt+"."+fileType;
				
				
				dataout = new FileOutputStream( absoluteFileName[1]);
				mmp.getBodyPart(1).getDataHandler().writeTo(dataout);
				dataout.close();
				return info;
			}
			
			private void _writeFile(String filename, byte data[]) throws Exception {
				
				FileOutputStream dataout = new FileOutputStream( filename);
				dataout.write( data);
				dataout.close();
			}
			
			/**
			 * Any type missing from mimeTypeH becomes "unk", so every document file gets some
			 * extension.
			 */
			private String _mimeMapping(String mimeType) {
				System.out.println("_mimeMapping:"+mimeType);
				String fileType = (String)(mimeTypeH.get(mimeType));
				if (fileType == null || fileType.length() == 0)
					fileType = "unk";
				return fileType;
			}
			
			/**
			 * Writes this document's files, then serializes its metadata twice with different
			 * edits. First it goes to METADATA.XML with the URI slot pointing at the primary file.
			 * Then, after the second URI slot, the HTML link, the patient text and the
			 * subset-folder prefixes are applied, it goes to the index stream.
			 */
			public void writeToFile(String subDir, OutputStream xml_stream, int cnt, OutputStream indexCreaterOut) throws Exception {
				 String mime = medatdata.getAttribute("mimeType");
				String formatCode = "";
				 String cdaFile = null;
				// formatCode comes from the first Classification under the format-code scheme; it
				// only guides _transformXML for text/xml.
				NodeList list = _fetchV2orV3_rim_Element(medatdata, "Classification");
				for(int i=0; i < list.getLength(); i++) {
					Element el = (Element)list.item(i);
					if("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d".equalsIgnoreCase(el.getAttribute("classificationScheme"))) {
						formatCode = el.getAttribute("nodeRepresentation");
						break;
					}
				}
				
				// Multipart payloads are split into files, and the metadata mimeType is replaced
				// by the first part's type. All other payloads are written unchanged to
				// DOCn.<ext>, with an HTML rendering added for CCR and CDA types.
				if ("multipart/related".equalsIgnoreCase(mime)) { 
					String info[] = _handlMultiPart(subDir, cnt);
					medatdata.setAttribute("mimeType", info[0]);
					isMultiPart = true;
				} else {
					String info[] = _transformXML(mime, formatCode,subDir,cnt);
					String fileType = _mimeMapping(mime);
					absoluteFileName[0] = subDir + File.separatorChar +"DOC"+cnt+"."+fileType;
					relativeFileName[0] = "DOC"+cnt+"."+fileType;
					_writeFile(absoluteFileName[0], data);
					// info is null for types with no stylesheet; a second entry means a PDF was
					// extracted, which is then treated like a second part.
					if (info != null) {
						cdaFile = info[0];
						if ( info.length  == 2) {
							relativeFileName[1] = info[1];
							isMultiPart = true;
						}
					}
				}
				Node urinode = null;
				Node exist_urinode = null;
				Element spatinf = null;
				list = _fetchV2orV3_rim_Element(medatdata, "Slot");
				for ( int i=0; i < list.getLength(); i++) {
					Element el = (Element)list.item(i);
					if("URI".equalsIgnoreCase(el.getAttribute("name")) ) {
						NodeList nl = _fetchV2orV3_rim_Element(el, "Value");
						// from the last down, as the live list shrinks; a Value sits in a ValueList
						for(int lw=nl.getLength()-1; lw > 0; lw--)
							nl.item(lw).getParentNode().removeChild(nl.item(lw));
						// The original URI slot, now holding one Value, keeps the primary file; a
						// deep copy takes the second file name and is inserted later only when
						// isMultiPart is set.
						exist_urinode = el;
						urinode = el.cloneNode(true);
						Element elem = (Element)_fetchV2orV3_rim_Element((Element)exist_urinode, "Value").item(0);
						elem.getFirstChild().setNodeValue(relativeFileName[0]);
						elem = (Element)_fetchV2orV3_rim_Element((Element)urinode, "Value").item(0);
						elem.getFirstChild().setNodeValue(relativeFileName[1]);
					} else if("sourcePatientInfo".equalsIgnoreCase(el.getAttribute("name"))) {
						spatinf = el;
					}
				}
				// Serialized before the second URI slot and the HTML path are applied, so
				// METADATA.XML lists only the primary file.
				xml_serializer.serialize(medatdata, xml_stream);
				xml_serializer.serialize(assocMedatdata, xml_stream);
				if (isMultiPart) {
					// The copy goes just before the original slot, so in the index metadata the
					// second file's slot comes first.
					medatdata.insertBefore(urinode, exist_urinode);
				}
				// For CCR and CDA documents, the index points the original slot at the HTML
				// rendering instead of the raw file.
				if (cdaFile != null) {
					Element elem = (Element)_fetchV2orV3_rim_Element((Element)exist_urinode, "Value").item(0);
					elem.getFirstChild().setNodeValue(cdaFile);
				}
				
				// Trims sourcePatientInfo to its first Value and replaces that with the four
				// patient fields joined by spaces, e.g. "Doe John M 19700101".
				Element elem = (Element)_fetchV2orV3_rim_Element(spatinf, "ValueList").item(0);
				list = _fetchV2orV3_rim_Element(spatinf, "Value");
				for ( int i = list.getLength()-1; i > 0; i--) {
					Node n = list.item(i);
					elem.removeChild(n);
				}
				
				elem = (Element)_fetchV2orV3_rim_Element(spatinf, "Value").item(0);
				elem.getFirstChild().setNodeValue(famname+" "+firstname+" "+sex+" "+birth);
					
				// Prefixes both URI values with the subset folder, so CDA1.html becomes
				// SUBSET1/CDA1.html.
				elem = (Element)_fetchV2orV3_rim_Element((Element)exist_urinode, "Value").item(0);
				elem.getFirstChild().setNodeValue(SubSet.this.subsetDir+"/"+elem.getFirstChild().getNodeValue());

				elem = (Element)_fetchV2orV3_rim_Element(( Element)urinode, "Value").item(0);
				elem.getFirstChild().setNodeValue(SubSet.this.subsetDir+"/"+elem.getFirstChild().getNodeValue());
				 // The index buffer receives this edited metadata, which CreateIndex turns into
				 // entries.
				 xml_serializer.serialize(medatdata, indexCreaterOut);
				 xml_serializer.serialize(assocMedatdata, indexCreaterOut);
			}
			/**
			 * These paths are appended to the package path; both CDA constants name the same
			 * stylesheet, so R1 and R2 documents render alike.
			 */
			private String XSLT_CCR_FILE_NAME = "/xslt/ccr.xsl";
			private String XSLT_CDA_1_FILE_NAME = "/xslt/cda_2.xsl"; 	
			private String XSLT_CDA_2_FILE_NAME = "/xslt/cda_2.xsl";

			/**
			 * Renders CCR or CDA XML to CDAn.html in the subset folder and returns its name, plus
			 * PDFn.pdf when an embedded PDF is found; other types return null. For text/xml the
			 * upper-cased formatCode is tested in order, so one containing "CDAR2/IHE 1.0" selects
			 * the CDA R2 stylesheet.
			 */
			private String[] _transformXML(String mime, String formatCode, String subDir, int cnt) throws Exception {
				if (formatCode == null) formatCode = "";
				formatCode = formatCode.toUpperCase();
				if (mime.equalsIgnoreCase("text/xml")) {
					if (formatCode.indexOf("PDF/IHE 1.X") != -1) {
						mime = "text/x-cda-r2+xml";
					} else if (formatCode.indexOf("IHE/PCC/MS/1.0") != -1) {
						mime = "text/x-cda-r2+xml";
					} else if (formatCode.indexOf("CDAR2/IHE 1.0") != -1) {
						mime = "text/x-cda-r2+xml";
					} else if (formatCode.indexOf("CDA/IHE 1.0") != -1) {
						mime = "text/x-cda-r1+xml"; 
					}
				}
				String xsltfn = "";
				
				if (mime.equalsIgnoreCase("application/x-ccr+xml") || 
						mime.equalsIgnoreCase("application/x-ccr xml")) {
					
					xsltfn = XSLT_CCR_FILE_NAME;
				} else if (mime.equalsIgnoreCase("text/x-cda-r1+xml") ||
						mime.equalsIgnoreCase("text/x-cdar1+xml") ||
						mime.equalsIgnoreCase("text/x-cdar1 xml") ||
						mime.equalsIgnoreCase("text/x-cda-r1 xml")) {
					xsltfn = XSLT_CDA_1_FILE_NAME;
				} else if (mime.equalsIgnoreCase("text/x-cda-r2+xml") ||
						mime.equalsIgnoreCase("text/x-cdar2+xml") ||
						mime.equalsIgnoreCase("text/x-cdar2 xml") ||
						mime.equalsIgnoreCase("text/x-cda-r2 xml")) {
					
					xsltfn = XSLT_CDA_2_FILE_NAME;
				}  
				else 
					return null;
				String  cdaf = subDir+File.separatorChar+"CDA"+cnt+".html";
				String  cdarel = "CDA"+cnt+".html";
				String  pdff = subDir+File.separatorChar+"PDF"+cnt+".pdf";
				String  pdfrel = "PDF"+cnt+".pdf";
				
				Element pdfEl = _grabPDFElement(data);
				if ( pdfEl != null) {
					// The MIME decoder tolerates line breaks in the Base64 text, and spaces are
					// stripped beforehand.
					byte[] dec_buf = Base64.getMimeDecoder().decode(pdfEl.getFirstChild().getNodeValue().replaceAll(" ",""));
					_writeFile(pdff, dec_buf);
				}
				InputStream in = new ByteArrayInputStream(data);
				FileOutputStream out = new FileOutputStream(cdaf);
				InputStream is = null;
				try {
					TransformerFactory tFactory = TransformerFactory.newInstance();

					// Lets the stylesheet's includes and imports load through UriRes.
					tFactory.setURIResolver(new UriRes());

					DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
					xmlFactory.setNamespaceAware(true);
					// do not resolve external entities or DTDs of the document
					try {
						xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						xmlFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					} catch (ParserConfigurationException e) {
						// parser does not support these features
					}
					Document xmlDoc = xmlFactory.newDocumentBuilder().parse(in);
					Source xmlSource = new DOMSource(xmlDoc);
					// Stylesheets load from the classpath beside this package, e.g.
					// com/melvitro/report/xdm/xslt/cda_2.xsl, and must exist.
					String st = getClass().getPackage().getName().replaceAll("\\.", "/")+xsltfn;
					System.out.println("XSLT-FILE="+st);
					is = getClass().getClassLoader().getResourceAsStream(st);
			
					Source xslSource = new StreamSource(is);

					Transformer transformer = tFactory.newTransformer(xslSource);
					transformer.transform(xmlSource, new StreamResult( out));
				} finally {
					out.close();
					if (is != null) is.close();
				}
				// Both names are relative to the subset folder; writeToFile adds the SUBSETn
				// prefix later.
				return ( pdfEl != null) ?  new String[]{cdarel, pdfrel} : new String[]{cdarel};

			}
			
			/**
			 * Returns the first text element of the whole document once any nonXMLBody element
			 * exists, and null otherwise. The factory is not namespace-aware, so tags match by
			 * their written name.
			 */
			private Element _grabPDFElement(byte[] xmlbuf) throws Exception {
				InputStream in = new ByteArrayInputStream(xmlbuf);
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or DTDs of the document
				try {
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (ParserConfigurationException e) {
					// parser does not support these features
				}
	            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	            Document doc = docBuilder.parse(in);
	            // normalize text representation
	            doc.getDocumentElement().normalize();
	            System.out.println ("Root element of the doc is " + 
	                 doc.getDocumentElement().getNodeName());
	            NodeList nonxmllist = doc.getElementsByTagName("nonXMLBody");
	            for(int i=0; i < nonxmllist.getLength(); i++) {
	            	Element el = (Element)nonxmllist.item(i);
	            	System.out.println("Element:"+el);
	            	NodeList textlist = doc.getElementsByTagName("text");
	            	for(int ii=0; ii < textlist.getLength(); ii++){
	            		Element eltext = (Element)textlist.item(i);
	            		System.out.println("Element:"+eltext.getAttribute("mediaType"));
	            		System.out.println("Element:"+eltext.getAttribute("representation"));
	            		return eltext;
	            	}
	            }
	            return null;
			}
			
		}
		
		/**
		 * Backs MimeMultipart with an in-memory buffer. Each getInputStream call gives a fresh
		 * stream over the current bytes, so the parser can read it more than once, and
		 * getOutputStream hands back the buffer itself.
		 */
		private class ByteArrayDataSource implements DataSource {

			private ByteArrayOutputStream bufOut = null;
			private String name = "";
			private String contentType = "";
			
			public ByteArrayDataSource(ByteArrayOutputStream bufOut, String name, String contentType) {
				this.bufOut = bufOut;
				this.name = name;
				this.contentType = contentType;
				
			}
			
			public String getContentType() {
				return contentType;
			}

			public InputStream getInputStream() throws IOException {
				return new ByteArrayInputStream(bufOut.toByteArray());
			}

			public String getName() {
				return name;
			}

			public OutputStream getOutputStream() throws IOException {
				return bufOut;
			}
		}
	}
}
