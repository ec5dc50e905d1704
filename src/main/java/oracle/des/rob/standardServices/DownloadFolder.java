/*
 * Writes the files of a repository folder, and optionally all of its subfolders, into a caller's
 * ZipOutputStream. The constructor takes a pooled connection and records the folder, workarea and
 * configuration values. zipFolder then adds the folder's files through addFolderFiles and, when
 * recursion is requested, walks the subfolders depth-first through addFolderFolders, which calls
 * itself for each child. Both query methods select by configuration membership when a
 * configuration ivid is set, and by the workarea context otherwise. The static logWriter and
 * startTime are shared by all instances, so each construction resets the log clock.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.des.rob.connections.PoolManager;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.BLOB;

/**
 * Folder Download Business Logic Wrapper returning zipped file stream back to the caller.
 */
public class DownloadFolder {


  private String versionLabel = "$x.y 1.2$";

   /**
    * Static, so a writer passed to the PrintWriter constructor becomes the log target for every
    * instance until another one replaces it.
    */
   private static PrintWriter logWriter;
   public String filename;
   public String filekind;
   public int filesize;
   private InputStream is = null;
   /**
    * Reset by every init, so log prints the milliseconds elapsed since the most recent
    * construction.
    */
   public static long startTime;

   private Connection connection = null;
   private PoolManager poolManager = null;
     
   private String workareaName;
   private String workareaIrid;
   private String folderIvid;
   private String configurationIvid;
   private String folderName;
   private String processRecursively;    
   private String mEncoding;
   
   public DownloadFolder(  String waName
                         , String waIrid
                         , String folIvid
                         , String folderName
                         , String recursive
                         , String cfgIvid
                         ) throws SQLException {
      init(   waName
            , waIrid
            , folIvid
            , folderName
            , recursive
            , cfgIvid
      );
   }
   
   public DownloadFolder(  PrintWriter outWriter
                         , String waName
                         , String waIrid
                         , String folIvid
                         , String folderName
                         , String recursive
                         , String cfgIvid
                         ) throws SQLException {
      logWriter = outWriter;
      init(   waName
            , waIrid
            , folIvid
            , folderName
            , recursive
            , cfgIvid
            );
   }
  
   private void init(  String waName
                     , String waIrid
                     , String folIvid
                     , String folName
                     , String recursive
                     , String cfgIvid
                     ) throws SQLException {
      // get systems desired encoding, used for file names
      mEncoding = System.getProperty("file.encoding");
      startTime = System.currentTimeMillis();
      this.poolManager = PoolManager.getInstance();
      this.connection = poolManager.getConnection();

      // a workarea name, when given, is kept along with the irid
      if (waName != null && !waName.equals(""))  {
          this.workareaIrid = waIrid;
          this.workareaName = waName;
      } else if (waIrid != null && !waIrid.equals("")) {
          this.workareaIrid = waIrid;
      }
 
      this.folderIvid          = folIvid;
      this.folderName          = folName;
      this.configurationIvid   = cfgIvid;
      // zipFolder calls equalsIgnoreCase on this value, so it must not be null.
      this.processRecursively  = recursive;
   }
   
   private static void log(String message) {
      // For example, 250 ms after construction the message "x" prints as "250x" on the writer and
      // "250 - x" on standard output.
      long running = System.currentTimeMillis() - startTime;
      if (logWriter != null) { 
         logWriter.println(running + message);
      } else {
         System.out.println(running + " - " + message);
      }
   }

