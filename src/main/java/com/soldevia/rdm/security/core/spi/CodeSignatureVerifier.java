/*
 * Checks a code signature; failure is reported only by throwing CodeSignatureException, since
 * nothing is returned.
 */
package com.soldevia.rdm.security.core.spi;

import com.soldevia.rdm.security.exception.CodeSignatureException;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;

public interface CodeSignatureVerifier {
  void verifySignature(CodeSignatureVerifierParams params) throws CodeSignatureException;
}
