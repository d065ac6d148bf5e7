/*
 * RDMException subtype for certificate validation. Its own private errorCode, default "-1", is set
 * only by the (message, errorCode) constructor, and its getErrorCode override returns that field,
 * so the code reaches callers even through an RDMException reference.
 */
package com.soldevia.rdm.security.exception;

public class CertificateValidationException extends RDMException {

  private static final long serialVersionUID = 8452431526188897256L;
  
  private String errorCode  = "-1";
  
  public CertificateValidationException() {
    super();
  }

  public CertificateValidationException(Exception e) {
    super(e);
  }

  public CertificateValidationException(String message) {
    super(message);
  }

  public CertificateValidationException(String message, Exception e) {
    super(message, e);
  }
  
  public CertificateValidationException(String message, String errorCode) {
    super(message);
	this.errorCode = errorCode;
  }
  
  public String getErrorCode(){
	  return errorCode;
  }

}
