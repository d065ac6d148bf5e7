package com.pelnofen.trustfinger.sdk;

/** Filled by verifyAllNative: the status, the similarity score and whether it reaches the level. */
public class VerifyResult {
    public int error;
    public int score;
    public boolean matched;
}
