package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RDMCipherNative;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.DBCredential;

import org.bouncycastle.util.encoders.Base64;

public class DbCredentialProvider {
		
	/**
	 * Static, so one key is shared by every instance. Keys with trimmed length zero are ignored,
	 * and the previous key stays in place.
	 */
	private static String credKey;
	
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
			// The -1 limit keeps trailing empty fields. A reply without ":" fails on
			// credentials[1] and is rethrown as RDMDBException.
			String [] credentials = encryptedDbCredential.split(":", -1);
			userName = credentials[0];
			// Decrypts four times in total and keeps 20 characters starting at index 5.
			password = decodeSecret(credentials[1], 4, 5, 20);
			DBCredential dbCredential = new DBCredential();
			dbCredential.setUserName(userName);
			dbCredential.setPassword(password);
			return dbCredential;
		}
		catch(Exception ex) {
			throw new RDMDBException(ex);
		}
	}
}
