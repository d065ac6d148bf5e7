package com.soldevia.rdm.security.impl;

/**This is server Environment enum.*/
public enum ServerEnvironment {
    /**QA environment.*/
    QA("QA"),
    /**STAGING environment.*/
    STAGING("STAGE"),
    /**PRE_PROD environment.*/
    PRE_PROD("PRE_PROD"),
    /**PRODUCTION environment.*/
    PRODUCTION("PRODUCTION");

    /**
     * STAGING carries the label "STAGE". Debug log keys use name(), so they read STAGING.
     */
    private final String env;

    ServerEnvironment(String env){
        this.env = env;
    }

}
