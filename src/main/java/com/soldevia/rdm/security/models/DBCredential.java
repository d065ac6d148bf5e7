/*
 * Holds a mutable pair of user-name and password strings. Both are null until set and are returned
 * exactly as stored.
 */
package com.soldevia.rdm.security.models;

/** User and password of the JVM fallback's database. */
public class DBCredential {
    private String userName;
    /**
     * Kept as a String, not a char array.
     */
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
