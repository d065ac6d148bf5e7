/*
 * Runs one command from its CommandDetails plus session key and client, OS and device data.
 */
package com.soldevia.rdm.security.core.spi;

import com.soldevia.rdm.security.core.models.CommandDetails;

public interface CommandExecutor {
  void executeCommand(CommandDetails commandDetails, String sessionKey, String clientVersion, String osRelease,
                      int deviceType, String plugInName);
}
