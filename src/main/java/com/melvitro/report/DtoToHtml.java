/*
 * Writes the database fields of one DTO to a caller's stream as an XML document with one item
 * element per field. print reads the field definitions from the handle, turns each value into text
 * with convertToPrint, adds the date pattern to the labels of date fields, and marks key fields
 * and unsupported types as disabled. FileServlet also uses convertToPrint on its DICOM names and
 * values.
 */
package com.melvitro.report;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.report.util.HtmlStringMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class DtoToHtml
{
	/**
	 * Returns false only when the upper-cased Java type name contains STRING, INTEGER or DATE. For
	 * example, JAVA.LANG.LONG gives true, so a Long field is marked disabled.
	 */
	private boolean _isDisabled(String type)
	{
		
		if(type.indexOf("STRING")!=-1) return false;
		if(type.indexOf("INTEGER")!=-1) return false;
		if(type.indexOf("DATE")!=-1) return false;
		return true;
	}
	
	/**
	 * Strings go through HtmlStringMapper. Dates become text in the shared DtoForm pattern. Null
	 * and every other object are returned unchanged.
	 */
	public static Object convertToPrint(Object o)
	{
		if(o==null) return o;
		if(o instanceof String)
		{
			String val=(String)o;
			return HtmlStringMapper.mapToHtml(val);
		}
		
		if(o instanceof Date)
		{
			Date val=(Date)o;
			// the shared format is not thread safe
			synchronized(DtoForm.myDateFormat)
			{
				return DtoForm.myDateFormat.format(val);
			}
		}
		return o;

	}
	
	/**
	 * Date types get DtoForm.DateTimeFormat appended in parentheses, followed by a trailing space.
	 * Every other label is returned unchanged.
	 */
	private String _getLabel(String txt,String type)
	{
		
		if(type.indexOf("DATE")==-1)
		{
			return txt;
		}
		return txt+"("+DtoForm.DateTimeFormat+") ";
	}
	
	/**
	 * Returns true only for group 1 with dictionary index 0, 4, 11, 18 or 19. Every other group
	 * gives false, whatever the index.
	 */
	private boolean _askDeleteImages(int dtoindex,int dtoGroup)
	{
		if(dtoGroup!=1) return false;
		if(dtoindex==0)
		{
			return true;
		}
		
		if(dtoindex==4)
		{
			return true;
		}
		
		if(dtoindex==11)
		{
			return true;
		}
		
		if(dtoindex==19)
		{
			return true;
		}
		
		if(dtoindex==18)
		{
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Writes the prolog, a basedto root named after the handle, one item per database field and
	 * the closing tag. It then flushes but does not close the stream, so the caller still owns it.
	 */
	public void print(DTOBaseHandle handl,DtoBase dto,OutputStream out) throws IOException
	{
		
		String name=handl.getName();
		int index=handl.getDtoDictIndex();
		String header="<?xml version=\"1.0\" ?>\n";
		out.write(header.getBytes());
		header="<basedto id=\""+name+"\">\n";//#### root ##
		out.write(header.getBytes());
		
		//TODO Check ASK DELETE
		_askDeleteImages(index,handl.getDtoGroupIndex());
		
		DTOFieldDef fields[]=handl.getFields();
		boolean disable=false;
		for(int i=0;i<fields.length;i++)
		{
			DTOFieldDef fdef=fields[i];
			// Fields that are not database fields are left out of the output entirely.
			if(!fdef.isDbField()) continue;
			Object val=dto.getValue(fdef.getIndex());
			disable = false;
			// Primary and foreign keys are always disabled, whatever their type; for other fields
			// the type test decides.
			if(fdef.isForeign()||fdef.isPrimary())
			{
				disable = true;
			}
			else
			if(_isDisabled(fdef.getJtype().toUpperCase())) 
			{
				disable = true;
			}
			
			//### VALUE ###
			val=convertToPrint(val);
			// A null value is written as an empty value attribute rather than left out.
			if(val==null) val="";
			String label=_getLabel(fdef.getName(),fdef.getJtype().toUpperCase());
			//### VALUE ###
			String block="<item text=\""+label+"\" id=\""+fdef.getIndex()+"\""+
			" value=\""+val+"\" dis=\""+disable+"\""+
			"";
			block=block+
			"></item>\n";
			out.write(block.getBytes("UTF-8"));
		}
		
		header="</basedto>\n";
		out.write(header.getBytes());
		out.flush();
		
		
	}
	
	public static void main(String args[])
	{
	}

}