   /**
    * Closes the input in its finally block but never the output, so the zip stream stays open for
    * the next entry.
    */
   public static void returnInputStream(InputStream is,OutputStream out)
     throws FileNotFoundException, IOException {
     try {
        byte buf[] = new byte [4096];
        int read;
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
   
   /**
    * Returns the stream of the last file added by addFolderFiles, or null before any file has been
    * added.
    */
   public InputStream getInputStream() {
      return is;
   }
   
   
   public void setWorkarea(String waName) throws SQLException { 
  
      OracleCallableStatement ocs = null;
      
      // Calls jr_context.set_workarea with the workarea name on this instance's connection.
      ocs = (OracleCallableStatement)connection.prepareCall("{call jr_context.set_workarea(?)}");
      ocs.setString(1, waName);
      ocs.execute();
      ocs.close();
   }


   public String getWaIrid(String waName) throws SQLException {
      ResultSet rs = null;
      PreparedStatement ps = null;
      String lWorkareaIrid = null; 
      ps = connection.prepareStatement(
               " select to_char(wa.irid) irid "
               + " from "
               + "   sdd_workareas wa "
               + " where "
               + "  wa.name = ?"
      );                                                   
      ps.setString(1, waName);
      rs = ps.executeQuery();
      // The query converts the irid to text with to_char. If several workareas share the name the
      // last irid wins; with none the result is null.
      while (rs.next()) {
        // get workarea_irid
        lWorkareaIrid = rs.getString("irid");
      }

      return lWorkareaIrid;
   }

   public void setWorkareaByIrid(String waIrid) throws SQLException { 
  
     try {
         OracleCallableStatement ocs = null;
      
         // A failing SQL call is logged with its message, state and error code, then replaced by a
         // generic SQLException. Any other exception is only logged and not rethrown.
         ocs = (OracleCallableStatement)connection.prepareCall("{call cdwpbase.setWorkareaByIrid(?)}");
         ocs.setString(1, waIrid);
         ocs.execute();
         ocs.close();
     } catch (SQLException s) {
         log(s.getMessage());
         log(s.getSQLState());
         log("Error code "+s.getErrorCode());
         throw new SQLException("Failed to set Workarea");
     } catch (Exception e) {
         log("Exception in setWorkarea "+e.getMessage());
     } 
   }
 
   public void addFolderFiles( ZipOutputStream out
                             , String path
                             , String folIvid
                             ) throws SQLException, Exception {
      ResultSet rs = null;
      PreparedStatement ps = null;
      try {

         // Configuration mode selects files that belong to both the folder and the configuration;
         // otherwise it selects the folder's files visible in the workarea context for
         // workareaIrid. Both modes sort by name and exclude kinds X, Y and Z, which are the kinds
         // DoReposDownload answers with a warning page.
         if (configurationIvid != null && !configurationIvid.equals("")) {
            ps = connection.prepareStatement(
               " select f.name "
               + " , f.contents_blob "
               + " , f.os_timestamp "
               + " , f.crc "
               + " , f.kind "
               + " , f.file_size "
               + " from "
               + " ci_primary_access_files f "
               + " , i$sdd_configuration_members cm "
               + " , i$sdd_folder_members fm "
               + " where  fm.parent_ivid = "
               + "?"
               + " and    fm.member_object = f.irid "
               + " and    cm.config_ivid = " 
               + "?"
               + " and    cm.object_ivid =  f.ivid "
               + " and    f.kind not in ('X','Y','Z') "
               + " order by f.name "
            );
            ps.setString(1, folIvid);
            ps.setString(2, configurationIvid);
         } else {
           ps = connection.prepareStatement(
               " select f.name "
               + " , f.contents_blob "
               + " , f.os_timestamp "
               + " , f.crc "
               + " , f.kind "
               + " , f.file_size "
               + " from "
               + " ci_primary_access_files f "
               + " , i$sdd_folder_members fm "
               + " , i$sdd_wa_context wac "
               + " where  fm.parent_ivid = "
               + "?"
               + " and    fm.member_object = f.irid "
               + " and    f.ivid         = wac.object_ivid "
               + " and    f.kind not in ('X','Y','Z') "
               + " and    wac.workarea_irid = "
               + "?"
               + " order by f.name "
               );
           ps.setString(1, folIvid);
           ps.setString(2, workareaIrid);
      }

      rs = ps.executeQuery();
      BLOB reposBlob = null;

      while (rs.next()) {

         // getBLOB returns null for a NULL column, and such rows produce no zip entry.
         reposBlob = ((OracleResultSet)rs).getBLOB(2);

         // skip files without contents_blob
         if (reposBlob == null) continue;

         is = reposBlob.getBinaryStream();

         // The name's bytes in the platform default charset are decoded again with the
         // file.encoding value read in init.
         filename = 
              new String
                  (rs.getString("name")
                    .getBytes()
                  , mEncoding);

         filekind  = rs.getString("kind");
         filesize  = rs.getInt("file_size");

         // putNextEntry closes any entry still open, so each file becomes one entry named path
         // plus file name; path "docs\" and "a.txt" give "docs\a.txt".
         out.putNextEntry(new ZipEntry(
                            path 
                            + filename 
         ));
         // Copies the BLOB contents into the current entry, then closes the BLOB stream.
         returnInputStream(is,out);
      }
    } catch (Exception e) {
         log(e.getMessage());
         e.printStackTrace();
         throw e;
    } finally {
       // The statement and then the result set are closed even when an entry fails; the error
       // itself was already logged and rethrown.
       if (ps != null) ps.close();
       if (rs != null) rs.close();
    }
   } // addFolderFiles
 
   public void addFolderFolders(  ZipOutputStream out
                                , String path
                                , String folIvid) 
                                throws SQLException, Exception {
     ResultSet rs = null;
     PreparedStatement ps = null;
     String childFolderName = null;
     String childFolderIvid = null;

     try {
          // Uses the same two selection modes as addFolderFiles, but over folders (ci_folders for
          // a configuration, i$sdd_folders for a workarea) and with no kind filter.
          if (configurationIvid != null && !configurationIvid.equals("")) {
             String query = 
               " select "
               + " f.name "
               + " , f.ivid "
               + " from "
               + " ci_folders f "
               + " , i$sdd_folder_members fm "
               + " , i$sdd_configuration_members cm "
               + " where  fm.parent_ivid = "
               + "?"
               + " and    fm.member_object = f.irid "
               + " and    cm.config_ivid = "
               + "?"
               + " and    cm.object_ivid = f.ivid "
               + " order by f.name "
               ;
               ps = connection.prepareStatement(query);
               ps.setString(1, folIvid);
               ps.setString(2, configurationIvid);
         } else {
            String query = 
               " select "
               + " f.name "
               + " , f.ivid "
               + " from "
               + " i$sdd_folders f "
               + " , i$sdd_folder_members fm "
               + " , i$sdd_wa_context wac "
               + " where  fm.parent_ivid = "
               + "?"
               + " and    fm.member_object = f.irid "
               + " and    f.ivid         = wac.object_ivid "
               + " and    wac.workarea_irid = "
               + "?"
               + " order by f.name "
               ;
            ps = connection.prepareStatement(query);
            ps.setString(1, folIvid);
            ps.setString(2, workareaIrid);
         }
         
         rs = ps.executeQuery();
         while (rs.next()) {
            childFolderName =
                rs.getString("name");
            childFolderIvid = rs.getString("ivid");
            // Each child gets an entry of path plus its name plus a trailing backslash, written
            // before any of its files.
            out.putNextEntry(new ZipEntry(
                        path 
                        + childFolderName
                        + "\\"
            ));
            // Depth-first order puts a child's files before its own subfolders, one level deeper
            // each time, for example "docs\", then "docs\a.txt", then "docs\img\". The parent's
            // statement stays open while this recursion runs.
            addFolderFiles(out,path+childFolderName+"\\",childFolderIvid);
            addFolderFolders(out,path+childFolderName+"\\",childFolderIvid);
         }
      } catch (Exception e) {
         log(e.getMessage());
         e.printStackTrace();
         throw e;
      } finally {
         if (ps != null) ps.close();
         if (rs != null) rs.close();
      }
   } // addFolderFolders 
  
   /**
    * Adds the top folder's files at path, and its subfolders only when processRecursively is y or
    * Y. Errors are logged and rethrown, and the connection is returned to the pool whatever the
    * outcome.
    */
   public void zipFolder(ZipOutputStream out, String path) throws Exception {
     try {
        addFolderFiles(out, path, folderIvid);
        if (processRecursively.equalsIgnoreCase("y")) {
           addFolderFolders(out,path,folderIvid);
        }   
     } catch (Exception e) {
        log(e.getMessage());
        throw e;
     } finally {
        if (connection != null) poolManager.freeConnection(connection);
     }
   }

   /**
    * Returns the connection to the pool if one was obtained.
    */
   public void release() {
      if (connection != null) poolManager.freeConnection(connection);
   }  

} // DownloadFolder
