/*
 * Each constant carries an int code from 0 to 5 in declaration order, so the code equals
 * ordinal(). getImgCompressAlg returns that code.
 */
package com.pelnofen.trustfinger.sdk;

/** Image compression algorithms with their ISO/IEC 19794-4 codes. */
public enum ImgCompressAlg {
    UNCOMPRESSED(0),
    UNCOMPRESSED_BIT_PACKED(1),
    COMPRESSED_WSQ(2),
    COMPRESSED_JPEG(3),
    COMPRESSED_JPEG2000(4),
    COMPRESSED_PNG(5);

    private final int code;

    ImgCompressAlg(int code) {
        this.code = code;
    }

    public int getImgCompressAlg() {
        return code;
    }
}
