/*
 * Lets a web client browse and manage the store-and-forward queue. doGet dispatches on the type
 * parameter. "initFrwGrp" returns the configured forward groups as an XML list. "reload", "retry"
 * and "delete" all end in load, which streams the filtered queue. For retry and delete, the
 * comma-separated primary keys are first turned into ForwardDto objects and sent to
 * updateOrDelete. The listing runs through _createQR, which builds a Filter from the request
 * parameters in selectGroups and fetches rows through DtoSqlFetcher. It then turns each row into
 * 17 attributes v0 to v16, whose order must match the titles from buildHeader. Any failure is
 * answered as an XML message through UserData.
 */
package com.melvitro.forward;

import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.report.UserData;
import com.melvitro.report.util.HtmlStringMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForwardQ extends HttpServlet {
    public void init() throws ServletException {
    }

    public void destroy() {
        super.destroy();
    }

    /**
     * Gives back the value of a parameter sent exactly once, and null when it is missing or
     * repeated.
     */
    private String _getMapValue(String name, Map map) {
        String arr[] = (String[])map.get(name);
        if (arr != null && arr.length == 1)
            return arr[0];
        else
            return null;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse response) 
    throws ServletException, IOException {

        Map map = req.getParameterMap();

        String type = _getMapValue("type", map);

        System.out.println("doGet mauro SqlServlet ...");
        System.out.println("type : " + type);

        try {
            if ("initFrwGrp".equalsIgnoreCase(type)) {
                
                // The group names are read from configuration on each call, so newly configured
                // groups appear without a restart.
                String[] forwGr = WebCfgLoader.getStoreForwardGroups();
                String[] forwGrNew = new String[2+forwGr.length] ;

                // Two fixed entries go first, e.g. configured {"A","B"} becomes {"", "Default-FG",
                // "A", "B"}, so the client's list offers a blank choice and the default group.
                forwGrNew[0] = "" ; 
                forwGrNew[1] = "Default-FG" ; 
                
                for(int i = 2 ; i < forwGrNew.length ; i++) {
                    forwGrNew[i] = forwGr[i-2] ;
                }
                
                response.setContentType("text/xml");

                OutputStream os = response.getOutputStream();
                writeForwardGroups(forwGrNew, os);
                os.flush();
                os.close();

            } else if ("reload".equalsIgnoreCase(type)) {
                load(map, response);
            } else if ("retry".equalsIgnoreCase(type)) {

                String pks = _getMapValue("pks", map);

                // pks is comma-separated, e.g. "12,15" yields two DTOs. A missing pks makes split
                // throw, and the client gets the error XML.
                String[] strSplit = pks.split(",");

                ArrayList list = new ArrayList();

                for (int i = 0; i < strSplit.length; i++) {
                    ForwardDto forwardDto = new ForwardDto();

                    forwardDto.setPk(strSplit[i]);
                    // Only the primary key and a retry count of 0 are set, so updateWithPks resets
                    // the retry counter of each listed entry.
                    forwardDto.setRetry(0);
                    list.add(forwardDto);
                }

                this.updateOrDelete(true, list);
                // The list is fetched again after the change, so the response already shows the
                // updated queue.
                load(map, response);
            } else if ("delete".equalsIgnoreCase(type)) {
                String pks = _getMapValue("pks", map);

                String[] strSplit = pks.split(",");

                ArrayList list = new ArrayList();

                for (int i = 0; i < strSplit.length; i++) {
                    ForwardDto forwardDto = new ForwardDto();

                    forwardDto.setPk(strSplit[i]);
                    list.add(forwardDto);
                }
                this.updateOrDelete(false, list);
                load(map, response);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            response.setContentType("text/xml");
            // The content type is set before the error is written, so the client always parses an
            // XML reply, even on failure.
            UserData.getInstance().sendXmlMessage(response.getOutputStream(), e);
        }




    }
    
    /**
     * Opens a DtoConnect, updates or deletes the listed DTOs through a ForwardDtoHandle child
     * handle, and removes the connection in finally even when the operation throws. Exceptions
     * reach doGet, which reports them as XML.
     */
    private void updateOrDelete(boolean isUpdate, ArrayList list) throws Exception {
        DtoConnect dtoConnect = new DtoConnect();
        try {
            dtoConnect.create();
            Vector childHandles = new Vector();
            childHandles.addElement(new ForwardDtoHandle());
            if (isUpdate) {
                dtoConnect.updateWithPks(
                    list,
                    childHandles);
                              
            } else {
                            
                dtoConnect.deleteWithPks(
                        list,
                        childHandles);
            }
        } finally {
            dtoConnect.remove();
        }
    }

    /**
     * Shared by reload, retry and delete: it sets the XML content type, writes the listing and
     * closes the stream.
     */
    private void load(Map map, HttpServletResponse response) 
    throws Exception {
        response.setContentType("text/xml");
        OutputStream os = response.getOutputStream();
        _createQR(os, map);

        os.flush();
        os.close();    
    }
    
    public void _createQR(OutputStream os, Map map) throws Exception {
        // fetch first, so that a failure is reported before the list is begun
        ArrayList col = selectGroups(map);
 
        String str = "<?xml version=\"1.0\" ?>\n";
        os.write(str.getBytes());

        // This count drives the attribute loop below, so it must equal the number of titles in
        // buildHeader and the array length in toDisplayForm.
        int cnt = getLen();

        str = "<root colNr=\"" + cnt + "\"";
        os.write(str.getBytes());

        str = buildHeader();
        str = str.concat(">\n");
        System.out.println("header:" + str);
        os.write(str.getBytes());

        for (int i = 0; i < col.size(); i++) {
            ForwardDto forwardDto = (ForwardDto)col.get(i);

            str = "<item ";
            os.write(str.getBytes());
            Object[] objs = toDisplayForm(forwardDto);

            // Attributes are named by position, e.g. j = 3 writes v3="<group>". A null value is
            // written as an empty string.
            for (int j = 0; j < cnt; j++) {
                Object v = objs[j];
                String sv = (v == null ? "" : v.toString());
                str = " v" + j + "=\"" + sv + "\"";
                os.write(str.getBytes());
            }

            str = "></item>\n";
            os.write(str.getBytes());

        }


        str = "</root>\n";
        os.write(str.getBytes());

        os.flush();

    }
    
    private int getLen() {
        return 17;
    }

    /**
     * Gives the column title for each position in the same v0 to v16 order that toDisplayForm
     * fills, so the client can label the row attributes.
     */
    private String buildHeader() {
        String str = "";

        str = str.concat(" v0=\"Pk\"");
        str = str.concat(" v1=\"Type\"");

        str = str.concat(" v2=\"Status\"");
        str = str.concat(" v3=\"Group\"");
        str = str.concat(" v4=\"Dest\"");
        str = str.concat(" v5=\"Creator\"");
        str = str.concat(" v6=\"Called\"");
        str = str.concat(" v7=\"Calling\"");
        str = str.concat(" v8=\"Retry\"");
        str = str.concat(" v9=\"CreationDateTime\"");

        str = str.concat(" v10=\"TouchedDateTime\"");
        str = str.concat(" v11=\"LastError\"");
        str = str.concat(" v12=\"TransactionID\"");
        str = str.concat(" v13=\"InstCnt\"");
        str = str.concat(" v14=\"PatUid\"");
        str = str.concat(" v15=\"StyUid\"");
        str = str.concat(" v16=\"SerUid\"");

        return str;
    }

    /**
     * Maps one ForwardDto onto the 17 display columns. Most fields are copied as they are, the
     * creation time and last error are converted first, and the instance count gets a default.
     */
    private Object[] toDisplayForm(ForwardDto forwardDto) {
        int len = getLen();

        Object[] obj = new Object[len];

        obj[0] = forwardDto.getPk();
        obj[1] = forwardDto.getForwardType();
        obj[2] = forwardDto.getOrderStatus();
        obj[3] = forwardDto.getForwardGroup();
        obj[4] = forwardDto.getDestination();
        obj[5] = forwardDto.getCreationNode();
        obj[6] = forwardDto.getCalled();
        obj[7] = forwardDto.getCalling();
        obj[8] = forwardDto.getRetry();
        obj[9] = forwardDto.getCreationDateTime();

        try {
            // The creation time is read as epoch milliseconds and shown as Date.toString. If it is
            // null, longValue throws, the exception is logged, and obj[9] keeps the raw null
            // value, which is written as "".
            Date date = new Date(forwardDto.getCreationDateTime().longValue());


            obj[9] = date.toString();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        obj[10] = forwardDto.getTouchedDateTime();
        String str = forwardDto.getLastErr();

        if (str != null) {
            HtmlStringMapper hsm = new HtmlStringMapper();
            // The last error text is passed through HtmlStringMapper before it becomes an
            // attribute value.
            str = hsm.mapToHtml(str);
        }

        obj[11] = str;
        obj[12] = forwardDto.getTransactionID();

        // A null instance count is shown as "0" rather than an empty cell.
        if(forwardDto.getInstCnt() != null) {
            obj[13] = forwardDto.getInstCnt().intValue()+"";
        }
        else {
            obj[13] = "0";
        }
        obj[14] = forwardDto.getPatUid();
        obj[15] = forwardDto.getStyUid();
        obj[16] = forwardDto.getSerUid();

        return obj;

    }
    /**
     * Builds a Filter over ForwardDtoHandle from the request's forward_grp, action, status, dst,
     * called, calling, pat, sty and ser parameters. It then fetches every matching ForwardDto
     * through a DtoSqlFetcher and closes the connection whatever happens.
     */
    private ArrayList selectGroups(Map map) throws Exception {

        String forward_grp = _getMapValue("forward_grp", map);

        
        ArrayList alResults = null;
        
        DtoConnect connect = new DtoConnect();
        try {
            ForwardDtoHandle forwardDtoHandle = new ForwardDtoHandle();


            Filter   filtr    = new Filter();

            // numeric arguments are field indices of ForwardDtoHandle
            FilterElement felm = filtr.createFetchResultAndRelation(forwardDtoHandle);
            felm.createOrderBy(5, true);
            
            FilterGroup fgrp = null;
            
            if (forward_grp != null && forward_grp.length() > 0) {
                System.out.println("filter group >" + forward_grp);
                // Any group value containing "Default-FG" is matched with "like"; every other
                // group is matched with "=".
                FilterValue fval = new FilterValue(9, forward_grp.indexOf("Default-FG") != -1 ? "like" : "=",forward_grp);
                fgrp = felm.createORFilterGroup(fval);
            }

            // Each parameter that is present and non-empty adds an equality condition on the given
            // field. For example, with no forward_grp, status="X" and dst="Y", status creates the
            // group and dst is ANDed into it.
            fgrp = addToFilter(_getMapValue("action", map), fgrp, felm, 10);
            fgrp = addToFilter(_getMapValue("status", map), fgrp, felm, 13);
            fgrp = addToFilter(_getMapValue("dst", map), fgrp, felm, 4);
            fgrp = addToFilter(_getMapValue("called", map), fgrp, felm, 7);
            fgrp = addToFilter(_getMapValue("calling", map), fgrp, felm, 8);
            fgrp = addToFilter(_getMapValue("pat", map), fgrp, felm, 18);
            fgrp = addToFilter(_getMapValue("sty", map), fgrp, felm, 2);
            fgrp = addToFilter(_getMapValue("ser", map), fgrp, felm, 3);
            
            
            // The connection is created only after the whole filter has been built, just before
            // the fetch.
            connect.create(1);
            alResults = new DtoSqlFetcher(connect, filtr).all();

            

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is logged and rethrown, so doGet still answers with the error XML. A
            // failure while removing the connection is only logged.
            throw e;
        }
        finally {
            try {
                connect.remove();
            } catch (Exception e1) {
                e1.printStackTrace();
         
            }     
        }
        
        return alResults;
    }
    
    /**
     * Returns the group unchanged for a null or empty value. Otherwise the first condition creates
     * the OR filter group and every later one is ANDed into it, so callers must keep passing the
     * returned group along.
     */
    private FilterGroup addToFilter(String someValue, FilterGroup fgrp, FilterElement felm, int forwardDtoHandelID) {

        if (someValue != null && someValue.length() > 0) {
            System.out.println("filter obj >" + someValue);
            FilterValue fval = new FilterValue(forwardDtoHandelID, "=",someValue);
            if (fgrp == null) {
                fgrp = felm.createORFilterGroup(fval);
            }
            else {
                fgrp.setANDValue(fval);
            }
        }
        return fgrp;
    }
    
    
    /**
     * Writes the group names as items, each with the name as both text and value, inside a
     * ForwardGroups element. The empty first name from doGet becomes an item with blank text and
     * value.
     */
    public void writeForwardGroups(String[] forwGr, OutputStream os) throws Exception
    {

        String str = "<?xml version=\"1.0\" ?>\n";

        os.write(str.getBytes());


        str = "<ForwardGroups id=\"ForwardGroups\">\n";

        os.write(str.getBytes());

        for (int i = 0; i < forwGr.length; i++) {

            str = "<item text=\"" + forwGr[i] + "\" value=\"" + forwGr[i] + "\"></item>\n";
            os.write(str.getBytes());

        }

        str = "</ForwardGroups>\n";
        os.write(str.getBytes());
        os.flush();
    }

    /**
     * POST requests take the same dispatch as GET.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        doGet(req,response);
    }
    

}
