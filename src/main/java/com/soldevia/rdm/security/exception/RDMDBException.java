/*
 * Database failure type built on SQLException, so it is checked but outside the RDMException
 * hierarchy and needs its own catch.
 */
package com.soldevia.rdm.security.exception;

import java.sql.SQLException;

public class RDMDBException extends SQLException {
  private static final long serialVersionUID = 6794341589530990720L;

  public RDMDBException() {
    super();
  }

  public RDMDBException(Exception e) {
    super(e);
  }

  public RDMDBException(String message) {
    super(message);
  }

  public RDMDBException(String message, Exception e) {
    super(message, e);
  }

}
