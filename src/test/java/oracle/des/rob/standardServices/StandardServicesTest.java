/*
 * Starts the webapp once in an embedded Jetty server on a free port, then drives the servlets over
 * HTTP and checks headers, bodies, zip listings and page text against the sample repository. Tests
 * share database state: the upload tests overwrite file 351 and read it back through
 * DoReposDownload. The pool checks rely on PoolManager handing out the most recently freed
 * connection, because it takes from the end of its free list.
 */
package oracle.des.rob.standardServices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.des.rob.connections.PoolManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets as WEB-INF/web.xml joins them, DownloadFile's main and the
 * workarea calls, against the sample repository that stubs/repository-db loads.
 */
public class StandardServicesTest {

  private static Server server;
  private static String base;

  @BeforeClass
  public static void startWebapp() throws Exception {
    // Port 0 lets Jetty pick any free port; the real port is read back from the first connector to
    // build base.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Parent-first loading makes the servlets use the test's own PoolManager class, so the test
    // and the servlets share one singleton pool.
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
  }

  @AfterClass
  public static void stopWebapp() throws Exception {
    server.stop();
  }

  @Test
  public void downloadsOneFile() throws Exception {
    HttpURLConnection c = open("DoReposDownload?ivid=301");
    assertEquals("attachment;filename=\"readme.txt\"", c.getHeaderField("Content-Disposition"));
    assertEquals("text/plain", c.getContentType());
    // 26 is the length of "Hello from the repository\n".
    assertEquals(26, c.getContentLength());
    assertEquals("Hello from the repository\n", text(c));
    // an unknown ivid fails, and its connection still goes back to the pool
    assertTrue(text(open("DoReposDownload?ivid=999")).contains("Message : "));
    PoolManager pool = PoolManager.getInstance();
    Connection free = pool.getConnection();
    pool.freeConnection(free);
    // Reading the whole body waits until the servlet has finished. If it kept the connection, its
    // getConnection would have taken free from the top of the list, and the next call would open a
    // new one, failing assertSame.
    open("DoReposDownload?ivid=999").getInputStream().readAllBytes();
    Connection next = pool.getConnection();
    pool.freeConnection(next);
    assertSame(free, next);
  }

  @Test
  public void compressedFileGivesWarningPage() throws IOException {
    // File 321 is stored compressed, so an HTML warning page comes back instead of an attachment.
    HttpURLConnection c = open("DoReposDownload?ivid=321");
    String page = text(c);
    assertEquals("text/html", c.getContentType());
    assertTrue(page, page.startsWith("<HTML>") && page.contains("File archive.z is stored compressed"));
  }

  @Test
  public void downloadsFolderAsZip() throws IOException {
    // Subfolder entries use backslashes, and a folder gets its own entry ending in a backslash,
    // ahead of its files.
    HttpURLConnection c = open("Download?ivid=201&folderName=docs&waIrid=100&recursive=Y");
    assertEquals("attachment;filename=\"docs.zip\"", c.getHeaderField("Content-Disposition"));
    Map<String, String> zip = unzip(c);
    // archive.z (kind Z) and empty.txt (no contents) are left out
    assertEquals(List.of("notes.txt", "readme.txt", "sub\\", "sub\\deep.txt"), new ArrayList<>(zip.keySet()));
    assertEquals("Hello from the repository\n", zip.get("readme.txt"));
    assertEquals("Deep down\n", zip.get("sub\\deep.txt"));
  }

  @Test
  public void folderZipByConfigurationAndNotRecursive() throws IOException {
    // Configuration 900 picks other versions: notes.txt is absent and readme.txt holds its older
    // text.
    Map<String, String> byConfiguration = unzip(open("Download?ivid=201&folderName=docs&waIrid=100&recursive=Y&cfgIvid=900"));
    assertEquals(List.of("readme.txt", "sub\\", "sub\\deep.txt"), new ArrayList<>(byConfiguration.keySet()));
    assertEquals("Old readme\n", byConfiguration.get("readme.txt"));
    Map<String, String> flat = unzip(open("Download?ivid=201&folderName=docs&waIrid=100&recursive=N"));
    assertEquals(List.of("notes.txt", "readme.txt"), new ArrayList<>(flat.keySet()));
    // Leaving out recursive yields the same zip as recursive=N.
    assertEquals(flat, unzip(open("Download?ivid=201&folderName=docs&waIrid=100")));
  }

  @Test
  public void uploadsFile() throws IOException {
    // 21 bytes: "Uploaded by the test" is 20 characters plus the newline.
    byte[] contents = "Uploaded by the test\n".getBytes(StandardCharsets.UTF_8);
    HttpURLConnection c = upload("UploadReposFile", contents);
    String page = text(c);
    assertEquals("text/html;charset=utf-8", c.getContentType());
    assertTrue(page, page.contains("Upload Complete") && page.contains("One file uploaded")
        && page.contains("<TD>21 bytes</TD>"));
    assertArrayEquals(contents, open("DoReposDownload?ivid=351").getInputStream().readAllBytes());
  }

