/*
 * RDMException subtype for code signature failures; none of its constructors set an error code, so
 * the inherited getErrorCode always returns "-1".
 */
package com.soldevia.rdm.security.exception;

public class CodeSignatureException extends RDMException {
  private static final long serialVersionUID = 6794341589530990749L;

  public CodeSignatureException() {
    super();
  }

  public CodeSignatureException(Exception e) {
    super(e);
  }

  public CodeSignatureException(String message) {
    super(message);
  }

  public CodeSignatureException(String message, Exception e) {
    super(message, e);
  }

}
