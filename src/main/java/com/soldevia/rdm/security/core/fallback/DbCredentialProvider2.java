package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RDMCipherNative;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;


/**
 * The credential is static, so every instance uses the last non-blank value set.
 */
public class DbCredentialProvider2 {
	// DBCrendential Data
	private static String dbCrendential;

	// Reverses and rotates the salt hash and password, then hashes repeatedly and cuts out a hex slice
	private String deriveCredential(String salt, String password, int initHashIteration, int hashStart, int hashEnd)
			throws RDMException {
		CryptoHelper cryptoHelper = new CryptoHelper();

		String shaSalt = RdmSecurityUtils.toHex(cryptoHelper.sha256(salt.getBytes()));
		shaSalt = new StringBuilder(shaSalt).reverse().toString();
		password = new StringBuilder(password).reverse().toString();
		String input = shaSalt + password;

		// Swapping halves with mid = length/2 turns "abcdef" into "defabc" and "abcde" into
		// "cdeab".
		int mid = input.length() / 2;
		String firstHalf = input.substring(0, mid);
		String secondHalf = input.substring(mid, input.length());
		input = secondHalf + firstHalf;
		byte[] hashedInput = cryptoHelper.sha512(input.getBytes());
		// One SHA-512 pass is followed by initHashIteration-1 SHA-256 passes. With 4 that gives
		// 1+3 passes and a 64-character hex result.
		for (int i = 0; i < initHashIteration - 1; i++) {
			hashedInput = cryptoHelper.sha256(hashedInput);
		}
		// hashEnd is a length, not an end index. (10, 12) takes characters 10 through 21.
		return (new String(RdmSecurityUtils.toHex(hashedInput))).substring(hashStart, hashStart + hashEnd);
	}

	public static void setDbCredential(String dbCrendential) {
		// A blank value is ignored and the previous credential kept.
		if (0 != RdmSecurityUtils.trimmedLength(dbCrendential)) {
			DbCredentialProvider2.dbCrendential = dbCrendential;
		}
	}

	public char[] getDecodedPassword(String uuid) throws RDMException {

		try {
			String str = RDMCipherNative.getDbCred(DbCredentialProvider2.dbCrendential);
			// This takes the second colon-separated field, and limit -1 keeps empty fields. A
			// value without a colon throws, wrapped as RDMException.
			String salt = str.split(":", -1)[1];
			return deriveCredential(salt, uuid, 4, 10, 12).toCharArray();
		} catch (Exception e1) {
			throw new RDMException(e1);
		}
	}

}
