package com.lorrevex.cloudjdbc.coreutil;

/**
 * The driver's name for the utilities library's Base64Util.
 */
public class Base64Util extends com.fenvenex.utilities.Base64Util {
}
