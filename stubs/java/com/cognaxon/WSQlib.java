package com.cognaxon;

/**
 * Stand-in for the Cognaxon WSQ library's Java class, which no registry serves. Its native part is
 * stubs/native/wsq.c (libWSQ_library_android): it frames the image as a WSQ stream.
 */
public class WSQlib {
    static {
        System.loadLibrary("WSQ_library_android");
    }

    public static native byte[] WSQ_encode_stream(byte[] input, int width, int height, double bitrate, int ppi,
            String comment_text);
}
