/*
 * Serves XML listings, header dumps and JPEG thumbnails of archived DICOM files. doGet first
 * checks the request cookies through UserData, then picks a path by the action parameter. SELECT
 * runs _query, which lists the instance files and frames of a series or an instance. IMAGE runs
 * _fetchImage and storeIcon, which decode one frame and scale it down. DUMP runs _dump, which
 * writes every header element. Before any file is read, _checkInArchive checks that its path lies
 * under a file-location directory in the database. The tag dictionary, the DTO creator factory and
 * the static image reader provider are shared by all requests.
 */
package com.melvitro.report;

import com.spirit.generalpurpose.image.ImageIOUtil;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.FLTsxInstanceList;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.reader.DataSetReader;
import com.melvitro.report.util.HtmlStringMapper;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.TagDictionary;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4cheri.dict.DictionaryFactoryImpl;
import org.dcm4cheri.imageio.plugins.DcmImageReaderSpi;

public class FileServlet extends HttpServlet {
 

    
  public void destroy() {
    super.destroy(); 
  }
  
  /**
   * For a Throwable, prints the stack trace and uses its message; any other object is cast to
   * String. The text is HTML-mapped into the mess attribute of an empty result element.
   */
  private void _sendMessage(OutputStream out,Object o) throws IOException
  {
  	String mess="";
  	if(o instanceof Throwable)
  	{
  		((Throwable)o).printStackTrace();
  		mess=((Throwable)o).getMessage();
  	}
  	else
  	{
  		mess=(String)o;
  	}
	
  	String header="<?xml version=\"1.0\"?>\n";
    out.write(header.getBytes());
  	header="<result mess=\""+HtmlStringMapper.mapToHtml(mess)+"\">\n</result>";
  	System.out.println("MESS:"+header);
  	out.write(header.getBytes());
  	
  }
  
  
  /**
   * Authentication runs first. If it fails, an XML message is written and the method returns
   * before any parameter is read. Once the check passes, the response stream is always flushed and
   * closed at the end, even after an error.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
  	
  	try
  	{
  		UserData.getInstance().check(request.getCookies());
  	}
  	catch(Exception ex)
  	{
  		response.setContentType("text/xml");
  		UserData.getInstance().sendXmlMessage(response.getOutputStream(),ex);
  		return;
  	}
  	 
    // Each parameter maps to a String array, which is why _getMapValue is used to pick out single
    // values.
    Map map = request.getParameterMap();

    String action=_getMapValue("action",map);
    OutputStream out=response.getOutputStream();
    
   try
   {
	   // equalsIgnoreCase on a null or unknown action returns false, so such requests get an empty
	   // body.
	   if("SELECT".equalsIgnoreCase(action))
	    {
	    	
	    	String id=_getMapValue("id",map);	
	    	
	    	response.setContentType("text/xml");
			// The id must look like Name:pk; _query splits it at the first colon.
			_query(id,out);
	    	
	    }
	    else
	    if("IMAGE".equalsIgnoreCase(action))
	    {
	    	String url=_getMapValue("url",map);	
	    	String w=_getMapValue("w",map);	
	    	String h=_getMapValue("h",map);
	    	String indexS=_getMapValue("index",map);	
	    	
	    	response.setContentType("image/jpeg");
	    	// The url is a file path; missing or unparsable index, w and h values fall back to 0,
	    	// 128 and 128.
	    	_fetchImage(url,indexS,w,h,out);
	    }
	    else
	    if("DUMP".equalsIgnoreCase(action))
	    {
	    	String url=_getMapValue("url",map);	
	    	
	    	response.setContentType("text/xml");
	    	_dump(url,out);
	    }
   }
   catch(Exception ex)
   {
   	
   	// Every failure in an action ends up here and is reported as an XML result message.
   	response.setContentType("text/xml");
   	_sendMessage(out,ex);
   	ex.printStackTrace();
   }
  	
    
    out.flush();
    out.close();
    
  }
  
  // The file must lie in the folder of one of the archive's file locations
  private void _checkInArchive(File file) throws Exception
  {
  	// Canonical paths resolve ".." and links, so /arch/../etc/x is compared as /etc/x.
  	String path=file.getCanonicalPath();
  	DtoConnect conn=new DtoConnect();
  	conn.create(1);
  	try
  	{
  		Filter f=new Filter();
  		// Fetches every row of creator 18's DTO type. Each row is cast to FileLocationDto, and its
  		// field 2 is read as a directory.
  		f.createFetchResultAndRelation(archCreaFac.getDtoCreator(18).getNewDtoHandle());
  		ArrayList list=new DtoSqlFetcher(conn,f).all();
  		for(int i=0;i<list.size();i++)
  		{
  			String dir=(String)((FileLocationDto)list.get(i)).getValue(2);
  			// The separator is appended so that /data/arch2/x does not match the directory
  			// /data/arch.
  			if(dir!=null&&path.startsWith(new File(dir).getCanonicalPath()+File.separator)) return;
  		}
  	}
  	finally
  	{
  		// The connection is removed whether the check returns, throws or falls through.
  		conn.remove();
  	}
  	// Reached only when no location matched, and also when the location list is empty.
  	throw new Exception("File is not in the archive: "+file.getPath());
  }
  
  /**
   * Returns a value only when the key appears exactly once. A repeated parameter such as w=1&w=2
   * gives null, so callers use their defaults.
   */
  private String _getMapValue(String key,Map map)
  {
  	String[] values=(String[])map.get(key);
  	if(values!=null&&values.length==1) return values[0];
  	return null;
  }
  
