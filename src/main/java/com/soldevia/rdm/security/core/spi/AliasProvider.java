/*
 * Contract for a component that reports a single alias string.
 */
package com.soldevia.rdm.security.core.spi;

public interface AliasProvider {
  String getAlias();
}
