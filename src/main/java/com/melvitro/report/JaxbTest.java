/*
 * Writes DTO records as flat item elements of a tree XML document onto a stream that the caller
 * owns. write hands over to _write, which either writes the record itself or, for a parent, writes
 * each of its direct child records. _writeDto builds each item's text from the fields chosen by
 * _getValueIndexFor and its icons from getImgBlock, both keyed by the dictionary index of the
 * record's handle.
 */
package com.melvitro.report;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class JaxbTest {

	private DtoCreatorFacArchive archCreaFac = new DtoCreatorFacArchive(); 
	private OutputStream         fout        = null;
	int tabCnt = 0;
	
	public JaxbTest(OutputStream out, boolean writeHeader) throws IOException {
		fout = out;
		// The declaration is optional because a caller such as Info may have written it already.
		if (writeHeader == false) return;
		// Header Schreiben
		String header ="<?xml version=\"1.0\"?>\n";
		fout.write(header.getBytes());
			
	}
	
	public void write(DtoBase dto, boolean writeParent) throws IOException {
		/*
		 * Schreibe den ersten DTO und seine Kinder 
		 */
		_write(dto, writeParent);
	}
	
	/**
	 * Returns the field indexes whose printed values, in this order, follow the class name in an
	 * item's text. Any index not listed here gets fields 2 and 3.
	 */
	private int [] _getValueIndexFor(DTOBaseHandle handl) {
		if (handl.getDtoDictIndex() == 0) {// Patient
			// LastName, FirstName, field 7, PatientID
			return new int[] {1,2,7,6};
		}
		if (handl.getDtoDictIndex() == 1) { //study
			//studyid, studyinstanceuid
			return new int[] {22,27};
		}
		if (handl.getDtoDictIndex() == 4) { //series
			//stdate, modality
			return new int[] {3,13};
		}
		if (handl.getDtoDictIndex() == 11) { //series
			//seriesdesc, modality, id
			return new int[] {2,3,12};
		}
		if (handl.getDtoDictIndex() == 17) { //instance
			//sopclass, modality, instno
			return new int[] {13,3,2};
		}
		if (handl.getDtoDictIndex() == 19) { //instance
			//instno, sopclass, id
			return new int[] {2, 17, 19};
		}
		return new int [] {2,3}; // nimm einfach ein paar Spaltennamen
	}
	
	/**
	 * The same icon name fills all three image attributes; indexes not listed get
	 * fileview_file.gif.
	 */
	private String getImgBlock(int index) {
		String s = "";
		if ( index==0) {
			s = "patient.gif";
		} else if ( index==1) {
			s = "filechooser_homefolder.gif";
		} else if ( index==4) {
			s = "fileview_directory.gif";
		} else if ( index==11) {
			s = "series_red.gif";
		} else if ( index==19) {
			s = "instance_red.gif";
		} else {
			s = "fileview_file.gif";
		}
		return "im0=\"" + s + "\" im1=\"" + s + "\" im2=\"" + s + "\" ";
	}
	
	private void _writeDto(DtoBase dto, DTOBaseHandle handl) throws IOException {
		String name = handl.getName();
		// The handle name must contain "Dto"; the text starts with the part before it, e.g.
		// "PatientDto" gives "Patient:".
		int pos = name.indexOf("Dto"); // kleine Optimierung, die Dto-Endung weg machen
		String txt = name.substring(0, pos) + ":";
		int [] index = _getValueIndexFor(handl);
		for ( int i=0; i<index.length; i++) {
			try {
				Object o = dto.getValue(index[i]);
				o = DtoToHtml.convertToPrint(o);
				if (o == null) o = "";
				txt = txt.concat(" " + o);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// The full handle name, a colon and field 0, e.g. "PatientDto:42", is the form Info's
		// doGet splits to fetch that record's children.
		String id        = name + ":" + dto.getValue(0);
		// Every item is written closed, with open set to "0", so deeper levels come from a later
		// request.
		String open      = "0";
		String imgblock  = getImgBlock(handl.getDtoDictIndex());

		// <item text='текст 2' id='1' open='1' im0='book.gif' im1='books_open.gif' im2='books_close.gif'> 
		String block = "<item text=\"" + _escapeXml(txt) + "\" id=\"" + _escapeXml(id) + "\" open=\"" + open + "\" " + imgblock;
		// wenn keine Kinder folgen
		block = block + "></item>\n";
		// the XML declares no encoding, so it is UTF-8
		fout.write(block.getBytes("UTF-8"));
	}
	
	// Escapes a value for use inside an XML attribute
	private static String _escapeXml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private void _write(DtoBase dto, boolean writeParent) throws IOException {
		
		// Den/Die DTO selbst schreiben
		int index = dto.getDtoDictIndex();
		DTOBaseHandle handl = archCreaFac.getDtoCreator(index).getDtoHandle();
		// Children are written with writeParent true, so recursion stops one level below the given
		// record.
		if (writeParent) {
			_writeDto(dto, handl);
		} else {
			// Kinder
		    Object [] childs = dto.getChildsParents();
		    if (childs == null) return;
			// Entries are either a single DtoBase or an ArrayList of them; null entries and other
			// types are skipped.
			for ( int i=0; i<childs.length; i++) {
				Object val = childs[i];
				// Single
				if (val instanceof DtoBase) {
					DtoBase childdto = (DtoBase) val; 
					_write(childdto, true);
					continue;
				}
				if (val instanceof ArrayList) {
					ArrayList list = (ArrayList) val;
					for (int j=0; j<list.size(); j++) {
						DtoBase childdto = (DtoBase) list.get(j);
						_write(childdto, true);
					}
					continue;
				}
			}
		}
	}
	
}