  /**
   * Null, empty or unparsable text gives def. For example, "abc" with def 128 gives 128 after the
   * parse error is printed.
   */
  private int _paseString(String s,int def)
  {
  	int i=def;
  	if(s!=null&&s.length()>0)
  	{
  		try
  		{
  			i=Integer.parseInt(s);
  		}
  		catch(Exception ex)
  		{
  			ex.printStackTrace();
  		}
  		
  		return i;
  	}
  	return i;
  }
  
//VRs TAGS NAMES LENGTS VALS
  private DictionaryFactoryImpl dictfac=new DictionaryFactoryImpl();
  private TagDictionary  tagdict=dictfac.getDefaultTagDictionary();

  /**
   * Writes one item per element of ds and recurses into sequence items with cnt+1. Nested tags get
   * one "&gt;" per level, so a tag two levels deep is written as "&gt;&gt;" followed by the tag.
   */
  private void _dumpDataSet(Dataset ds,int cnt,OutputStream out,SpecificCharacterSet charSet) throws Exception
  {
	  
	    Iterator it = ds.iterator();

		 while (it.hasNext()) 
		 {
	
		        DcmElement key = (DcmElement) it.next();
		        
		        //Skip PixelData
		        if(Tags.PixelData==key.tag()) continue;
		        
		        String tag=Tags.toString(key.tag());
		        
		        TagDictionary.Entry entry=tagdict.lookup(key.tag());
		        // Tags missing from the default dictionary are labelled unknown.
		        String name=(entry!=null) ? entry.name : "unknown";
		        String vr=VRs.toString(key.vr());
		        String val="";
		        
		        // Sequence elements carry no value of their own; their items follow as separate,
		        // deeper items.
		        if(key.vr()==VRs.SQ)
		        {
		        	val="";
		        }
		        else
		        {
		        	val=key.getString(charSet);
		        }
		        
		        // Both the value and the dictionary name are HTML-mapped before they go into
		        // attributes.
		        val=(String)DtoToHtml.convertToPrint(val);
		        name=(String)DtoToHtml.convertToPrint(name);
		        
		        // A null value is written as a single space.
		        if(val==null) val=" ";
		        if(cnt>0)
		        {
		        	String space="";
		        	for(int lw=0;lw<cnt;lw++)
		        	{
		        		space=space.concat("&gt;");
		        	}
		        	tag=space.concat(tag);
		        }
		        
		        String block="<item tag=\""+tag+"\" name=\""+name+"\" val=\""+val+"\" vr=\""+vr+"\"";
			    block=block+
			    "></item>\n";
			    
			    out.write(block.getBytes("UTF-8"));
			    
			    if(key.vr()==VRs.SQ)
			    {
			    	// For a sequence, vm gives the item count. Null items are skipped.
			    	for(int i=0;i<key.vm(charSet);i++)
			    	{
			    		Dataset keyItem=key.getItem(i);
			    		if(keyItem!=null)
			    		{
			        		_dumpDataSet(keyItem,cnt+1,out,charSet);
			    		}
			    	}
			    	
			    }
		 }
		 
  }
  
  
  /**
   * Checks the path against the archive before opening it, then writes the file meta elements
   * followed by the data set, all inside one root element.
   */
  private void _dump(String url,OutputStream out) throws Exception
  {
	  _checkInArchive(new File(url));
	  FileInputStream filein=new FileInputStream(url);
      try
      {
	      BufferedInputStream in=new BufferedInputStream(filein);
		  DataSetReader dSReader=new DataSetReader();
		  
	     // Tags.PixelData is passed to the reader here, and _dumpDataSet also skips that tag.
	     Dataset ds= dSReader.readDataSet(in,Tags.PixelData);
	     // The input is closed as soon as the data set is read. Setting it to null keeps the
	     // finally block from closing it a second time.
	     filein.close();
	     filein=null;
	     
	     
	     // The data set's character set is used to decode the string values of both the meta
	     // elements and the data set.
	     SpecificCharacterSet charSet=ds.getSpecificCharacterSet();
	
	     FileMetaInfo fm=ds.getFileMetaInfo();
	     
	    String header="<?xml version=\"1.0\"?>\n";
	    out.write(header.getBytes());
	    
	    header="<root id=\"1\">\n";//#### root ##
	    out.write(header.getBytes());
	     
	     
	     // Meta elements are written as returned by getString, without convertToPrint, and no
	     // pixel data check is made here.
	     if(fm!=null)
	     {
	    	  Iterator it = fm.iterator();

			 while (it.hasNext()) 
			 {
		
			        DcmElement key = (DcmElement) it.next();
			        
			        String tag=Tags.toString(key.tag());
			        
			        TagDictionary.Entry entry=tagdict.lookup(key.tag());
			        String name=(entry!=null) ? entry.name : "unknown";
			        String vr=VRs.toString(key.vr());
			        String val=key.getString(charSet);
			        String block="<item tag=\""+tag+"\" name=\""+name+"\" val=\""+val+"\" vr=\""+vr+"\"";
				    block=block+
				    "></item>\n";
				    out.write(block.getBytes());
			 }
	     }    
	     
	     try
	     {
	    	 // A failure is logged and then passed on to doGet, which writes the error message.
	    	 _dumpDataSet(ds,0,out,charSet);
	     }
	     catch(Exception ex)
	     {
	    	 ex.printStackTrace();
	    	 throw ex;
	     }
	     
	     
		    
		    header="</root>\n";
		    out.write(header.getBytes());
      }
      finally
      {
      	  if(filein!=null)filein.close();
      }
  }
  
  
  /**
   * The index defaults to frame 0 and the size to 128 by 128. The archive check runs before
   * storeIcon opens the file.
   */
  private void _fetchImage(String url,String indexS,String wS,String hS,OutputStream out) throws Exception
  {
  	
  	int index=_paseString(indexS,0);
  	int w=_paseString(wS,128);
  	int h=_paseString(hS,128);
  	
  	try
  	{
  		System.out.println("url:"+url);
  		File file=new File(url);
  		_checkInArchive(file);
  		storeIcon(file,w,h,out,index);
  		
  		
  	}
  	catch(Exception ex)
  	{
  		ex.printStackTrace();
  		throw ex;
  	}
  	
  }

