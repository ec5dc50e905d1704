/*
 * Copies uploaded files that are already on disk into the contents_blob column of the i$sdd_files
 * row with the given ivid, then reports the new size through the cdwp_fil.update_file procedure.
 * doRepUpload takes a pooled connection, locks the row, streams each file into the BLOB, commits,
 * calls the procedure and deletes the file. The size of the last file written is kept as text,
 * which callers read with getLastFileReport after doRepUpload returns.
 */
package oracle.des.rob.standardServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.Enumeration;

import oracle.des.rob.connections.PoolManager;
import oracle.des.rob.util.MultipartRequest;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.BLOB;

/** Used to load the file chosen during upload into the repos database.
 * Get back a Multi-part MIME request from the browser, and upload the file.
 */
public class ReposUpload  
{ public static final String VERSION = "$x.y::1.0    $" ;

  /**  
   * Format a float with one or two fraction digits
   */
  public String formatFloat(float f)
  { NumberFormat nf = NumberFormat.getInstance() ;
    // With at most two and at least one fraction digit, 1.5 prints as 1.5, 2 as 2.0 and 1.2345 as
    // 1.23; separators follow the default locale.
    nf.setMaximumFractionDigits(2) ;
    nf.setMinimumFractionDigits(1) ;
    return nf.format(f) ;
  }
  
  /**
   * Store size of last file uploaded to make info available to caller  
   */
  private String lastFileReport ;
  /**
   * Null until doRepUpload has finished one file; with several files it holds the last one's size.
   */
  public String getLastFileReport() { return lastFileReport ; }
  
  /**
   * File has already been received, so pump it into the Repository.
   */
  public void doRepUpload(MultipartRequest multi, String irid, String ivid, String waName,
  						String folderIrid, String folderIvid) throws UploadException, Exception
	{ Connection connection = null ;
  	PoolManager poolManager = null ;
  	ResultSet rs = null ;
  	PreparedStatement stmt = null ;
    try
    { poolManager = PoolManager.getInstance() ;
      connection = poolManager.getConnection() ;
      // Autocommit is off so the row lock taken by FOR UPDATE lasts while the BLOB is written, up
      // to the commit.
      connection.setAutoCommit(false) ;
      BLOB reposBlob = null ;
      String cmd = "SELECT contents_blob FROM i$sdd_files WHERE ivid = ? For update" ; 
      stmt = connection.prepareStatement(cmd) ;
      stmt.setString(1, ivid) ;
      rs = stmt.executeQuery() ;
      // If more than one row matches, the last locator is kept; every uploaded file is written
      // through this one locator.
      while (rs.next())
      { reposBlob = ((OracleResultSet)rs).getBLOB(1) ;
  	  }
			Enumeration files = multi.getFileNames() ;
    	while (files.hasMoreElements())
    	{ String name = (String)files.nextElement() ;
    		String filename = multi.getFilesystemName(name) ;
    		String type = multi.getContentType(name) ;
    		File f = multi.getFile(name) ;
        // Copy the uploaded file into the repository BLOB
        FileInputStream instream = new FileInputStream(f) ;
        OutputStream outstream = reposBlob.getBinaryOutputStream() ;
        f.getCanonicalPath() ;
       // Files of two bytes or less are refused: both streams are closed, the file is deleted, and
       // the exception passes through the finally block, which rolls back.
       if (f.length() <= 2)
       { instream.close() ;
         outstream.close() ;
         f.delete() ;
         throw new UploadException(" No content is uploaded to file " + f.getName() +
         		". Either the file is non-existent or it doesn't contain any data.") ;
       }
        
        // The buffer is one LOB chunk long; each write copies only the count the read returned, so
        // a short last read adds no stale bytes.
        int chunk = reposBlob.getChunkSize() ;
        byte[] buffer = new byte[chunk] ;
        int read = -1 ;
        while ((read = instream.read(buffer)) != -1)
        { outstream.write(buffer,0,read) ;
  		  }
        instream.close() ;
        outstream.close() ;
        // Commit to the Repository
        connection.commit() ;
          
        // The procedure gets the ivid, the file's byte length and a fixed caller label; the
        // statement is closed even when execute throws.
        OracleCallableStatement ocs = (OracleCallableStatement)connection.prepareCall
              ( "{call cdwp_fil.update_file(?,?,?)}" ) ;
        ocs.setString(1, ivid) ;
        ocs.setLong(2, f.length()) ;
        ocs.setString(3, "ReposUpload") ;
        try
        { ocs.execute() ;
        }
        finally
        { ocs.close() ;
        }
        
        // 1048576 is 1024 times 1024, so 3145728 bytes report as 3.0 Mb, 1536 bytes as 1.5 Kb and
        // 800 bytes as 800 bytes.
        if (f.length() > 1048576)
        {	lastFileReport = formatFloat((float)f.length()/1048576) + " Mb" ;
        }		
        else
        { if (f.length() > 1024)
        	{ lastFileReport = formatFloat((float)f.length()/1024) + " Kb" ;
        	}		
        	else
        	{ lastFileReport = f.length() + " bytes" ;
        	}		
        }
        f.delete() ;
    	}
      connection.commit() ;
    }
    finally
    {
  		// Runs on success and on failure; rollback drops any work not yet committed before the
  		// connection goes back to the pool.
  		if (rs != null) rs.close() ;
  		if (stmt != null) stmt.close() ;
      if (connection != null)
      { connection.rollback() ;
        poolManager.freeConnection(connection) ;
  		}
    }
	}
}
