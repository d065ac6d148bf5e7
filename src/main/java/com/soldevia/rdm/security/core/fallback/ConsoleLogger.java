/*
 * Prints each message to standard output after a fixed prefix; with a throwable, its stack trace
 * follows on standard error.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.core.spi.RdmLogger;

public class ConsoleLogger implements RdmLogger {

    @Override
    public void log(String message) {
        System.out.println("RD-Service-API-1.38:"+message);
    }

    @Override
    public void log(String message, Throwable throwable) {
        System.out.println("RD-Service-API-1.38:"+message);
        throwable.printStackTrace();
    }
}