  /**
   * Only authenticates and logs the parameter map. On success nothing is written to the response.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    
    try
  	{
  		UserData.getInstance().check(request.getCookies());
  	}
  	catch(Exception ex)
  	{
  		response.setContentType("text/xml");
  		UserData.getInstance().sendXmlMessage(response.getOutputStream(),ex);
  		return;
  	}
    
    System.out.println("doPost:!");
    Map map = request.getParameterMap();
    System.out.println("MAP:"+map);
    
  }
  
  
  /**
   * Shared by _query and _checkInArchive to create DTO handles by dictionary index.
   */
  private DtoCreatorFacArchive archCreaFac=new DtoCreatorFacArchive();

  /**
   * Splits id at the first colon, so "SeriesDto:42" gives name SeriesDto and pk 42. An id with no
   * colon makes substring(0,-1) throw, and a null id throws too; doGet then turns either into an
   * error message.
   */
  private void _query(String id,OutputStream out) throws Exception
  {
  	
  	int pos=id.indexOf(":");
  	String name=id.substring(0,pos);
  	String pk=id.substring(pos+1);
  	
  	String header="<?xml version=\"1.0\"?>\n";
    out.write(header.getBytes());
    
    header="<root pk=\""+HtmlStringMapper.mapToHtml(pk)+"\">\n";//#### root ##
    out.write(header.getBytes());
    
    
    
    // Any other name yields an empty root element.
    if(name.equalsIgnoreCase("SeriesDto")||
     name.equalsIgnoreCase("InstanceDto"))
    {
	    DtoConnect conn=new DtoConnect();
	    conn.create(1);
	        try
	        {
	    	//get Path .. Seriesname
	        	
	        DTOBaseHandle flhandl=archCreaFac.getDtoCreator(18).getNewDtoHandle();
	        DTOBaseHandle styhandl=archCreaFac.getDtoCreator(4).getNewDtoHandle();
	        DTOBaseHandle serhandl=archCreaFac.getDtoCreator(11).getNewDtoHandle();
	        DTOBaseHandle insthandl=archCreaFac.getDtoCreator(19).getNewDtoHandle();
	        
		    Filter f=new Filter();
		    styhandl.addToTmpReturnFields(2);
		    f.createFetchResultAndRelation(styhandl);
		    
		    
		    // Study, series, file-location and instance handles are chained into one fetch. Only
		    // the handle whose type was named gets the filter field 0 = pk.
		    FilterElement felSer = f.createFetchResultAndRelation(serhandl);
		    if(name.equalsIgnoreCase("SeriesDto"))
		    {
		    	FilterValue fvSer=new FilterValue(0,"=",pk);
		    	FilterGroup fgSer=f.createFG(fvSer);
			 	felSer.createANDFilterGroup(fgSer);
		    }
		    
		    f.createFetchResultAndRelation(flhandl);
		    
		    FilterElement felIns = f.createFetchResultAndRelation(insthandl);
		    if(name.equalsIgnoreCase("InstanceDto"))
		    {
		    	FilterValue fvIns=new FilterValue(0,"=",pk);
		    	FilterGroup fgIns=f.createFG(fvIns);
			 	felIns.createANDFilterGroup(fgIns);
		    }
		    
		    // Instances are ordered by field 2 of the instance handle.
		    felIns.createOrderBy(2,true);
		    
		    
		    DtoSqlFetcher fetcher=new DtoSqlFetcher(conn,f);
		    // fetcher.next returns study DTOs until it returns null, and each study is printed in
		    // turn.
		    do
		    {
		    	StudyDto stydto=(StudyDto)fetcher.next();
		    	if(stydto==null) break;
		    	_print(stydto,out);
		    }
		    while(true);
	    }
	    finally
	    {
	    	// A failure while removing the connection is only logged, so it cannot replace an
	    	// exception thrown by the fetch.
	    	try
	    	{
	    		conn.remove();
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	}
    
    header="</root>\n";//#### root ##
  	out.write(header.getBytes());
    
  }
  
  
  /**
   * Uses the first series of the study and maps each SOP instance UID to its candidate file
   * locations. For each instance it picks a location, then writes one item per frame.
   */
  private void _print(StudyDto stydto,OutputStream out) throws Exception
  {
  	
  	SeriesDto serdto=(SeriesDto)stydto.getSeries().get(0);
  	
  	ArrayList listTsxOrder=new ArrayList();
  	listTsxOrder.add("1.2.840.10008.1.2.1");
  	listTsxOrder.add("1.2.840.10008.1.2");
  	
  	// The two UIDs in listTsxOrder and the third UID are passed to getFLTsxInstanceMap unchanged,
  	// as given here.
  	HashMap mapFLTsxInstances=serdto.getFLTsxInstanceMap(listTsxOrder,"1.2.840.10008.1.2.4.70",true);
  	ArrayList list=serdto.getInstances();
  	for(int i=0;i<list.size();i++)
  	{
  		InstanceDto instdto=(InstanceDto)list.get(i);
  		
  		FLTsxInstanceList fLTsxInstanceList=(FLTsxInstanceList)mapFLTsxInstances.get(instdto.getSopInstanceUID());
		if(fLTsxInstanceList==null)
		{
			throw new Exception("FLTsxInstanceList for instacne >"+instdto.getSopInstanceUID()+"< is null !! no Fl found !!");
		}
		File file=null;
		// Locations are tried in order. An http path or a missing local file moves on to the next
		// one, and the first existing local file ends the loop. If none fits, file keeps the last
		// candidate tried.
		for(int j=0;j<fLTsxInstanceList.size();j++)
		{
			FLTsxInstanceListItem itemLocation=fLTsxInstanceList.getLocation(j);
			file=itemLocation.getDto().toFile(instdto);
			
			if(file.getPath().startsWith("http"))
			{
				System.out.println("FileSevlet http reference '"+file.getPath()+"' try next location ..");
			}
			else
			{
				
				if(!file.exists())
				{
					System.out.println("FileSevlet ... file not found "+file.getAbsolutePath()+" \n try next location ...");
					continue;
				}
				break;
			}
			
			
		}
  		
  		
  	
  		String id=instdto.getSopInstanceUID();
  		String url=null;
  		// Http references are written as they are; local files are written as absolute paths.
  		if(file.getPath().startsWith("http"))
  		{
  			url=file.getPath();
  		}
  		else
  		{
  			url=file.getAbsolutePath();
  		}
  		
  		// Falls back to one frame when the count cannot be read or is zero or negative. For
  		// example, 3 frames give items with index 0, 1 and 2.
  		int num=1;
  		try
  		{
   	 		num=instdto.getNumberOfFramesIntValue();
  		}
  		catch(Exception e)
  		{
  			
  		}
   	 	if(num<=0) num=1;
  		for(int lw=0;lw<num;lw++)
  		{
  			String block="<item id=\""+id+"\" url=\""+url+"\" index=\""+lw+"\" sty=\""+stydto.getStudyUID()+"\" ser=\""+serdto.getSeriesUID()+"\"";
		    block=block+
		    "></item>\n";
		    out.write(block.getBytes());
  		}
  	}
  }
  
  
  public void init() throws ServletException  {
     System.out.println("INIT *********** ");
  }

  /**
   * Static and shared, and it creates a new reader on each call.
   */
  private static ImageReaderSpi readerSpi = new DcmImageReaderSpi();
  
  
  /**
   * Synchronized, so only one frame per servlet instance is decoded at a time. The frame is read
   * at a reduced scale and encoded as JPEG straight into out.
   */
  private synchronized void storeIcon(File image,int w,int h,OutputStream out,int index)throws IOException,Exception 
  {
    BufferedImage bi = null;
    ImageInputStream iis;
    int iconMaxWidth=w;
    int iconMaxHeight=h;
    
    iis = new FileImageInputStream(image);
    try {
        ImageReader reader = readerSpi.createReaderInstance();
        reader.setInput(iis, false);
        // Passing true makes the reader count every frame before a frame is read by index.
        reader.getNumImages(true);
            int imageWidth = reader.getWidth(index);
            int imageHeight = reader.getHeight(index);
            ImageReadParam param = reader.getDefaultReadParam();
            // subsample so the frame fits into the requested icon size
            if (imageWidth > iconMaxWidth || imageHeight > iconMaxHeight) {
                // A 512x512 image with a 128x128 limit gives 1+max(3,3)=4, so 128x128 is read. A
                // 600x300 image gives 1+max(4,2)=5, so 120x60 is read. The offsets of
                // subsampling/2 shift the sampling grid off the first row and column.
                int subsampling = 1 + 
                        Math.max((imageWidth - 1) / iconMaxWidth, (imageHeight - 1) / iconMaxHeight);
                param.setSourceSubsampling(subsampling, subsampling, subsampling/2, subsampling/2);
            }
            bi = reader.read(index, param);
            try {
                ImageIOUtil.encodeJPEG(out, bi, -1);
            } finally {
                // The decoded image is flushed even if encoding fails.
                bi.flush();
                bi = null;
            }
    } finally {
        try {
            // Errors on close are ignored, so they cannot hide the result of the read.
            iis.close();
        } catch (IOException ignore) {}
    }
  }
  

}