  @Test
  public void uploadsFileForCheckin() throws IOException {
    byte[] contents = "Checked in by the test\n".getBytes(StandardCharsets.UTF_8);
    String page = text(upload("UplCheckinReposFile", contents));
    // The onLoad handler asks the parent frame to run cdwp_fil.touch_file(351) and then submit its
    // check-in form; 23 bytes is "Checked in by the test\n".
    assertTrue(page, page.contains("onLoad=\"parent.doSql('begin cdwp_fil.touch_file(351);end;');parent.submitCiForm()\"")
        && page.contains("File Uploaded") && page.contains("<TD>23 bytes</TD>"));
    assertArrayEquals(contents, open("DoReposDownload?ivid=351").getInputStream().readAllBytes());
  }

  @Test
  public void uploadSizesAndEmptyUploads() throws Exception {
    // 1536 bytes is shown as 1536 / 1024 = 1.5 Kb.
    assertTrue(text(upload("UploadReposFile", new byte[1536])).contains("<TD>1.5 Kb</TD>"));
    byte[] stored = open("DoReposDownload?ivid=351").getInputStream().readAllBytes();

    String page = text(upload("UploadReposFile", "ab".getBytes(StandardCharsets.UTF_8)));
    // The two-byte upload is refused, and the name R&D.bin comes back HTML-escaped.
    assertTrue(page, page.contains("No content is uploaded to file R&amp;D.bin"));
    page = text(upload("UplCheckinReposFile", "ab".getBytes(StandardCharsets.UTF_8)));
    assertTrue(page, page.contains("Upload of File has failed") && page.contains("No content is uploaded to file R&amp;D.bin"));
    assertArrayEquals(stored, open("DoReposDownload?ivid=351").getInputStream().readAllBytes());
    // the refused uploads leave file 351 unlocked for the next upload
    new Connect();
    // With nowait the select fails at once if another session still holds a lock on row 351, so a
    // plain return proves the lock was released.
    Connect.conn.createStatement().executeQuery("select ivid from i$sdd_files where ivid = 351 for update nowait");
    Connect.conn.close();
  }

  @Test
  public void mainPrintsFileNameAndSize() throws Exception {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer. The finally block restores the console even
    // if main throws, so later tests print normally.
    System.setOut(new PrintStream(printed, true));
    try {
      DownloadFile.main(new String[0]);
    } finally {
      System.setOut(console);
    }
    // check.txt is 30 bytes long.
    assertTrue(printed.toString(), printed.toString().contains("Download File check.txt\nDownload Filesize 30\n"));
  }

  @Test
  public void workareaCalls() throws SQLException {
    DownloadFolder folder = new DownloadFolder(null, "100", "201", "docs", "N", null);
    assertEquals("100", folder.getWaIrid("MAIN"));
    folder.setWorkarea("MAIN");
    try {
      // Workarea 999 is unknown, so the call must throw SQLException with exactly this message.
      folder.setWorkareaByIrid("999");
      fail("unknown workarea set");
    } catch (SQLException e) {
      assertEquals("Failed to set Workarea", e.getMessage());
    }
    folder.release();
    // the connection freed last is handed out next
    PoolManager pool = PoolManager.getInstance();
    Connection connection = pool.getConnection();
    // current_setting reads the session value on the connection the folder just freed; 100 shows
    // the failed setWorkareaByIrid left the workarea set earlier.
    ResultSet rs = connection.createStatement().executeQuery("select current_setting('jr_context.workarea')");
    rs.next();
    assertEquals("100", rs.getString(1));
    pool.freeConnection(connection);
  }

  @Test
  public void connectionFreedTwiceGoesToOneCaller() throws Exception {
    DownloadFolder folder = new DownloadFolder(null, "100", "201", "docs", "N", null);
    folder.zipFolder(new ZipOutputStream(new ByteArrayOutputStream()), "");
    // If release frees the folder's connection more than once, PoolManager adds it to the free
    // list only the first time. So first gets that connection and second opens a new one.
    folder.release();
    PoolManager pool = PoolManager.getInstance();
    Connection first = pool.getConnection();
    Connection second = pool.getConnection();
    assertNotSame(first, second);
    pool.freeConnection(first);
    pool.freeConnection(second);
  }

  private static HttpURLConnection open(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    // Only status 200 is accepted, so failures such as an unknown ivid are checked by the page
    // text, not by the status.
    assertEquals(200, c.getResponseCode());
    return c;
  }

  /** Posts the form of the upload servlets: Ivid 351 and one file, R&D.bin. */
  private static HttpURLConnection upload(String servlet, byte[] contents) throws IOException {
    String boundary = "StandardServicesTestBoundary";
    HttpURLConnection c = (HttpURLConnection) new URL(base + servlet).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = c.getOutputStream()) {
      // Each part opens with "--" and the boundary, then its headers, a blank line and its data.
      // The file part's bytes are written raw right after these headers.
      out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Ivid\"\r\n\r\n351\r\n"
          + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"R&D.bin\"\r\n"
          + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(contents);
      // The CRLF ends the file data; the boundary followed by "--" closes the body.
      out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
    return c;
  }

  private static String text(HttpURLConnection c) throws IOException {
    // Decodes as UTF-8 whatever charset the response names.
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static Map<String, String> unzip(HttpURLConnection c) throws IOException {
    Map<String, String> entries = new LinkedHashMap<>();
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
      // readAllBytes on a ZipInputStream reads only the current entry, so folder entries map to
      // "". The LinkedHashMap keeps the entries in archive order for the list comparisons.
      entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
    }
    return entries;
  }
}
