/*
 * Servlet that takes a multipart upload, stores the file with ReposUpload and answers with an HTML
 * page in the charset read from the odwa_preferences table. The page reports one uploaded file
 * with its size and the elapsed time, runs cdwp_fil.touch_file through the parent frame's doSql on
 * load, and ends with an OK button that calls parent.ok. An UploadException shows only its message
 * and any other exception its stack trace, both HTML-escaped. getCharset and escapeHtml are static
 * helpers that UplCheckinReposFile also calls.
 */
package oracle.des.rob.standardServices;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.des.rob.connections.PoolManager;
import oracle.des.rob.util.MultipartRequest;
import oracle.jdbc.driver.OracleStatement;

public class UploadReposFile extends HttpServlet 
{ private String uploadLogfile ;
  private String downloadDirectory ;

  /**
   * Reads the upload directory from PropMgr properties once, when the container creates the
   * servlet.
   */
  public UploadReposFile()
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
    // An SQLException, which only closing the query resources can raise, leaves the ISO-8859-1
    // default in place.
    try
    { charset = getCharset() ;
    }
    catch (SQLException sqle)
    { if (charset == null) charset = "ISO-8859-1" ;
    }
    res.setContentType("text/html; charset=" + charset);                              
    PrintWriter out = res.getWriter() ;


    // Plain request parameters are read first; multipart fields named Irid, Ivid or waName in any
    // letter case then replace them.
    irid = req.getParameter("Irid");
    ivid = req.getParameter("Ivid");
    waName = req.getParameter("waName");
    folderIrid = req.getParameter("folderIrid") ;
    folderIvid = req.getParameter("folderIvid") ;
    repFilename = req.getParameter("filename") ;
    try 
    { MultipartRequest multi =
                   new MultipartRequest(req, downloadDirectory, System.getProperty("file.encoding"));
    	Date start = new Date() ;
    	Enumeration params = multi.getParameterNames();
    	while (params.hasMoreElements())
    	{ String name = (String)params.nextElement();
    		String value = multi.getParameter(name);
    		if (name.compareToIgnoreCase("Irid") == 0) irid = value ;
    		if (name.compareToIgnoreCase("Ivid") == 0) ivid = value ;
    		if (name.compareToIgnoreCase("waName") == 0) waName = value ;
    	}
      ReposUpload repUpLoad = new ReposUpload() ;
    	repUpLoad.doRepUpload(multi, irid, ivid, waName, folderIrid, folderIvid) ;
    	Date uploadEnd = new Date() ;
    	long uploadTime = uploadEnd.getTime() - start.getTime() ;
    	// Only plain number text reaches the script, e.g. "007" becomes 7; bad input throws before
    	// the page body is written and goes to the failure branch.
    	String ividValue = numericId(ivid) ;
      out.println("<HTML>");
  	  out.println("<BODY  onLoad=\"parent.doSql('begin cdwp_fil.touch_file(" + ividValue + ");end;')\"" + 
  	  		" >") ; 
    	out.println("<TABLE  BORDER=\"0\">");
  	  out.println("<TR><TD WIDTH=\"160\" ><U><B>Upload Complete</B></U></TD>");
  	  out.println("<TD></TD></TR>");
  	  out.println("<TR><TD ALIGN=\"RIGHT\"  WIDTH=\"160\" COLSPAN=2><B>One file uploaded</B></TD></TR>");
  	  out.println("<TR><TD ALIGN=\"RIGHT\"  WIDTH=\"160\" ><B>Size</B></TD>");
  	  out.println("<TD>" + repUpLoad.getLastFileReport() + "</TD></TR>");
  	  out.println("<TR><TD ALIGN=\"RIGHT\"  WIDTH=\"160\" ><B>Time to upload</B></TD>");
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
    catch (UploadException e)
		{ out.println("<FONT face=\"Arial\">");
			// escapeHtml replaces & first so the entities added for < and > are not escaped twice:
			// a<b&c becomes a&lt;b&amp;c.
			out.println(escapeHtml(e.getMessage()));
			out.println("</FONT>");
		}
    catch (Exception e) 
    { out.println("<PRE>") ;
  		StringWriter trace = new StringWriter() ;
  		e.printStackTrace(new PrintWriter(trace)) ;
  		out.print(escapeHtml(trace.toString())) ;
			out.println("</PRE>") ;
 		}
 			// Written after either outcome, so the user can dismiss the frame through parent.ok.
 			out.println("<FORM><TABLE ALIGN=CENTER>");
 			out.println("<TR><TD>") ;
 			out.println("<INPUT TYPE=BUTTON onClick=\"parent.ok()\" VALUE=\"OK\" >");
 			out.println("</TD></TR>") ;
 			out.println("</TABLE></FORM>") ;
  		out.println("</BODY></HTML>") ;
  }

	/**
	 * Get the charset 
	 */
  public static String getCharset() throws SQLException
  { Connection connection = null ;
  	PoolManager poolManager = null ;
  	ResultSet rs = null ;
  	OracleStatement stmt = null ;
  	String charset = null ;
    try
    { poolManager = PoolManager.getInstance() ;
      connection = poolManager.getConnection() ;
      stmt = (OracleStatement)connection.createStatement() ;
      // If several rows match, the last one wins; no row leaves charset null.
      String cmd = "SELECT preference_value FROM odwa_preferences WHERE preference_name='charset'" ; 
      rs = stmt.executeQuery(cmd) ;
      while (rs.next())
      { charset = rs.getString(1) ;
  	  }
  	}
    catch (Exception e)
    { }
    finally
    { if (rs != null) rs.close() ;
      if (stmt != null) stmt.close() ;
      if (connection != null)
      { poolManager.freeConnection(connection) ;
  		}
  	}
  	// A failed or empty lookup falls back to ISO-8859-1, so the result is never null.
  	if (charset == null) charset = "ISO-8859-1" ;
  	return charset ;
 	}

  /**
   * Escape text for the HTML page
   */
  static String escapeHtml(String text)
  { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") ;
  }

  /**
   * Trims and parses as BigDecimal, throwing NumberFormatException on non-numeric text and
   * NullPointerException on null.
   */
  private static String numericId(String id)
  { return new BigDecimal(id.trim()).toPlainString() ;
  }
}
