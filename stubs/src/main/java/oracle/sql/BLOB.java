/*
 * Stand-in for the maker's BLOB locator, over a java.sql.Blob (a PostgreSQL
 * large object): its stream is written from the first byte on, in place.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BLOB {

  /** PostgreSQL's large object page size */
  private static final int CHUNK_SIZE = 2048;

  private Blob blob;

  public BLOB(Blob blob) {
    this.blob = blob;
  }

  public InputStream getBinaryStream() throws SQLException {
    return blob.getBinaryStream();
  }

  public OutputStream getBinaryOutputStream() throws SQLException {
    return blob.setBinaryStream(1);
  }

  public int getChunkSize() {
    return CHUNK_SIZE;
  }
}
