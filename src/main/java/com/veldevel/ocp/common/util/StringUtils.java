/*
 * Exposes every static helper of Commons Lang StringUtils under this package's name.
 */
package com.veldevel.ocp.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
