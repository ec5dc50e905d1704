/*
 * Servlet that receives a multipart upload for a checked-in repository file, stores it with
 * ReposUpload and writes an HTML page giving its size and the elapsed time. The page's onLoad runs
 * cdwp_fil.touch_file for the ivid through the parent frame's doSql and then calls
 * parent.submitCiForm, so the page expects a parent frame that defines both. Any exception, an
 * UploadException included, produces a failure page with the HTML-escaped stack trace.
 */
package oracle.des.rob.standardServices;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.des.rob.util.MultipartRequest;

public class UplCheckinReposFile extends HttpServlet 
{ public static final String VERSION = "$x.y::1.0    $" ;
  private String uploadLogfile ;
  /**
   * Read once from PropMgr properties when the servlet is created, and handed to MultipartRequest
   * as the directory for parsing the upload.
   */
  private String downloadDirectory ;

  public UplCheckinReposFile()
  { PropMgr cp = new PropMgr() ;
  	uploadLogfile = cp.p.getProperty("uploadLogfile") ;
  	downloadDirectory = cp.p.getProperty("downloadDirectory") ;
  }
  
  public void doPost (HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
  { String ivid = new String("ivid") ;
    String irid = new String("irid") ;
    String waName = new String("waName");
    String folderIrid = new String("folderIrid") ;
    String folderIvid = new String("folderIvid") ;
    String repFilename = new String("filename");

    String charset = "ISO-8859-1" ;
    // If getCharset throws SQLException the page keeps the ISO-8859-1 default.
    try
    { charset = UploadReposFile.getCharset() ;
    }
    catch (SQLException sqle) {} 
    res.setContentType("text/html; charset=" + charset);
    PrintWriter out = res.getWriter();
    // Plain request parameters are read first; multipart fields named exactly Irid, Ivid or waName
    // replace them below, while folderIrid and folderIvid come only from here.
    irid = req.getParameter("Irid");
    ivid = req.getParameter("Ivid");
    waName = req.getParameter("waName");
    folderIrid = req.getParameter("folderIrid") ;
    folderIvid = req.getParameter("folderIvid") ;
    repFilename = req.getParameter("filename") ;
    try 
    { MultipartRequest multi =
                   new MultipartRequest(req, downloadDirectory, System.getProperty("file.encoding"));
    	// Timing starts after parsing, so it covers only the repository write.
    	Date start = new Date() ;
    	Enumeration params = multi.getParameterNames();
    	while (params.hasMoreElements())
    	{ String name = (String)params.nextElement();
    		String value = multi.getParameter(name);
    		if (name.compareTo("Irid") == 0) irid = value ;
    		if (name.compareTo("Ivid") == 0) ivid = value ;
    		if (name.compareTo("waName") == 0) waName = value ;
    	}
      ReposUpload repUpLoad = new ReposUpload() ;
    	repUpLoad.doRepUpload(multi, irid, ivid, waName, folderIrid, folderIvid) ;
    	Date uploadEnd = new Date() ;
    	long uploadTime = uploadEnd.getTime() - start.getTime() ;
    	// numericId turns the ivid into plain number text, e.g. " 42 " gives 42 and 1E3 gives
    	// 1000; a non-numeric or missing ivid throws and ends on the failure page.
    	String ividValue = numericId(ivid) ;
      out.println("<HTML>");
  	  out.println("<BODY  onLoad=\"parent.doSql('begin cdwp_fil.touch_file(" + ividValue + ");end;')" +
  	           ";parent.submitCiForm()\""+ " >"); 
      out.println("<TABLE  BORDER=\"0\">");
  	  out.println("<TR><TD ALIGN=\"RIGHT\"  WIDTH=\"160\" ><U><B>Upload Complete</B></U></TD>");
  	  out.println("<TD></TD></TR>");
  	  out.println("<TR><TD ALIGN=\"RIGHT\"  WIDTH=\"160\" ><B>File Uploaded</B></TD>");
  	  out.println("<TD>" + repUpLoad.getLastFileReport() + "</TD></TR>");
  	  out.println("<TR><TD ALIGN=\"RIGHT\"  WIDTH=\"160\" ><B>Time to upload</B></TD>");
  	  // Integer division to tenths, then one decimal: 2345 ms gives 23, then 2.3 seconds.
  	  out.println("<TD>" + uploadTime/100/10.0f + " seconds</TD></TR>");

  	  out.println("</TABLE>");
  	  
			Enumeration files = multi.getFileNames();
    	while (files.hasMoreElements())
    	{ String name = (String)files.nextElement();
    		String filename = multi.getFilesystemName(name);
    		String type = multi.getContentType(name);
    		File f = multi.getFile(name);
    		f.getCanonicalPath() ;
     	}
    } 
    catch (Exception e) 
    { out.println("<HTML>") ;
	    out.println("<BODY>") ;
	    out.println("<H1>Upload of File has failed</H1>") ;
	    out.println("<PRE>") ;
  		StringWriter trace = new StringWriter() ;
  		e.printStackTrace(new PrintWriter(trace)) ;
  		out.print(UploadReposFile.escapeHtml(trace.toString())) ;
			out.println("</PRE>") ;
		}
  		// Printed after either branch, closing the page.
  		out.println("</BODY></HTML>") ;
  }

  private static String numericId(String id)
  { return new BigDecimal(id.trim()).toPlainString() ;
  }
}
