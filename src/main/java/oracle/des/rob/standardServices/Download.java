/*
 * Servlet that sends a repository folder as a zip archive named after the folderName parameter.
 * doGet and doPost collect the request parameters, default recursive to "N", and call download.
 * download builds a DownloadFolder and wraps the response stream in an Adler32 checksum stream, a
 * buffer and a ZipOutputStream. It then sets the headers and lets zipFolder write the entries.
 * doPost catches errors and writes them as a preformatted text message.
 */
package oracle.des.rob.standardServices;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Download Servlet
 */
public class Download extends HttpServlet {

    private String downloadLogfile;
    private String downloadDirectory;

    private String versionLabel = "$x.y 1.1$";

    /**
     * Initialize global variables
     */
    public Download() throws Exception {
            PropMgr p = new PropMgr();
            downloadLogfile = p.p.getProperty("downloadLogfile");
            downloadDirectory=p.p.getProperty("downloadDirectory");
    }
    /**
     * Mediator for servlet downloading a folder as a zip archive
     */
    private void download(HttpServletRequest req, HttpServletResponse res, String folderIvid, String waIrid, 
        String waName, String folderName, String recursive, String cfgIvid) 
        throws ServletException, IOException, Exception {
 
        String contentType = null;

	    // The DownloadFolder constructor takes a pooled connection and chooses between workarea
	    // and configuration selection from these values.
	    DownloadFolder downloadFolder = new DownloadFolder
        ( waName
        , waIrid
        , folderIvid
        , folderName
        , recursive
        , cfgIvid
        );

        // The MIME type is looked up for the name with .zip appended, so folderName "src" asks for
        // "src.zip"; an unmapped name falls back to application/xxx below.
        contentType = getServletContext().getMimeType(folderName+".zip");
        CheckedOutputStream csum = new CheckedOutputStream(res.getOutputStream(), new Adler32());
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(csum));
        if (contentType == null) contentType = "application/xxx";
        res.setContentType(contentType); 

       res.setHeader(
           "Content-Disposition",
           "attachment;filename=\"" 
            + folderName
            + ".zip\""
       );
        
       // An empty path puts the folder's own files at the archive root and its subfolders as
       // top-level entries.
       downloadFolder.zipFolder(out, "");
       
       downloadFolder.release();

       // Closing the ZipOutputStream writes the archive's central directory and flushes the buffer
       // through to the response; without it the archive is incomplete.
       out.close();
  }

 
  //Handle the HTTP Post request
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
  
    ServletOutputStream out = res.getOutputStream();
    String folderIvid = new String("ivid");
    String cfgIvid = new String("ivid");
    String waIrid = new String("waIrid");
    String waName = new String("waName");
    String folderName = new String("folderName");
    String recursive = "N";

    try {
       folderIvid = req.getParameter("ivid");
       folderName = req.getParameter("folderName");
       cfgIvid = req.getParameter("cfgIvid");
       waIrid = req.getParameter("waIrid");
       waName = req.getParameter("waName");
       recursive = req.getParameter("recursive");
       // Any value other than y or Y (zipFolder compares ignoring case) limits the archive to the
       // folder's direct files.
       if (recursive == null) recursive = "N";

       download(req, res, folderIvid, waIrid, waName, folderName, recursive, cfgIvid);
     
    } catch (Exception e) {
      // These headers set the response up as an inline HTML page for the error message.
      res.setContentType("text/html");
      res.setHeader("Content-Disposition","inline");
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
