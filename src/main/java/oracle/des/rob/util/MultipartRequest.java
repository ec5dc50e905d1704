/*
 * Parses a multipart/form-data request with Commons FileUpload. Each form field's text goes into a
 * table keyed by field name. Each file part is written into the save directory and recorded in two
 * tables under its field name: one holds the upload item, for its content type, and one holds the
 * saved File. The getters only read these tables once the constructor has filled them.
 */
package oracle.des.rob.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Reads a multipart/form-data request: keeps the form fields, decoded with
 * the encoding given, and saves each uploaded file in the save directory
 * under its own file name.
 */
public class MultipartRequest {

  private Hashtable<String, String> parameters = new Hashtable<String, String>();
  /**
   * Filled together with files, so both tables always hold the same field names.
   */
  private Hashtable<String, FileItem> fileItems = new Hashtable<String, FileItem>();
  private Hashtable<String, File> files = new Hashtable<String, File>();

  public MultipartRequest(HttpServletRequest req, String saveDirectory, String encoding) throws Exception {
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
    upload.setHeaderEncoding(encoding);
    // Hashtable.put replaces an earlier entry, so when a field name repeats, only its last value
    // or file is kept.
    for (FileItem item : upload.parseRequest(req)) {
      if (item.isFormField()) {
        parameters.put(item.getFieldName(), item.getString(encoding));
      } else {
        // FilenameUtils.getName drops any directory part the client sent, so "C:\docs\R&D.bin" is
        // saved as saveDirectory/R&D.bin.
        File f = new File(saveDirectory, FilenameUtils.getName(item.getName()));
        item.write(f);
        fileItems.put(item.getFieldName(), item);
        files.put(item.getFieldName(), f);
      }
    }
  }

  public Enumeration<String> getParameterNames() {
    return parameters.keys();
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }

  public Enumeration<String> getFileNames() {
    return files.keys();
  }

  /**
   * The name must belong to a field that carried a file; otherwise files.get gives null and the
   * call throws NullPointerException.
   */
  public String getFilesystemName(String name) {
    return files.get(name).getName();
  }

  public String getContentType(String name) {
    return fileItems.get(name).getContentType();
  }

  public File getFile(String name) {
    return files.get(name);
  }
}
