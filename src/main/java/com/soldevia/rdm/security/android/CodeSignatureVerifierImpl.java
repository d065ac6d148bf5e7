/*
 * Accepts every code signature check without examining it. verifySignature only writes a log line
 * and throws no CodeSignatureException itself, so callers carry on as if verification passed.
 */
package com.soldevia.rdm.security.android;

import com.soldevia.rdm.security.core.spi.CodeSignatureVerifier;
import com.soldevia.rdm.security.exception.CodeSignatureException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;

public class CodeSignatureVerifierImpl implements CodeSignatureVerifier {

	public CodeSignatureVerifierImpl(){
		
	}
	
	@Override
	public void verifySignature(CodeSignatureVerifierParams codeSignatureVerifierParams) throws CodeSignatureException {
		
		RdmSecurityUtils.logInfo("for android code signature is supported yet.");

		
	}

}
