/*
 * Checked exception ReposUpload throws to refuse an upload, with a message for the user.
 */
package oracle.des.rob.standardServices;

public class UploadException extends Exception
{
  public UploadException(String msg)
  { super(msg) ;
  }
}
