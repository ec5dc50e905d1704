/*
 * Servlet that streams one stored file, chosen by the ivid request parameter, back as an
 * attachment. The constructor reads rob.properties and holds one pooled connection for the
 * servlet's life; that connection is used only to re-read the stored name, and destroy returns it.
 * Each request passes from doGet or doPost to doDownLoad. doDownLoad uses a DownloadFile with its
 * own pooled connection to load the row and stream its contents, and releases that connection in
 * its finally block.
 */
package oracle.des.rob.standardServices;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.des.rob.connections.PoolManager;

/**
 * DoReposDownload Servlet
 */
public class DoReposDownload extends HttpServlet {

  private String downloadLogfile;
  private String downloadDirectory;
  private Connection connection = null;
  private PoolManager poolManager = null;
  private String mEncoding;
  
  

  /**
   * Initialize global variables
   */
  public DoReposDownload() throws Exception {
      PropMgr p = new PropMgr();
      downloadLogfile = p.p.getProperty("downloadLogfile");
      downloadDirectory=p.p.getProperty("downloadDirectory");
      poolManager = PoolManager.getInstance();
      connection = poolManager.getConnection();
      // get systems desired encoding
      mEncoding = System.getProperty("file.encoding");
  }
  /**
   * Release the connection kept for the servlet's life
   */
  public void destroy() {
      poolManager.freeConnection(connection);
  }
  /**
   * Mediator for servlet doing inline downloading files
   */
  private void doDownLoad(HttpServletRequest req, HttpServletResponse res, String ivid, String filename
  ) throws ServletException, IOException, Exception {
 
    String contentType = null;
    ServletOutputStream out = res.getOutputStream();

 	  DownloadFile downloadFile = new DownloadFile();
 	  try {
      // Loads the name, kind, size and content stream for the ivid. If no row matches, filekind
      // stays null and the equalsIgnoreCase test below throws, and doPost reports it as a message.
      downloadFile.setInputStream(ivid);
      
	// Files of kind X, Y or Z are not streamed; the response instead carries the HTML page that
	// writeWarning renders from the database.
	if (downloadFile.filekind.equalsIgnoreCase("X") ||
        downloadFile.filekind.equalsIgnoreCase("Y") || 
        downloadFile.filekind.equalsIgnoreCase("Z") ) {
        
      	res.setContentType("text/html"); 
      	out.println(downloadFile.writeWarning(ivid));
        
    }  else {
        
        if (filename != null) {
      	   // A filename request parameter takes precedence over the stored name when choosing the
      	   // MIME type, so filename=report.pdf picks the type mapped to .pdf.
      	   contentType = getServletContext().getMimeType(filename);
        } else {
           contentType = getServletContext().getMimeType(downloadFile.filename);
        }

        if (contentType == null) contentType = "application/xxx";
        res.setContentType(contentType); 
        // The length comes from the stored file_size column, not from the bytes that are copied
        // later.
        res.setContentLength(downloadFile.filesize);
        
        // re-read the stored file name, converted to the system encoding
        ResultSet rs = null;
        PreparedStatement ps = connection.prepareStatement(
            "select name from SDD_FILES "
            + "where ivid= ?"
        );
        ps.setString(1, ivid);
        rs = ps.executeQuery();
        
        while (rs.next()) {
             
             // The name's bytes in the platform default charset are decoded with the file.encoding
             // value read in the constructor. With several matching rows the last one wins; with
             // none, the request's filename is kept.
             filename = new String(rs.getString("name").getBytes(), mEncoding); 
        }
        rs.close();
        ps.close();
        if (filename != null) {
           res.setHeader(
               "Content-Disposition",
               "attachment;filename=\"" 
               + filename
               + "\"");
        } else {
           res.setHeader(
               "Content-Disposition",
               "attachment;filename=\""
               + downloadFile.filename 
               + "\"");
        }   
        downloadFile.returnInputStream(out);
    }
 	  } finally {
     // release the connection back to the pool
     downloadFile.release();
 	  }
  }


  //Handle the HTTP Post request
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

  ServletOutputStream out = res.getOutputStream();
  String ivid = new String("ivid");
  String filename = new String("filename");

  try {
        // getParameter returns null for an absent parameter, which replaces the placeholder values
        // above; doDownLoad then falls back to the stored name.
        ivid = req.getParameter("ivid");
        filename = req.getParameter("filename");
        doDownLoad(req, res, ivid, filename);
     } catch (Exception e) {
        // Any failure is written as a preformatted message into the same output stream, including
        // one that happens after streaming has begun.
        out.println("<PRE>");
        String message = e.getMessage();                          
        out.println("Message : " + message);
        out.println("</PRE>");
     }
  }

  // Handle the Get method the same way.
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       doPost(req, res);
  }   

}
