/*
 * Base checked exception for the security layer, carrying a text error code. errorCode stays "-1"
 * unless the (message, errorCode) constructor is used; every other constructor leaves that
 * default.
 */
package com.soldevia.rdm.security.exception;

public class RDMException extends Exception {
  private static final long serialVersionUID = 6794341589530990749L;
  private String errorCode  = "-1";

  public RDMException() {
    super();
  }

  public RDMException(Exception e) {
    super(e);
  }

  public RDMException(String message) {
    super(message);
  }

  public RDMException(String message, Exception e) {
    super(message, e);
  }

  public RDMException(String message, String errorCode) {
    super(message);
	this.errorCode = errorCode;
  }


  public String getErrorCode(){
	  return errorCode;
  }

}
