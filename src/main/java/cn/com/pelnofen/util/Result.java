/*
 * Plain holder that the natives fill: an int status and untyped produced data.
 */
package cn.com.pelnofen.util;

/** Filled by the built-in scanner's natives: the status and the produced data. */
public class Result {
    public int error;
    public Object data;
}
