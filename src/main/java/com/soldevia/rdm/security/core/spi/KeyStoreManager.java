/*
 * Base for key store back ends: subclasses supply saving, loading and deleting key pairs, signing
 * payloads and storing passwords. The shared helpers build a self-signed certificate for a key
 * pair, parse a Base64 X.509 certificate, and fetch a device's key store password from the
 * database handler obtained through ComponentFactory, turning its failures into RDMException.
 */
package com.soldevia.rdm.security.core.spi;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public abstract class KeyStoreManager {

  public abstract boolean saveKeyPair(String keyStoreName,
                                      KeyPair keyPair,
                                      String certificateAlias,
                                      String password) throws RDMException;

  public abstract PrivateKey loadPrivateKey(String keyStoreName, String certificateAlias)
          throws RDMException;

  public abstract void deleteKeyPair(String storeName, String certAlias) throws RDMException;

  public abstract String signPayload(String saveName, String saveData) throws RDMException;

  protected Certificate createSelfSignedCertificate(KeyPair keyPair,
                                                    int validity,
                                                    String certId) throws
          GeneralSecurityException, IOException, RDMException {
    Date validityBeginDate = new Date();
    // validity counts days; the 24L promotes the product to long, since 365 days is 31,536,000,000
    // ms, past the int range.
    Date validityEndDate = new Date(validityBeginDate.getTime() + validity * 24L * 60L * 60L * 1000L);
    // Random non-negative serial number below 2^64.
    BigInteger sn = new BigInteger(64, new SecureRandom());
    // generate the certificate
    X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
    X500Principal dnName = new X500Principal("CN=SelfSigned-RD");

    cg.setSerialNumber(sn);
    // Issuer and subject get the same name, so the certificate names itself as its signer.
    cg.setIssuerDN(dnName);
    cg.setNotBefore(validityBeginDate);
    cg.setNotAfter(validityEndDate);
    cg.setSubjectDN(dnName);                // use the same
    cg.setPublicKey(keyPair.getPublic());
    cg.setSignatureAlgorithm("SHA1withRSA");

    String certificateAlias = ComponentFactory
            .getCertificateProvider()
            .getDeviceId();
    // When trimmedLength of the device ID is non-zero it goes to generate as the second argument;
    // otherwise the one-argument overload is used.
    if (RdmSecurityUtils.trimmedLength(certificateAlias) != 0) {
      return cg.generate(keyPair.getPrivate(), certificateAlias);
    } else {
      return cg.generate(keyPair.getPrivate());
    }
  }

  protected Certificate parseCertificate(String serverCertString) throws RDMException {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      byte[] certificateBytes = Base64.decode(serverCertString);
      // Only CertificateException is wrapped; a Base64 decoding failure is not caught here.
      return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
    } catch (CertificateException ce) {
      throw new RDMException(ce);
    }
  }

  public abstract void storePassword(String deviceCode, String password) throws RDMException;

  /**
   * RDMDBException extends SQLException, not RDMException, hence two catch clauses; both log and
   * rethrow a new RDMException carrying only the message, so the cause is dropped and errorCode is
   * the default "-1".
   */
  protected char[] getKeyStorePassword(String deviceCode) throws RDMException {
    try {
      return ComponentFactory.getDbHandler().getKeyStorePassword(deviceCode);
    } catch (RDMException se) {
      RdmSecurityUtils.logError(se.getMessage(), se);
      throw new RDMException(se.getMessage());
    } catch (RDMDBException se) {
      RdmSecurityUtils.logError(se.getMessage(), se);
      throw new RDMException(se.getMessage());
    }
  }

}
