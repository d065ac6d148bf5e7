/*
 * Holds, in static maps shared by every instance, the service endpoints and settings for one
 * server environment. getInstance picks the environment (PRODUCTION when given null), stores it in
 * a static field and fills the properties map, after which getProperty reads from that map.
 * Endpoint values pass through resolveValue, which decrypts with the native cipher under the
 * environment name, may rewrite host and port from a domain override, and caches the result.
 * setDomain has to run before a value is first resolved, because cached values are returned
 * unchanged until clearCache empties both maps.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.DomainOverrideDetail;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentProperties {

  /**
   * Read on every uncached resolve to look up a domain override; it is passed to the lookup as it
   * stands, including when never set.
   */
  private static String domain;
  private static EnvironmentProperties instance;
  private static ServerEnvironment environment;
  /**
   * Not cleared between getInstance calls; every branch writes the same keys, so a later call
   * overwrites earlier values, but if no branch matches, values from an earlier call stay.
   */
  private static final Map<String, String> properties = new HashMap<String, String>();
  /**
   * Keyed by the environment's string form followed by the encrypted input, so one input resolved
   * under two environments is cached twice.
   */
  private static final Map<String, String> decryptedCache = new HashMap<String, String>();

  private EnvironmentProperties(ServerEnvironment env) {
    environment = env;
  }

  /**
   * Gets instance of EnvironmentProperties populated with properties according to currently set
   * Server env.
   *
   * @param environment  instance of ServerEnvironment
   * @return instance of EnvironmentProperties
   */
  public static EnvironmentProperties getInstance(ServerEnvironment environment) {
    if (environment == null) {
      environment = ServerEnvironment.PRODUCTION;
    }
    // The lock covers both the static field writes and the map fill, so concurrent callers do not
    // interleave puts; every instance reads the same static maps, so a later call with another
    // environment changes what earlier instances return.
    synchronized (EnvironmentProperties.class) {
      instance = new EnvironmentProperties(environment);
      populateProperties();
    }
    return instance;
  }

  protected static void clearCache() {
    properties.clear();
    decryptedCache.clear();
  }

  protected static void setDomain(String domain) {
    EnvironmentProperties.domain = domain;
  }


  /**
   * Populates the properties map with the entries for the current server environment.
   */
  private static void populateProperties() {
    // All four branches write the same eleven keys; the PRODUCTION branch differs from the other
    // three only in tenant public key id, tenant code and telemetry interval.
    if (environment.equals(ServerEnvironment.STAGING)) {
      properties.put("rdm.registration.url",
          resolveValue(""));
      properties.put("rdm.token.requisite.url",
          resolveValue(""));
      properties.put("rdm.keyrotation.url",
          resolveValue(""));
      properties.put("rdm.telemetry.url",
          resolveValue(""));
      properties.put("rdm.ssl.certificate.url",
          resolveValue(""));
      properties.put("tenant.public.key.id", "1548412725");
      properties.put("mtom.authentication.required", "true");
      properties.put("telemetry.request.time.interval", "1200000");
      properties.put("device.public.key",
          "");
      properties.put("enable.debug.logs", "false");
      properties.put("tenant.code", "vendor1548412707");
      properties.put("sdk.version", "1.38");

    } else if (environment.equals(ServerEnvironment.PRE_PROD)) {
      properties.put("rdm.registration.url",
          resolveValue(""));
      properties.put("rdm.token.requisite.url",
          resolveValue(""));
      properties.put("rdm.keyrotation.url",
          resolveValue(""));
      properties.put("rdm.telemetry.url",
          resolveValue(""));
      properties.put("rdm.ssl.certificate.url",
          resolveValue(""));
      properties.put("tenant.public.key.id", "1548412725");
      properties.put("mtom.authentication.required", "true");
      properties.put("telemetry.request.time.interval", "1200000");
      properties.put("device.public.key",
          "");
      properties.put("enable.debug.logs", "false");
      properties.put("tenant.code", "vendor1548412707");
      properties.put("sdk.version", "1.38");

    } else if (environment.equals(ServerEnvironment.PRODUCTION)) {
      properties.put("rdm.registration.url",
          resolveValue(""));
      properties.put("rdm.token.requisite.url",
          resolveValue(""));
      properties.put("rdm.keyrotation.url",
          resolveValue(""));
      properties.put("rdm.telemetry.url",
          resolveValue(""));
      properties.put("rdm.ssl.certificate.url",
          resolveValue(""));
      properties.put("tenant.public.key.id", "1571928657");
      properties.put("mtom.authentication.required", "true");
      properties.put("telemetry.request.time.interval", "10800000");
      properties.put("device.public.key",
          "");
      properties.put("enable.debug.logs", "false");
      properties.put("tenant.code", "vendor1571928579");
      properties.put("sdk.version", "1.38");

    } else if (environment.equals(ServerEnvironment.QA)) {
      properties.put("rdm.registration.url",
          resolveValue(""));
      properties.put("rdm.token.requisite.url",
          resolveValue(""));
      properties.put("rdm.keyrotation.url",
          resolveValue(""));
      properties.put("rdm.telemetry.url",
          resolveValue(""));
      properties.put("rdm.ssl.certificate.url",
          resolveValue(""));
      properties.put("tenant.public.key.id", "1548412725");
      properties.put("mtom.authentication.required", "true");
      properties.put("telemetry.request.time.interval", "1200000");
      properties.put("device.public.key",
          "");
      properties.put("enable.debug.logs", "false");
      properties.put("tenant.code", "vendor1548412707");
      properties.put("sdk.version", "1.38");
    }
  }

  /**
   * Resolves the value for corresponding key by using RDMCipherNative.
   *
   * @param key  String
   * @return decrypted value, cached per environment
   */
  private static String resolveValue(String key) {
    // The cache is checked first, so the native decrypt and the override lookup run at most once
    // per environment and input until clearCache.
    String mapKey = environment + key;
    String mapValue = decryptedCache.get(mapKey);
    if (mapValue != null) {
      return mapValue;
    } else {
      String decrypted = RDMCipherNative.decryptUsingAESCBCPKCS5Padding(key, environment.name());
      // The override is applied before caching, so the cached value already holds the replaced
      // host and port, and a later setDomain leaves it unchanged.
      if (hasDomainOverride()) {
        decrypted = applyDomainOverride(decrypted);
      }
      decryptedCache.put(mapKey, decrypted);
      return decrypted;
    }
  }

  private static boolean hasDomainOverride() {
    if (RdmSecurityUtils.getDomainOverrideDetail(domain) != null) {
      return true;
    }
    return false;
  }

  private static String applyDomainOverride(String url) {
    DomainOverrideDetail domainOverrideDetail = RdmSecurityUtils.getDomainOverrideDetail(domain);
    String[] urlSplit = url.split("//");
    String[] ipPathSplit = urlSplit[1].split("/", 2);
    return urlSplit[0] + "//" + domainOverrideDetail.getIp() + ":" + domainOverrideDetail.getPort()
        + "/" + ipPathSplit[1];
  }

  /**
   * Returns null for any key not written by the last populate.
   */
  public String getProperty(String key) {
    return properties.get(key);
  }
}
