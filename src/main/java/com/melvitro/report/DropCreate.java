/*
 * Administrative servlet that lists DTO tables and then drops or creates the ones a client
 * selects. INIT writes an XML list of "<group>.<dto>" items for every handle that has a table,
 * plus an "XDS" item. DROP and CREATE require the name parameter to match a fixed string. They
 * then treat every parameter whose value is "1" as a selection. Group and DTO keys become handles
 * passed to DtoConnect. The XDS key sends DELETE requests to the registry and repository on
 * localhost. The outcome is reported as an XML result element.
 */
package com.melvitro.report;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet implementation class for Servlet: DropCreate
 *
 */
 public class DropCreate extends HttpServlet {
    
	public void destroy() {
		super.destroy();
	}
	public void init() throws ServletException {
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException {
		System.out.println("! doGet");
		try { UserData.getInstance().check( request.getCookies() ); 
	      // On a productive site, if the local host name equals a fixed name, ConfigProps is
	      // switched to non-productive before the request goes on.
	      if( ConfigProps.isProductiveSite() ) {
	         String name = Inet4Address.getLocalHost().getHostName();
	         if( name.equalsIgnoreCase( "devhost.example" ) ) {
	       	  ConfigProps.setProductiveSite( false );
	         }
	      }
	   }
		catch( Exception ex ) {
			response.setContentType("text/xml");
			UserData.getInstance().sendXmlMessage( response.getOutputStream(), ex );
			return;
		}
		Map map = request.getParameterMap();
		String action = this._getMapValue( "action", map );
		
		// Taken once and shared by every branch, then flushed and closed at the end; an
		// unrecognised or missing action leaves the body empty.
		OutputStream out = response.getOutputStream(); 
		try {
			if( "INIT".equalsIgnoreCase( action ) ) {
				response.setContentType("text/xml");
				_init( out );
			}
			else if( "DROP".equalsIgnoreCase( action ) || "CREATE".equalsIgnoreCase( action ) ) {
				response.setContentType("text/xml");
				String name = this._getMapValue( "name", map );
				// Case-insensitive match against a fixed string; on a mismatch only a message is
				// written and nothing is dropped or created.
				if( !"PASSWORD_PLACEHOLDER".equalsIgnoreCase( name ) ) {
					_sendMessage( out, "Wrong Password !" );
				}
				else {
					Iterator it = map.keySet().iterator();
					boolean doXds = false;
					Vector handlesV = new Vector();
					// Every parameter is inspected, but only those with the value "1" count, so
					// action and name are normally skipped; "xds" in any case selects the XDS
					// step.
					while( it.hasNext() ) {
						String key = (String)it.next();
						String value = _getMapValue( key, map );
						System.out.println( "KEY:" + key + " VALUE:" + value );
						if( !"1".equalsIgnoreCase( value ) ) continue;
						if( !key.toUpperCase().equalsIgnoreCase( "XDS" ) ) {
							// key has the form <group>.<dto>
							String[] stra = key.split("\\.");
							// For example "lab.patient" gives group "lab" and DTO "patient"; a
							// selected key without a dot throws here, and the catch below reports
							// it.
							handlesV.addElement( DtoGroupCreatorFac.getCreatorFac( stra[0] ).getDtoCreator(stra[1]).getNewDtoHandle() );
						}
						else doXds = true;
					}
					
					// Table work runs before the XDS step, so if it throws, the XDS databases are
					// not touched.
					if( handlesV.size() != 0 ) {
						if( "DROP".equalsIgnoreCase( action ) ) {
							_dropDB( handlesV );
						}
						else {
							_createDB( handlesV );
						}
					}
					if( doXds ) {
						System.out.println( "ServerPort:" + request.getServerPort() + " localPort:" + request.getLocalPort() );
						System.out.println( "RemotePort:" + request.getRemotePort() );
						if( "DROP".equalsIgnoreCase( action ) ) {
							// Uses this request's scheme and server port, so the XDS calls go back
							// to this server through localhost.
							this.dropXdsDB( request.getScheme(), request.getServerPort() );
						}
						else {
							this.createXdsDB( request.getScheme(), request.getServerPort() );
						}
					}
					// Written only after every selected step has succeeded; any exception jumps to
					// the catch, which reports its message instead.
					_sendMessage( out, "Success" );
				}
			}
		}
		catch( Exception ex ) {
			_sendMessage( out, ex );
			ex.printStackTrace();
		}
		out.flush();
		out.close();
	}
	
	/**
	 * Groups are read by index, and a group that throws is logged and skipped. Handles with a null
	 * or empty table name are left out. A trailing "XDS" item with index -1 lets the client offer
	 * the XDS databases.
	 */
	private void _init(OutputStream out) throws Exception {
		String header = "<?xml version=\"1.0\"?>\n";
		out.write( header.getBytes() );
		header = "<root id=\"1\">\n";
		out.write( header.getBytes() );
		for( int i = 0; i < DtoGroupCreatorFac.size(); i++ ) {
			Vector handlesV;
			String groupName;
			try {
				handlesV = DtoGroupCreatorFac.getCreatorFac(i).getDtoHandlesAsVec();
				groupName = DtoGroupCreatorFac.getCreatorFac(i).getDtoGourpName();
			}
			catch( Exception e ) {
				System.err.println( "DtoGroup not found -> is NULL -> " + e.getMessage() );
				continue;
			}
			
			for( int x = 0; x < handlesV.size(); x++ ) {
   			DTOBaseHandle handl = (DTOBaseHandle)handlesV.elementAt( x );
   			if( handl.getDbtable() == null || handl.getDbtable().length() == 0 ) continue;
	   		String block = "<item name=\"" + groupName + "." + handl.getName() + "\" index=\"" + handl.getDtoDictIndex() + "\"";
	   		block += "></item>\n";
	   		out.write( block.getBytes() );
	   	}
		}
		String block = "<item name=\"" + "XDS" + "\" index=\"-1\"";
   	block += "></item>\n";
   	out.write( block.getBytes() );

   	header = "</root>\n";
   	out.write( header.getBytes() );

	}
	
	/**
	 * A Throwable without a message leaves mess null, and the attribute then reads "null". The
	 * ampersand is replaced first so that the entities added afterwards are not escaped again; for
	 * example a<"b becomes a&lt;&quot;b.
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
	
	private String _getMapValue(String key, Map map) {
		String[] values = (String[])map.get(key);
		if (values == null || values.length != 1) return null;
		return values[0];
	}
	
	private void _dropDB( Vector vecHandles ) 
	throws Exception {
		boolean isDrop = true;
		CreateTables( vecHandles, isDrop );
	}
	
	private void _createDB( Vector vecHandles ) 
	throws Exception {
		boolean isDrop = false;
		CreateTables( vecHandles, isDrop );
	}
	
	/**
	 * Each call opens its own DtoConnect and removes it in finally, even when dropping or creating
	 * fails.
	 */
	private void _callCreate( Vector handles, boolean isDrop ) 
	throws Exception {
		DtoConnect conn = new DtoConnect();
		conn.create();
		try {
			if( isDrop ) conn.dropTables( handles );
			else conn.createTables( handles );
		}
		finally {
			conn.remove();
		}
	}

	
	/**
	 * Sends two DELETE requests with initdb=createdb, first to the registry and then to the
	 * repository. getResponseCode sends each request. A status other than 200 throws, so the
	 * repository is skipped when the registry fails.
	 */
	public void createXdsDB( String prot, int port ) throws Exception {
		
		String location = prot + "://localhost:" + port + "/XDS3/registry?initdb=createdb";
		URL u = new URL( location );
		HttpURLConnection con = (HttpURLConnection) u.openConnection();
      con.setRequestMethod( "DELETE" );
      int stat = con.getResponseCode();
      System.out.println( con.getResponseMessage() );
      con.disconnect();
      if( stat != 200 ) throw new Exception( "createXdsDB: Failed!" );
		
      location = prot + "://localhost:" + port + "/XDS3/repository?initdb=createdb";
		u = new URL( location );
		con = (HttpURLConnection) u.openConnection();
      con.setRequestMethod( "DELETE" );
      stat = con.getResponseCode();
      System.out.println( con.getResponseMessage() );
      con.disconnect();
      if( stat != 200 ) throw new Exception( "createXdsDB: Failed!" );
      
	}
	/**
	 * Same sequence as createXdsDB with initdb=dropdb: registry first, then repository, stopping
	 * at the first status other than 200.
	 */
	public void dropXdsDB( String prot, int port ) throws Exception {
		
		String location = prot + "://localhost:" + port + "/XDS3/registry?initdb=dropdb";
		URL u = new URL( location );
		HttpURLConnection con = (HttpURLConnection) u.openConnection();
      con.setRequestMethod( "DELETE" );
      int stat = con.getResponseCode();
      System.out.println( con.getResponseMessage() );
      con.disconnect();
      if( stat != 200 ) throw new Exception( "dropXdsDB: Failed!" );

      location = prot + "://localhost:" + port + "/XDS3/repository?initdb=dropdb";
		u = new URL( location );
		con = (HttpURLConnection) u.openConnection();
      con.setRequestMethod( "DELETE" );
      stat = con.getResponseCode();
      System.out.println( con.getResponseMessage() );
      con.disconnect();
      if( stat != 200 ) throw new Exception( "dropXdsDB: Failed!" );
      
	}

	/**
	 * Public entry point used by _dropDB and _createDB; isDrop selects dropTables over
	 * createTables.
	 */
	public void CreateTables( Vector vecHandles, boolean isDrop ) 
	throws Exception {
		_callCreate( vecHandles, isDrop );
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		doGet( request, response );
	}
}
