/*
 * Checks that the running code and its native libraries are the expected ones before the security
 * layer is used. verifySignature is the entry point: it validates the parameters, then calls
 * verifyCodeSignature, which confirms that every entry in the jars holding this class and
 * SecurityClassAnchor is signed by a certificate loaded from a BKS trust store. It then calls
 * verifyLibraries, which resolves each library's file path through RDMCipherNative and compares
 * SHA-256 hashes against the expected values. The jar check result and the pinned certificate are
 * held in static fields, so they are shared by all instances and computed once per class loader;
 * the library check runs on every call.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.core.spi.CodeSignatureVerifier;
import com.soldevia.rdm.security.exception.CodeSignatureException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RDMCipherNative;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;
import com.soldevia.rdm.security.models.LibraryInfo;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class CodeSignatureVerifierImpl implements CodeSignatureVerifier {

	/**
	 * Set only after every code source location has passed; once true, later calls skip the jar
	 * check entirely.
	 */
	private static boolean verified = false;

	/**
	 * Loaded from the first params that reach the jar check and reused afterwards, even if later
	 * params carry a different trust store.
	 */
	private static X509Certificate providerCertificate;
	
	private static Map<String, List<String>> cachedHashes = new HashMap<String, List<String>>();
	private static Map<String, List<String>> cachedNames = new HashMap<String, List<String>>();
	private static Map<String, List<String>> cachedPaths = new HashMap<String, List<String>>();

	/**
	 * Returns null when the path cannot be read, which verifyLibraries treats as a missing
	 * library; the name argument does not affect the result.
	 */
	private static File getReadableFile(String name, String path) {
		File file = new File(path);
		if(file.canRead()) {
			return file;
		}
		return null;
	}
	
	/**
	 * Takes the secret from the native layer and decodes it with two decryption rounds, keeping
	 * start..start+end-1 of the Base64 result; for example, (14, 23) keeps 23 characters beginning
	 * at index 14.
	 */
	private static String getCertPinKey(int start, int end) throws RDMException {
		StringBuilder sb = new StringBuilder(RDMCipherNative.getCertPinKey());
		return decodeSecret(sb.toString(), 2, start, end);
	}

	/**
	 * Decodes a Base64 secret in several steps: it Base64-decodes the secret, turns it into hex
	 * and swaps the two hex halves, then decryptHex decrypts it, followed by noOfDec-1 further
	 * decrypt calls. The final bytes are Base64-encoded again, and end is a length, not an end
	 * index.
	 */
	private static String decodeSecret(String secret, int noOfDec, int start, int end) throws RDMException{
		CryptoHelper cryptoHelper = new CryptoHelper();
		String str = RdmSecurityUtils.toHex(Base64.decode(secret.getBytes()));
		int length = str.length();
		int mid = length/2;
		String st1 = str.substring(0, mid);
		String st2 = str.substring(mid, length);
		// With an odd hex length, the second half is one character longer, so the swap keeps every
		// character; for example, "abcde" gives mid 2 and becomes "cdeab".
		str = st2+st1;
		byte[] result = cryptoHelper.decryptHex(str.getBytes());
		// With noOfDec 2, this loop runs once, for two decryption rounds in total.
		for (int i = 0; i < (noOfDec - 1); i++) {
			result = cryptoHelper.decrypt(result);
		}
		// Throws StringIndexOutOfBoundsException if the encoded result is shorter than start+end.
		return new String(Base64.encode(result)).substring(start, start+end);
	}

	
	private static String encodeToString(byte[] str) {
		return new String(Base64.encode(str));
	}

	/**
	 * Returns exactly two locations, one for this class's jar and one for SecurityClassAnchor's
	 * jar; either may be null if its protection domain has no code source location.
	 */
	private static List<URL> getCodeSourceLocations() {
		
		List<URL> urls = new ArrayList<URL>();

		// Runs with this class's own privileges, so callers without permission to read protection
		// domains can still trigger the check.
		URL javaLocation = (URL) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				return getLocation();
			}
			public URL getLocation() {
				ProtectionDomain sourceProtectionDomain = CodeSignatureVerifierImpl.class.getProtectionDomain();
				CodeSource sourceCodeSource = sourceProtectionDomain.getCodeSource();
				return sourceCodeSource.getLocation();
			}
		});
		
	        URL externalLocation = (URL) AccessController.doPrivileged(new PrivilegedAction() {
	            @Override
	            public Object run() {
	                return getLocation();
	            }

	            public URL getLocation() {
	                ProtectionDomain sourceProtectionDomain = vendor.sdk.core.anchor.SecurityClassAnchor.class.getProtectionDomain();
	                CodeSource sourceCodeSource = sourceProtectionDomain.getCodeSource();
	                return sourceCodeSource.getLocation();
	            }
	        });

		urls.add(javaLocation);
		urls.add(externalLocation);

		return urls;
	}
	

	/**
	 * Returns null for a null or empty set. Otherwise, it sends all library names to the native
	 * layer in one call and parses the reply into a map of plain name to plain path.
	 */
	private Map<String, String> getLibFilePaths(Set<LibraryInfo> libraries) throws CodeSignatureException {
		if(libraries == null || libraries.size() == 0) {
			return null;
		}
		
		String libNames = "";
		for(LibraryInfo library: libraries) {
			if(!libNames.isEmpty()) {
				libNames += ",";
			}
			String libName = library.getLibraryName();
			// Names are Base64-encoded so the ',' and '-' separators cannot appear inside them;
			// standard Base64 uses neither character.
			libNames += new String(Base64.encode(libName.getBytes()));
		}
		
		// The reply is expected as comma-separated "name-path" pairs, both Base64, with one
		// trailing character that the next line removes.
		String libPathString = RDMCipherNative.getLibraryFilePaths(libNames);
		libPathString = libPathString.substring(0, libPathString.length() - 1);

		Map<String, String> libPathMap = new HashMap<String, String>();
		String[] libPathSet = libPathString.split(",");
		for(int i = 0; i < libPathSet.length; i++) {
			// Each pair must split into exactly two parts; a missing path or an extra '-' fails
			// the whole lookup.
			String[] libPath = libPathSet[i].split("-");
			String libName = libPath[0];
			if(libPath.length!=2) {
				throw new CodeSignatureException("Could not find library path for library " + new String(Base64.decode(libName)));
			}

			String libPathName = libPath[1];
			if(libPathName == null || libPathName.isEmpty()) {
				throw new CodeSignatureException("Could not find library path for library " + new String(Base64.decode(libName)));
			}
			libPathMap.put(new String(Base64.decode(libName)), new String(Base64.decode(libPathName)));
		}
		return libPathMap;
	}

	


	/**
	 * Adds each library from params to the given set unless a library with the same name is
	 * already present, so the first entry for a name wins.
	 */
	private void getLibraries(Set<LibraryInfo> libraries, CodeSignatureVerifierParams params) {
		if(params != null && params.getLibraryInfos() != null) {
			Set<LibraryInfo> libraryInfos = params.getLibraryInfos();
			for(LibraryInfo libraryInfo: libraryInfos) {
				String libraryName = libraryInfo.getLibraryName();
				boolean found = false;
				for(LibraryInfo libraryInfo2: libraries) {
					if(libraryInfo2.getLibraryName().equals(libraryName)) {
						found = true;
					}
				}
				if(!found) {
					libraries.add(libraryInfo);
				}
			}
		}
	}

	/**
	 * Static and synchronized, so concurrent callers do not load the certificate or set the flag
	 * twice. Any null location or any failure returns false without setting verified, so the next
	 * call tries again from the start.
	 */
	public static final synchronized boolean verifyCodeSignature(final CodeSignatureVerifierParams params) {
		if(verified) {
			return true;
		}
		
		List<URL> codeSourceLocations = getCodeSourceLocations();
		for(URL codeSourceLocation: codeSourceLocations) {
			if(codeSourceLocation != null) {
				JarSignerVerifier signVerifier = new JarSignerVerifier(codeSourceLocation);

				try {
					// The trust store is read only for the first location that needs it; later
					// locations and calls reuse the cached certificate.
					if(providerCertificate == null) {
						providerCertificate = loadTrustCertificate(params);
					}
					signVerifier.verifyProviderSigner(providerCertificate);
				} catch (Exception ex) {
					// All failures, including trust store loading and SecurityException from the
					// jar check, become a plain false result.
					return false;
				}

			} else {
				return false;
			}
		}

		verified = true;
		return true;
	}
	


	/**
	 * Compares the Base64 SHA-256 of the library with the expected hashes. For names containing
	 * ".so", the Base64 hash of the sibling signature file is appended before the comparison.
	 */
	private boolean verifyLibrary(File lib, List<String> libraryHashes) {
		byte[] sha1Sig = computeSha256(lib);
		if (sha1Sig == null) {
			return false;
		}
		String hash = encodeToString(sha1Sig);
		
		if (lib.getName().contains(".so")) {
			// For example, /opt/lib/libx.so is paired with /opt/lib/libx.so.sig.sha2, and a
			// missing signature file fails the check.
			String sigName = lib.getAbsolutePath() + ".sig.sha2";
			File sigFile = new File(sigName);
			if (!sigFile.exists()) {
				RdmSecurityUtils.logInfo("Library file doesn't exist : "+lib);
				return false;
			}
			byte[] sha1Sig1 = computeSha256(sigFile);
			if (sha1Sig1 == null) {
				return false;
			}
			hash += encodeToString(sha1Sig1);
		}
		// The match must be exact on the whole string, so for a .so library the expected entry is
		// the two Base64 hashes joined with no separator.
		if(libraryHashes.contains(hash)) {
			return true;
		}
		RdmSecurityUtils.logInfo("Library signature verification failed : "+lib);
		return false;
		
	}

	/**
	 * Hashes the file in 4096-byte chunks and returns null on any error, such as an unreadable
	 * file.
	 */
	private static byte[] computeSha256(File lib) {
		byte[] sig;

		try (InputStream in = new FileInputStream(lib)) {
			MessageDigest sigDig = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				sigDig.update(buf, 0, len);
			}
			sig = sigDig.digest();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return sig;

	}

	/**
	 * Checks one code source jar against a pinned certificate. The JarFile is opened lazily on the
	 * first verifyProviderSigner call and kept for later calls.
	 */
	static class JarSignerVerifier {

		private URL providerUrl = null;
		private JarFile providerJar = null;

		JarSignerVerifier(URL location) {
			this.providerUrl = location;
		}

		/**
		 * Wraps a plain URL as a jar URL, for example file:/a/b.jar becomes jar:file:/a/b.jar!/,
		 * and stores it in providerUrl because the privileged action reads that field.
		 */
		private JarFile openProviderJar(URL location) throws PrivilegedActionException, MalformedURLException {
			// create a jar: URL
			if (!location.getProtocol().equalsIgnoreCase("jar")) {
				location = new URL("jar:" + location.toString() + "!/");
			}
			this.providerUrl = location;
			JarFile jarFile = (JarFile) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {
					return openJar();
				}

				public JarFile openJar() throws Exception {
					JarURLConnection connection = (JarURLConnection) providerUrl.openConnection();
					// Turning caching off makes the connection open its own JarFile instead of a
					// shared cached instance.
					connection.setUseCaches(false);
					return connection.getJarFile();
				}
			});
			return jarFile;
		}

		/**
		 * Returns the run of certificates starting at index in which each next certificate's
		 * subject equals the previous one's issuer, or null once index is past the end. For
		 * example, with [A, B, C], where B issued A but C did not issue B, index 0 gives [A, B]
		 * and index 2 gives [C].
		 */
		private static X509Certificate[] getCertificateChain(Certificate[] certificates, int index) {
			if (index > certificates.length - 1) {
				return null;
			}
			int i;
			// find where the chain starting at index ends
			for (i = index; i < certificates.length - 1; ++i) {
				if (!((X509Certificate) certificates[i + 1]) .getSubjectDN().equals(
						((X509Certificate) certificates[i]).getIssuerDN())) {
					break;
				}
			}
			// i is the last index still in the chain, so the length is i-index+1, which is always
			// at least 1.
			X509Certificate[] certChain = new X509Certificate[i - index + 1];
			for (int j = 0; j < certChain.length; ++j) {
				certChain[j] = (X509Certificate) certificates[index + j];
			}
			return certChain;
		}

		/**
		 * Throws SecurityException unless every non-directory entry outside META-INF carries a
		 * chain that is signed by the pinned certificate or issued directly by it.
		 */
		public void verifyProviderSigner(X509Certificate providerCertificatePinned) throws IOException {

			if(providerCertificatePinned == null) {
				throw new SecurityException("Provider certificate is invalid");
			}

			try {
				// A failure to open the jar is rethrown as a SecurityException with the original
				// exception as its cause.
				if (providerJar == null) {
					providerJar = openProviderJar(providerUrl);
				}
			} catch (Exception e) {
				SecurityException se = new SecurityException();
				se.initCause(e);
				throw se;
			}

			Vector jarEntries = new Vector();

			// without a manifest the jar is unsigned
			Manifest man = providerJar.getManifest();
			if (man == null) {
				throw new SecurityException("The provider is not signed");
			}

			byte buffer[] = new byte[8192];
			Enumeration entriesEnum = providerJar.entries();
			while (entriesEnum.hasMoreElements()) {
				JarEntry je = (JarEntry) entriesEnum.nextElement();
				// Directories are skipped because they carry no signature data.
				if (je.isDirectory()) {
					continue;
				}

				// remember all jar entries
				jarEntries.addElement(je);


				// before checking the certificate chain, use read(buffer, ..)
				// on this entry in order to make sure hashes of jar entries are
				// being checked
				// against signature files.
				InputStream is = null;
				is = providerJar.getInputStream(je);
				try {
					while (is.read(buffer, 0, buffer.length) != -1) {
						// we just read; this will populate each
						// JarEntry's certificates.
					}
				} finally {
					// close the input stream
					is.close();
				}
			}

			// Every entry outside META-INF must be signed by the trusted certificate.
			Enumeration e = jarEntries.elements();
			while (e.hasMoreElements()) {

				JarEntry je = (JarEntry) e.nextElement();
				Certificate[] certs = je.getCertificates();

				if ((certs == null) || (certs.length == 0)) {
					// Unsigned entries are allowed only under META-INF, where the manifest and
					// signature files themselves sit.
					if (!je.getName().startsWith("META-INF")) {
						throw new SecurityException("The provider has unsigned class files.");
					}
				} else {
					boolean isTrustedProvider = false;

					int j = 0;
					X509Certificate[] certChain;
					// Trusted when the pinned certificate is the signer, or its immediate issuer that
					// signed it, in any of the entry's chains; j jumps past each chain checked.
					while ((certChain = getCertificateChain(certs, j)) != null) {
						if ((certChain.length > 1 && certChain[1].equals(providerCertificatePinned)
								&& isIssuedBy(certChain[0], providerCertificatePinned))
								|| certChain[0].equals(providerCertificatePinned)) {
							isTrustedProvider = true;
							break;
						}
						// Moves to the start of the next chain; because each chain has at least
						// one certificate, the loop always ends.
						j += certChain.length;
					}

					if (!isTrustedProvider) {
						throw new SecurityException("The provider is not signed by a trusted signer");
					}
				}
			}

		}

		/**
		 * Returns true only if the certificate's signature verifies with the issuer's public key;
		 * any exception means false.
		 */
		private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
			try {
				certificate.verify(issuer.getPublicKey());
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Closes the JarFile kept by verifyProviderSigner when this verifier is garbage-collected.
		 */
		@Override
		protected void finalize() throws Throwable {
			providerJar.close();
		}

	}

	private static X509Certificate loadTrustCertificate(CodeSignatureVerifierParams params) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, RDMException {
		return loadCertificateFromStore(params);
	}

	private static X509Certificate loadCertificateFromStore(
			CodeSignatureVerifierParams params)
			throws RDMException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		// The trust store arrives in params as Base64 text of a BKS key store, and its password is
		// derived from the native secret.
		KeyStore keyStore = KeyStore.getInstance("BKS");
		String trustStore = params.getTrustStore();
		RdmSecurityUtils.logInfo("Using outside sdk trustStore");
		ByteArrayInputStream baip = new ByteArrayInputStream(
				Base64.decode(trustStore.getBytes()));
		keyStore.load(baip,
				getCertPinKey(14, 23).toCharArray());
		X509Certificate trustedCert = (X509Certificate) keyStore
				.getCertificate("rd_service");
		baip.close();
		// The certificate must be stored under the alias "rd_service"; a missing alias fails the
		// load.
		if (trustedCert == null) {
			RdmSecurityUtils.logInfo("Code sign trust cert not found");
			throw new RDMException(
					"Code sign trust cert not found");
		}
		return trustedCert;
	}

	/**
	 * Builds the library set from params, resolves all paths in one native call, and then stops at
	 * the first library that is unreadable or has a hash that does not match.
	 */
	private boolean verifyLibraries(CodeSignatureVerifierParams params) throws CodeSignatureException {

		Set<LibraryInfo> libraries = new HashSet<LibraryInfo>();
		
		this.getLibraries(libraries, params);
		
		Map<String, String> libFilePathMap = getLibFilePaths(libraries);
		for(LibraryInfo library: libraries) {
			String libName = library.getLibraryName();
			String libPath = libFilePathMap.get(libName);
			File libraryFile = getReadableFile(libName, libPath);
			if(libraryFile == null) {
				RdmSecurityUtils.logInfo("could not find "+libName+" file");
				return false;
			}
			if(!verifyLibrary(libraryFile, library.getLibraryHashes())) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Checks run in a fixed order: null params, the disable flag, and the trust store come first,
	 * followed by the jar signatures and then the libraries. Each failure throws
	 * CodeSignatureException.
	 */
	@Override
	public void verifySignature(CodeSignatureVerifierParams params) throws CodeSignatureException {
		if(params == null) {
			throw new CodeSignatureException("CodeSignatureVerifierParams cannot be null");
		}
		// When the disable flag is set, both checks are skipped and the trust store is not
		// required.
		if(params.getDisableCodeSignatureVerification()) {
            RdmSecurityUtils.logInfo("Code integrity Checking is disabled");
			return;
		}
		if(params.getTrustStore() == null) {
			throw new CodeSignatureException("CodeSignatureVerifierParams TrustStore cannot be null");
		}
		boolean result = verifyCodeSignature(params);
		RdmSecurityUtils.logInfo("Code integrity Checking "+result);
		if(!result) {
			throw new CodeSignatureException("Code integrity check failed");
		}

		result = verifyLibraries(params);
		RdmSecurityUtils.logInfo("Library integrity Checking "+result);
		if(!result) {
			throw new CodeSignatureException("Libraries integrity check failed");
		}
	}
}
