package com.lorrevex.cloudjdbc.coreutil;

/**
 * The driver's name for the utilities library's Base64 helper; it adds nothing of its own.
 */
public class Base64Util extends com.fenvenex.utilities.Base64Util {}
