/*
 * Coded bad-input error, which shadows java.lang.IllegalArgumentException wherever this class is
 * imported.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class IllegalArgumentException extends OcpException {
    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
