/*
 * Produces database credentials from a value that RDMCipherNative.getDbCred returns for a key held
 * in a static field. loadDbCredential uses credKey and splits the stored value at ':' into a user
 * name and an encrypted secret, which it decodes. getDecodedPassword uses dbCredential, takes the
 * second field as a salt, and hashes it together with the caller's uuid. Both keys are static and
 * set through the setters, so every instance uses the last non-blank value set.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RDMCipherNative;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.DBCredential;

import org.bouncycastle.util.encoders.Base64;

public class DbCredentialProvider {
		
	private static String credKey;
	
	/**
	 * Uses the same steps as the code-signing decoder: Base64 to hex, swap the halves, decryptHex,
	 * then noOfDec-1 more decrypt rounds, re-encode as Base64 and take end characters starting at
	 * start.
	 */
	private String decodeSecret(String secret, int noOfDec, int start, int end) throws RDMException {
		CryptoHelper cryptoHelper = new CryptoHelper();
		String str = RdmSecurityUtils.toHex(Base64.decode(secret.getBytes()));
		int length = str.length();
		int mid = length/2;
		String st1 = str.substring(0, mid);
		String st2 = str.substring(mid, length);
		str = st2+st1;
		byte[] result = cryptoHelper.decryptHex(str.getBytes());
		for (int i = 0; i < (noOfDec - 1); i++) {
			result = cryptoHelper.decrypt(result);
		}
		return new String(Base64.encode(result)).substring(start, start+end);
	}

	/**
	 * A key whose trimmed length is zero is ignored, which keeps the previous key.
	 */
	public static void setCredKey(String key) {
		if(RdmSecurityUtils.trimmedLength(key) != 0) {
			credKey = key;
		}
	}


	public DBCredential loadDbCredential() throws RDMDBException {
		String userName;
		String password;
		try {
			String encryptedDbCredential = RDMCipherNative.getDbCred(credKey);
			// The limit of -1 keeps trailing empty fields, so "user:" yields an empty secret
			// instead of a one-element array.
			String [] credentials = encryptedDbCredential.split(":", -1);
			userName = credentials[0];
			// Four rounds (decryptHex plus three decrypt calls) are applied, and the password is
			// the 20 characters from index 5 of the Base64 result.
			password = decodeSecret(credentials[1], 4, 5, 20);
			DBCredential dbCredential = new DBCredential();
			dbCredential.setUserName(userName);
			dbCredential.setPassword(password);
			return dbCredential;
		}
		catch(Exception ex) {
			// Any failure, including a stored value with no ':' separator, is wrapped in
			// RDMDBException.
			throw new RDMDBException(ex);
		}
	}

	/**
	 * The key store credential is static too, so every instance uses the last non-blank value set.
	 */
	private static String dbCredential;

	// Reverses and rotates the salt hash and password, then hashes repeatedly and cuts out a hex slice
	private String deriveCredential(String salt, String password, int initHashIteration, int hashStart, int hashEnd)
			throws RDMException {
		CryptoHelper cryptoHelper = new CryptoHelper();

		String shaSalt = RdmSecurityUtils.toHex(cryptoHelper.sha256(salt.getBytes()));
		shaSalt = new StringBuilder(shaSalt).reverse().toString();
		password = new StringBuilder(password).reverse().toString();
		String input = shaSalt + password;

		// For example, a 64-character hex salt hash plus a 6-character uuid gives a length of 70,
		// so mid is 35 and the two 35-character halves trade places.
		int mid = input.length() / 2;
		String firstHalf = input.substring(0, mid);
		String secondHalf = input.substring(mid, input.length());
		input = secondHalf + firstHalf;
		byte[] hashedInput = cryptoHelper.sha512(input.getBytes());
		// With an iteration count of 4, the SHA-512 result is hashed three more times with
		// SHA-256, so the final value is 32 bytes, or 64 hex characters.
		for (int i = 0; i < initHashIteration - 1; i++) {
			hashedInput = cryptoHelper.sha256(hashedInput);
		}
		return RdmSecurityUtils.toHex(hashedInput).substring(hashStart, hashStart + hashEnd);
	}

	public static void setDbCredential(String dbCredential) {
		if (0 != RdmSecurityUtils.trimmedLength(dbCredential)) {
			DbCredentialProvider.dbCredential = dbCredential;
		}
	}

	/**
	 * The derived password is hex characters 10 through 21, 12 characters in all, and any failure
	 * is wrapped in RDMException.
	 */
	public char[] getDecodedPassword(String uuid) throws RDMException {

		try {
			String storedCredential = RDMCipherNative.getDbCred(dbCredential);
			String salt = storedCredential.split(":", -1)[1];
			return deriveCredential(salt, uuid, 4, 10, 12).toCharArray();
		} catch (Exception e) {
			throw new RDMException(e);
		}
	}
}
