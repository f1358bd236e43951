/*
 * Answers authenticated GET requests with an XML tree of archive records for a tree view. doGet
 * first checks the login cookie through UserData, then collects the search parameters.
 * _createFilter turns them into a Filter, and _doQuery runs it and streams each fetched DTO
 * through JaxbTest between a tree header and a footer. With an id, the filter fetches the children
 * of one record; otherwise it searches records by name, patient id, modality and date. Any failure
 * after the cookie check is sent back as an XML message from UserData instead of the tree.
 */
package com.melvitro.report;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Info extends HttpServlet {

	/**
	 * Shared by all requests; _createFilter asks it for creators, by class name or by dictionary
	 * index, to get DTO handles.
	 */
	private DtoCreatorFacArchive archCreatorFac = new DtoCreatorFacArchive(); 
	
	/**
	 * Constructor of the object.
	 */
	public Info() {
		super();
	}

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	/*
	 * Parameters: fn, ln, patid, id (e.g. PatientDto:<uid>), mod, stdate (yyyy[mm[dd]]), stdatecomp (eq|gt|lt)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A missing or rejected cookie throws, and the client then gets only an XML message.
			UserData.getInstance().check(request.getCookies());
		} catch (Exception ex) { // kein Login vorhanden 
			response.setContentType("text/xml");
			UserData.getInstance().sendXmlMessage(response.getOutputStream(), ex);
			return;
		}

		String fn        = null;
		String id        = null;
		String ln        = null;
		String patid     = null;
		String mod       = null;
		String stdate    = null;
		// Stays an exact-period match when stdatecomp is not sent.
		String stdate_comp = "eq";
		Enumeration en = request.getParameterNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String [] values = request.getParameterValues(key);
			// TODO DELETE DEBUG CODE
			System.out.println("Key:" + key);
			for (int i=0; i<values.length; i++) {
				System.out.println("\t value[" + i + "] " + values[i]);
			}
			// Keys match case-insensitively. A parameter sent more than once is ignored, so its
			// variable keeps its default.
			if (key.equalsIgnoreCase("fn") && values != null && values.length == 1) {
				fn = values[0];
			} else if (key.equalsIgnoreCase("ln") && values != null && values.length == 1) {
				ln = values[0];
			} else if (key.equalsIgnoreCase("patid") && values != null && values.length == 1) {
				patid = values[0];
			} else if (key.equalsIgnoreCase("id") && values != null && values.length == 1) {
				id = values[0];
			} else if (key.equalsIgnoreCase("mod") && values != null && values.length == 1) {
				mod = values[0];
			} else if (key.equalsIgnoreCase("stdate") && values != null && values.length == 1) {
				stdate = values[0];
			} else if (key.equalsIgnoreCase("stdatecomp") && values != null && values.length == 1) {
				stdate_comp = values[0];
			}

		}
		response.setContentType("text/xml");
		OutputStream out = response.getOutputStream();
		try {
			// A null filter from _createFilter still yields an empty tree, because _doQuery then
			// skips the fetch.
			Filter f = _createFilter(fn, ln, patid, id, mod, stdate, stdate_comp);
			_doQuery(f, out, id);
		} catch (Exception ex) {
			ex.printStackTrace();
			// The tree header may already have been written by now, so the message can follow part
			// of a tree in the same body.
			UserData.getInstance().sendXmlMessage(out, ex);
		}
		// Flush and close run both after success and after a reported failure.
		out.flush();
		out.close();
		
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			UserData.getInstance().check(request.getCookies());
		} catch (Exception ex) { // kein Login vorhanden 
			response.setContentType("text/xml");
			UserData.getInstance().sendXmlMessage(response.getOutputStream(), ex);
			return;
		}

	}

	/**
	 * Writes the whole tree document for one request. The connection is created first and removed
	 * in finally, and an error while removing it is only printed, so it cannot hide an exception
	 * from the fetch.
	 */
	public void _doQuery(Filter f, OutputStream httpout, String id) throws Exception { 
		DtoConnect  conn      = new DtoConnect();
		conn.create(1);

		
		try {
			 	// False keeps JaxbTest from writing its own XML declaration, because this method
			 	// writes it.
			 	JaxbTest test = new JaxbTest(httpout, false);

			 	// Header Schreiben
			 	String header ="<?xml version=\"1.0\"?>\n";
			 	httpout.write(header.getBytes());
			 	
			 	boolean writeParent = false;
			 	// Without an id the request is a search: the tree gets id "0" and each fetched
			 	// record becomes an item itself. With an id, only the children of each fetched
			 	// record are written, under a tree carrying that id.
			 	if (id == null) {
			 		writeParent = true;
			 		id = "0";
			 	}

			 	// Header Schreiben
			 	header = "<tree id=\"" + _escapeXml(id) + "\">\n";
			 	System.out.println("header:" + header + " filter:" + f);
			 	httpout.write(header.getBytes());

		     	if (f != null) {
				 	DtoSqlFetcher fetcher = new DtoSqlFetcher(conn, f);
				 	DtoBase dto = null;
					while ( (dto = fetcher.next()) != null) {
						test.write(dto, writeParent);
					}
		     	}

			 	// Footer
			 	header = "</tree>";
			 	// Reached only when every record was written; an exception skips it and leaves the
			 	// tree element open.
			 	httpout.write(header.getBytes());
			 	
	     } catch (Exception ex) {
	    	 ex.printStackTrace();
	    	 throw ex;
	     } finally {
	    	try {
	    		conn.remove();
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
	     }
	}

	// Escapes a value for use inside an XML attribute
	private static String _escapeXml(String s) {
		// & is replaced first, so the entities made by the later replacements are not escaped
		// again; e.g. a<"b becomes a&lt;&quot;b. Null passes through unchanged.
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Dictionary indexes that _check ranks as 1; the values are used as they stand.
	 */
	private int [] mainH = {0,1,4,11,17,18,19};
	/**
	 * Ranks a child dictionary index against the parent's. It gives 0 when the index is below the
	 * parent index or outside the listed cases, 1 when the index is in mainH, and 2 for any other
	 * index from 0 to 26 and for 43. For parent 1, child 0 gives 0, child 4 gives 1 and child 5
	 * gives 2.
	 */
	private int _check(int index, int parentIndex) {
		if (index < parentIndex)
			return 0; // keine relation 

		// Kinder 
		for (int i=0; i<mainH.length; i++) { // mit normaler Relation
			if (index == mainH[i]) {
				return 1;
			}
		}

		if (index >= 0 && index <= 26) {  // her mit LEFT JOIN
			return 2;
		}
		if (index == 43) {
			return 2;
		}
		
		return 0;
		
		
	}
	
	/**
	 * Returns null when every criterion is empty, which makes _doQuery write an empty tree;
	 * stdatecomp alone does not count as a criterion.
	 */
	private Filter _createFilter(String fn, String ln, String patid, String id, String mod, 
			String stdate, String stdatecomp) throws Exception {
		String[] crit = {fn, ln, patid, id, mod, stdate};
		boolean found = false;
		for (int i=0; i<crit.length; i++) {
			if (crit[i] != null && crit[i].length() > 0) {
				found = true;
				break;
			}
		}
		if (!found) return null;
		
		String name = "";
		// The id must have the form name:value, e.g. "PatientDto:123" gives name "PatientDto" and
		// id "123". This is the same form JaxbTest writes into item ids. Without a colon,
		// substring throws and doGet reports it as an XML message.
		if (id == null || id.length() == 0) {
			name = "PatientDto";
		} else {
			int pos = id.indexOf(":");
			name = id.substring(0, pos);
			id = id.substring(pos + 1);
		}

	
		DTOBaseHandle handl = archCreatorFac.getDtoCreator(name).getNewDtoHandle();
		DtoBase dto = handl.getNewDto();
		// The dictionary index of the record class, against which _check ranks each child index.
		int parentIndex = handl.getDtoDictIndex();
		
		Filter f = new Filter();
		FilterElement fel = f.createFetchResultAndRelation(handl);
		if (id != null && id.length() > 0) { // ID gesetzt, d.h. einspringen in einen TECH-Baum
		 	// Restricts field 0 of the record to the given id value.
		 	FilterValue fv = new FilterValue(0, "=", id);
			FilterGroup fg = f.createFG(fv);
			fel.createANDFilterGroup(fg);
			
		    short [] childs = dto.getChildsParentsDictMap();
		    // Returning null here makes the request produce an empty tree.
		    if (childs == null) return null; // Error
		    // Erst die Kinder mit Relation
		    found = false;
		    // First pass: children ranked 2 are joined to the parent's fetch element. Each handled
		    // entry is set to -1 so the second pass skips it.
		    for ( int i=0; i<childs.length; i++) {
		    	int pos = _check(childs[i], parentIndex);
		    	if (pos==0 || pos==1)
		    		continue;
				handl = archCreatorFac.getDtoCreator(childs[i]).getDtoHandle();
				f.createFetchResultAndRelationJoin(fel, handl);
				found = true;
		    	childs[i] = -1;
		    }
		    // Second pass: children ranked 1 each get their own fetch result and relation instead
		    // of a join.
		    for ( int i=0; i<childs.length; i++) {
		    	if (childs[i] == -1) continue;
		    	int pos = _check(childs[i], parentIndex);
		    	if (pos==0)
		    		continue;
				handl = archCreatorFac.getDtoCreator(childs[i]).getDtoHandle();
				f.createFetchResultAndRelation(handl);
				found = true;
		    	childs[i] = -1;
		    }
		    
		    // With no child to fetch, the filter is dropped and the tree stays empty.
		    if (!found) {
		    	return null;
		    }
			return f;
		} else {
			// Search branch: each given criterion becomes an equality value. The first one creates
			// the group, and later ones are ANDed into it.
			FilterGroup fg = null;
			if (fn != null && fn.length() > 0) {
				FilterValue fnf = new FilterValue(2, "=", fn);
				if (fg == null) {
					fg = f.createFG(fnf);
				} else {
					fg.setANDValue(fnf);
				}
				
			}
			if (ln != null && ln.length() > 0) {
				FilterValue lnf = new FilterValue(1, "=", ln);
				if (fg == null) {
					fg = f.createFG(lnf);
				} else {
					fg.setANDValue(lnf);
				}
			}
			if (patid != null && patid.length() > 0) {
				FilterValue patidf = new FilterValue(6, "=", patid);
				if (fg == null) {
					fg = f.createFG(patidf);
				} else {
					fg.setANDValue(patidf);
				}
			}
			if (fg != null) {
				fel.createANDFilterGroup(fg);
			}
			// Results are ordered on field 1, with true passed as the direction flag.
			fel.createOrderBy(1 /*name*/, true);
			
			// Modality and date conditions go on a second element from creator 4, which only
			// relates to the query and adds no fetch result.
			if ( (mod != null && mod.length() > 0)
				||(stdate != null && stdate.length() > 0)) {
				FilterGroup fgst = null;
				DTOBaseHandle sthandl = archCreatorFac.getDtoCreator(4).getDtoHandle();
				FilterElement felst = f.createOnlyRelationWithoutFetchResult(sthandl);
				if (mod != null && mod.length() > 0) {
					// Unlike the name criteria, mod is compared with like rather than =.
					FilterValue modf = new FilterValue(13, "like", mod);
					if (fgst == null) {
						fgst = f.createFG(modf);
					} else {
						fgst.setANDValue(modf);
					}
				}
				// Only 4, 6 or 8 characters are accepted; any other non-empty length throws below.
				int datlen = stdate != null ? stdate.length() : 0;
				if (stdate != null && 
					(datlen==4 || datlen==6 || datlen==8)) {
					// ok, wir muessen bei gt und lt anders vorgehen, auf Grund der
					// max Aufloesung (Tag)
					try {
						// Month is zero-based for Date and d defaults to 1, so "2013" and "201305"
						// start at the first day of that year or month.
						int y=0,m=0,d=1;
						y=Integer.parseInt(stdate.substring(0,4));
						if (datlen > 4) {
							m=Integer.parseInt(stdate.substring(4,6))-1;
						}
						if (datlen > 6) {
							d=Integer.parseInt(stdate.substring(6,8));
						}
						System.out.println("y:" + y + " m:" + m + " d:" +d);
						// The Date constructor counts years from 1900 and rolls out-of-range
						// months and days over into the next unit.
						Date date = new Date(y-1900,m,d);
						String comp = ">=";
						// eq covers the whole period, from its start inclusive to the next
						// period's start exclusive. E.g. "201312" gives >= 1 Dec 2013 and < new
						// Date(113, 12, 1), which rolls over to 1 Jan 2014.
						if ("eq".equalsIgnoreCase(stdatecomp)) {
							FilterValue stdatef = new FilterValue(3, ">=", date);
							if (fgst == null) {
								fgst = f.createFG(stdatef);
							} else {
								fgst.setANDValue(stdatef);
							}
							Date date2 = null;
							if (datlen == 4) {
								date2 = new Date(y+1-1900,m,d);
							}
							if (datlen == 6) {
								date2 = new Date(y-1900, m+1, d);
							}
							if (datlen == 8) {
								date2 = new Date(y-1900, m, d+1);
							}
							System.out.println("Date:" + date + " Date2:" + date2);
							stdatef = new FilterValue(3, "<", date2);
							fgst.setANDValue(stdatef);
						} else {
							// Any stdatecomp other than eq, gt or lt keeps >= with the period
							// start.
							if ("gt".equalsIgnoreCase(stdatecomp)) {
								// after the given year, month or day: from the start of the next one
								date = new Date(y-1900+(datlen==4?1:0), m+(datlen==6?1:0), d+(datlen==8?1:0));
							} else if ("lt".equalsIgnoreCase(stdatecomp)) {
								// lt compares against the period start, so "2013" means before 1
								// Jan 2013.
								comp = "<";
							}
							// For gt, "20130531" becomes day 32 of May, which Date rolls over to 1
							// Jun 2013, compared with >=.
							FilterValue stdatef = new FilterValue(3, comp, date);
							if (fgst == null) {
								fgst = f.createFG(stdatef);
							} else {
								fgst.setANDValue(stdatef);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw ex;
					}
				} else if (stdate != null && datlen > 0) {
					throw new Exception("stdate must be yyyy, yyyyMM or yyyyMMdd: " + stdate);
				}
				felst.createANDFilterGroup(fgst);
			}
			return f;
		}
		
	}
	
	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occure
	 */
	public void init() throws ServletException {
		System.out.println("INIT *********** ");
	}
	//Test
	public static void main(String[] args) {
		
	}
}
