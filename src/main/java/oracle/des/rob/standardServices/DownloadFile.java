/*
 * Loads one stored file by ivid from the repository and hands its contents to a caller's stream;
 * it can also render an HTML page generated in the database. Each instance takes a pooled
 * connection when constructed. setInputStream then queries the file row and keeps its BLOB stream
 * along with the public name, kind and size fields. returnInputStream copies and closes that
 * stream, and release returns the connection to the pool. renderPLSQLOutput and writeWarning make
 * PL/SQL calls over the same connection.
 */
package oracle.des.rob.standardServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.des.rob.connections.PoolManager;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;

/**
 * Application specific DownloadFile for returning file stream back to the caller.
 */
public class DownloadFile  {

   private Connection connection = null;
   private PoolManager poolManager = null;
   private PrintWriter logWriter;
   public String filename;
   public String filekind;
   public int filesize;

   /**
    * Set by setInputStream and closed by returnInputStream, so each loaded stream can be copied
    * out once.
    */
   private InputStream is = null;
   
   public DownloadFile () {
      init();
   }
   
   public DownloadFile(PrintWriter outWriter) {
      init();
      logWriter = outWriter;
   }
   
   private void log(String message) {
      if (logWriter != null) { 
         logWriter.println(message);
      }
   }

   public void returnInputStream(OutputStream out) throws 
   FileNotFoundException, IOException {
      
    try {
        byte buf[] = new byte [4096];
        int read;

        // Copies in 4096-byte chunks until read returns -1, and leaves the output stream open for
        // the caller.
        while ((read = is.read(buf)) != -1) {
           out.write(buf, 0, read);
        }
    } finally {
        if (is != null)  {
           is.close();
        }    
    }
    return;
   }
   
   public String renderPLSQLOutput(String PLSQLCall)
     throws SQLException {

    String page="";
    OracleCallableStatement ocs = null;
    ArrayDescriptor.createDescriptor("HTPBUFFER", connection);
    // The PL/SQL text goes in as the first argument; the HTP buffer comes back in the second as an
    // HTPBUFFER array of strings.
    ocs = (OracleCallableStatement)connection.prepareCall("{call getbuf.get_htp_buffer(?,?)}");
    ocs.setString(1, PLSQLCall);
    ocs.registerOutParameter(2, Types.ARRAY, "HTPBUFFER");
    ocs.execute();

    ARRAY array = ocs.getARRAY(2);
    String values[] = (String[]) array.getArray();
    ocs.close();
    // collect the page from the first line containing <HTML onwards
    boolean htmlFound = false;
    for (int i=0;i<values.length;i++) {
       if (htmlFound) {
          page = page.concat(values[i]);
       }
       else { 
          if (values[i].indexOf("<HTML") > -1) {
             htmlFound = true;
             page = page.concat(values[i].substring(values[i].indexOf("<HTML")));
          }
       }
    }
    return page;
   }

   /**
    * Obtains a connection from the pool.
    */
   private void init() {
      // On failure the message goes to log, which prints only when a writer was given, and
      // connection stays null.
      try {
        poolManager = PoolManager.getInstance();
        connection = poolManager.getConnection();
      } catch (Exception se) {
       log(se.getMessage());
     }
   }
   
   public String writeWarning(String ivid)
     throws SQLException {
     // Single quotes in the ivid are doubled so it stays inside the string literal, so a'b becomes
     // 'a''b'; a null ivid becomes the text null.
     return(renderPLSQLOutput
        ("cdwp_fil.warn_compressed_file( p_ivid => '" +String.valueOf(ivid).replace("'", "''") +"')"));
   }

   public void setInputStream(String fileIvid) throws 
   SQLException, Exception {
      ResultSet rs = null;
      PreparedStatement ps = null;
      try {
        ps = connection.prepareStatement(
          " select f.name "
          + " , f.contents_blob "
          + " , f.os_timestamp "
          + " , f.crc "
          + " , f.kind "
          + " , f.file_size "
          + " from "
          + " i$sdd_files f "
          + " where    ivid = ?"
        );                                                   
         ps.setString(1, fileIvid);
         rs = ps.executeQuery();
         BLOB reposBlob = null;

         // With several rows the last row's values are kept. With none, is, filename, filekind and
         // filesize keep their previous values (null and 0 on a new instance). getInt returns 0
         // for a NULL file_size.
         while (rs.next()) {
            reposBlob = ((OracleResultSet)rs).getBLOB(2);
            is = reposBlob.getBinaryStream();

            filename  = rs.getString("name");
            filekind  = rs.getString("kind");
            filesize  = rs.getInt("file_size");
	      }
      } catch (Exception e) {
         // Errors are printed to standard output and then rethrown unchanged.
         System.out.println(e.getMessage());
         e.printStackTrace();
         throw e;
      } finally {
         if (ps != null) ps.close();
         if (rs != null) rs.close();
      }
   } // setInputStream

   public void release() {
      if (connection != null) poolManager.freeConnection(connection);
   }  

   /**
    * Runs setInputStream for a fixed ivid and prints the loaded name, the size and the stream
    * object.
    */
   public static void main (String[] args) throws java.sql.SQLException, Exception {
     DownloadFile downloadFile = new DownloadFile();
     System.out.println("Download File");
     downloadFile.setInputStream("696974300180405950931977267979132284");
     System.out.println("Download File "+downloadFile.filename);
     System.out.println("Download Filesize "+downloadFile.filesize);
     System.out.println("Downloaded File  "+downloadFile.is.toString());

   }
}
