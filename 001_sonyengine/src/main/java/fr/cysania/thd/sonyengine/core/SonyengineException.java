/*
 * Checked exception for engine failures, such as unparsable XML in createAll; its four
 * constructors pass the message and cause straight to Exception.
 */
package fr.cysania.thd.sonyengine.core;

/**
 * Sonyengine exception
 */
public class SonyengineException extends Exception {

  private static final long serialVersionUID = -8891243561994161034L;
  
  public SonyengineException() {
    super();
  }
  
  public SonyengineException(String message) {
    super(message);
  }
  
  public SonyengineException(Throwable cause) {
    super(cause);
  }
  
  public SonyengineException(String message, Throwable cause) {
    super(message, cause);
  }
}
