/*
 * Servlet for viewing, editing and downloading archive DTOs once the cookie check has passed.
 * SELECT splits an id of the form "<dtoname>:<primary key>" and renders the matching rows through
 * DtoToHtml. DOWNLOAD builds an instance DTO from the request, looks up its file location by
 * series key and streams the file. Any other action builds a DTO from the request and updates,
 * inserts or deletes it. Field values arrive as parameters named by the field index and are
 * converted by _setValue. Each database use opens its own DtoConnect and removes it in finally.
 */
package com.melvitro.report;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.delete.DtoAndFsDelete;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet implementation class for Servlet: DtoForm
 *
 */
 public class DtoForm extends HttpServlet {
    
 	SqlReport report = new SqlReport();
	
	public void destroy() {
		super.destroy();
	}
	
	/**
	 * The XML result is written after any output a failed action already produced, so a failed
	 * SELECT can append it behind rows already rendered.
	 */
	private void _sendMessage(OutputStream out, Object o) throws IOException {
		String mess = "";
		if( o instanceof Throwable ) {
			((Throwable)o).printStackTrace();
			mess = ((Throwable)o).getMessage();
		}
		else mess = (String)o;
		// escape the message for use inside an XML attribute
		if( mess != null ) mess = mess.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" );
		String header = "<?xml version=\"1.0\"?>\n";
		out.write( header.getBytes() );
		header = "<result mess=\"" + mess + "\">\n</result>";
		System.out.println( "MESS:" + header );
		out.write( header.getBytes() );
	}
	

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException {
		try { UserData.getInstance().check( request.getCookies() ); }
		catch( Exception ex ) {
			response.setContentType("text/xml");
			UserData.getInstance().sendXmlMessage( response.getOutputStream(), ex );
			return;
		}
		System.out.println( "doGet:!" );
		// getParameter returns only the first value when the parameter is repeated.
		String action = request.getParameter("action");
		OutputStream out = response.getOutputStream(); 
		try {
			System.out.println( "action:" + action );
			// The content type is set before anything is written; _doDownload also adds its
			// Content-disposition header before writing the file, because headers cannot change
			// once the response is committed.
			if( "DOWNLOAD".equalsIgnoreCase( action ) ) {
				response.setContentType( "application/dcm" );
				_doDownload( request, out, response );
			}
			else if( "SELECT".equalsIgnoreCase( action ) ) {
				response.setContentType("text/xml");
				_doSelect( request, out );
			}
			else {
				response.setContentType("text/xml");
				// Every other action, including a missing one, goes to _doModify, which throws on
				// unknown actions; "Success" is written only when no exception occurred.
				_doModify( request, out, action );
				_sendMessage( out, "Success" );
			}
		}
		catch( Exception ex ) {
			_sendMessage( out, ex );
		}
		out.flush();
		out.close();
	}
	private void _doModify(HttpServletRequest request, OutputStream out, String action) 
	throws Exception {
		String dtoname = request.getParameter("dto");
		// The DTO is looked up by name through the shared archCreaFac, and each field is filled
		// from the parameter named by its index.
		DTOBaseHandle handl = archCreaFac.getDtoCreator(dtoname).getNewDtoHandle();
		DtoBase dto = handl.getNewDto();
		DTOFieldDef[] fields = handl.getFields();
		for( int i = 0; i < fields.length; i++ ) {
			DTOFieldDef def = fields[i];
			int index = def.getIndex();
			// For example, field index 3 reads parameter "3"; a missing parameter gives null, and
			// _setValue then leaves that field untouched.
			String value = request.getParameter("" + index);
			String type = def.getJtype();
			_setValue( index, value, dto, type.toUpperCase() );
		}
		System.out.println( "Dto:" + dto.toStringDto( false, false ) );
		
		DtoConnect conn = new DtoConnect();
		try {
			conn.create( 0 );
			Vector v = new Vector();
			v.addElement( handl );
			if( "UPDATE".equalsIgnoreCase( action ) ) {
				conn.updateWithPk( dto, v );
			}
			else if( "INSERT".equalsIgnoreCase( action ) ) {
				// clear the primary key so that a new one is assigned
				dto.setDtoValueFast( 0, null );
				conn.insert( dto, v );
			}
			else if( "DELETE".equalsIgnoreCase( action ) ) {
				DtoAndFsDelete delete = new DtoAndFsDelete( new ArchiveLogMessage( new Action( Action.DTO_DELETE_TREE + "_" + dto.getClass().getName() ), "Servlet Delete" ) );
				delete.deleteTree( dto );
			}
			else throw new Exception( "Unknown action: " + action );
		}
		finally {
			// Errors from remove are printed rather than thrown, so they do not hide an exception
			// from the update, insert or delete.
			try { conn.remove(); } catch( Exception e ) { e.printStackTrace(); }
		}
	}
	

	private void _doSelect( HttpServletRequest request, OutputStream out ) 
	throws Exception {
		// id has the form <dtoname>:<primary key>
		String id = request.getParameter("id");
		// For example "study:42" gives name "study" and key "42"; an id without a colon makes
		// substring(0, -1) throw, and a missing id throws too, both reported by doGet.
		int pos = id.indexOf( ":" );
		String name = id.substring( 0, pos );
		id = id.substring( pos + 1 );
		DTOBaseHandle handl = archCreaFac.getDtoCreator(name).getNewDtoHandle();
		Filter f = new Filter();
		FilterElement fel = f.createFetchResultAndRelation( handl );
		// Matches field index 0 against the key as the only AND group of the fetch filter.
		FilterValue fv = new FilterValue( 0, "=", id );
		FilterGroup fg = f.createFG( fv );
		fel.createANDFilterGroup( fg );
		_doQuery( f, handl, out );
	}

	/**
	 * One instance per servlet, shared by all requests that it serves.
	 */
	private DtoCreatorFacArchive archCreaFac = new DtoCreatorFacArchive();
	
	private void _doDownload(HttpServletRequest request, OutputStream out, HttpServletResponse response) 
	throws Exception {
		String dtoname = request.getParameter("dto");
		System.out.println( "dtoname:" + dtoname );
		// The handle always comes from creator index 19 and is cast to InstanceDtoHandle, whatever
		// the dto parameter says.
		InstanceDtoHandle handl = (InstanceDtoHandle)archCreaFac.getDtoCreator(19).getNewDtoHandle();
		InstanceDto dto = (InstanceDto)handl.getNewDto();
		DTOFieldDef[] fields = handl.getFields();
		for( int i = 0; i < fields.length; i++ ) {
			DTOFieldDef def = fields[i];
			int index = def.getIndex();
			String value = request.getParameter("" + index);
			String type = def.getJtype();
			_setValue( index, value, dto, type.toUpperCase() );
		}
		
		System.out.println( "Dto:" + dto.toStringDto( false, false ) );
		response.setHeader("Content-disposition", "attachment; filename="+dto.getSopInstanceUID() );
		// When no file location matches, file is null and the FileInputStream constructor throws;
		// doGet then reports the error in XML.
		File file = this._findFile( dto );
		
		// Copies in chunks of up to 16000 bytes until read returns -1, and the stream is closed in
		// finally even if writing fails.
		byte[] b = new byte[16000];
		FileInputStream in = new FileInputStream( file );
		try {
			int len = 0;
			while(( len = in.read( b )) != -1 ) {
				out.write( b, 0, len );
			}
		}
		finally {
			in.close();
		}
		
	}


	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The cookie is checked here and then again in doGet.
		try { UserData.getInstance().check( request.getCookies() ); }
		catch( Exception ex ) {
			response.setContentType("text/xml");
			UserData.getInstance().sendXmlMessage( response.getOutputStream(), ex );
			return;
		}
		doGet(request, response);
	}
	
	/**
	 * Fetches file locations whose field 1 equals the instance's series key, uses only the first
	 * row and resolves the file through toFile; returns null when no row matches.
	 */
	private File _findFile( InstanceDto dto ) throws Exception {
		DtoConnect conn = new DtoConnect();
		conn.create( 1 );
		File file = null;
		try {
			FileLocationDtoHandle flhandl = (FileLocationDtoHandle)archCreaFac.getDtoCreator(18).getNewDtoHandle();
			Filter f = new Filter();
			FilterElement fel = f.createFetchResultAndRelation( flhandl );
			FilterValue fv = new FilterValue( 1, "=", dto.getSeriesPk() );
			FilterGroup fg = f.createFG( fv );
			fel.createANDFilterGroup( fg );
			DtoSqlFetcher fetcher = new DtoSqlFetcher( conn, f );
			FileLocationDto fldto = (FileLocationDto)fetcher.next();
			if( fldto != null ) {
				file = fldto.toFile( dto );
			}
		}
		finally {
			try { conn.remove(); } catch( Exception e ) { e.printStackTrace(); }
		}
		return file;
	}

		
    /**
     * Renders every fetched row through the same DtoToHtml until next returns null.
     */
    private void _doQuery(Filter f, DTOBaseHandle handl, OutputStream out) throws Exception {
    	DtoConnect conn = new DtoConnect();
		conn.create( 1 );
		try {
			DtoToHtml dtohtml = new DtoToHtml();
			DtoSqlFetcher fetcher = new DtoSqlFetcher( conn, f );
			while( true ) {
				DtoBase dto = fetcher.next();
				if( dto == null ) break;
				dtohtml.print( handl, dto, out );
			}
		}
		finally {
			try { conn.remove(); } catch( Exception e ) { e.printStackTrace(); }
		}
    }
    
    /**
     * Date parameters must follow this pattern: year-month-day, then hours, minutes, seconds and
     * fractional seconds.
     */
    public static final String DateTimeFormat = "yyyy-MM-dd HH:mm:ss.S";
    public static final DateFormat myDateFormat = new SimpleDateFormat( DateTimeFormat );
    /**
     * Types are matched by substring on the upper-cased Jtype, checked in the order STRING,
     * INTEGER, DATE. An empty value stays an empty string for string fields but clears integer and
     * date fields to null. For example "42" becomes Integer 42, while non-numeric text throws
     * NumberFormatException. Types matching none of the three are ignored.
     */
    private void _setValue( int index, String value, DtoBase dto, String type ) throws Exception {
		if( value == null ) return;
		
		if( type.indexOf( "STRING" ) != -1 ) {
			dto.setDtoValueFast( index, value );
		}
		else if( type.indexOf( "INTEGER" ) != -1 ) {
			if( value.length() == 0 ) dto.setDtoValueFast( index, null );
			else {
				Integer vI = new Integer( value );
				dto.setDtoValueFast( index, vI );
			}
		}
		else if ( type.indexOf( "DATE" ) != -1 ) {
			if( value.length() == 0 ) dto.setDtoValueFast( index, null );
			else {
				Date myDate;
				// the shared format is not thread safe
				synchronized( myDateFormat ) { myDate = myDateFormat.parse( value ); }
				dto.setDtoValueFast( index, myDate );
			}
		}
    }

	public void init() throws ServletException {
		System.out.println( "INIT *********** " );
	}
}
