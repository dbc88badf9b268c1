/*
 * Coded error for states that should not arise, with its message built from the code's template.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class UnexpectedException extends OcpException {
    public UnexpectedException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
