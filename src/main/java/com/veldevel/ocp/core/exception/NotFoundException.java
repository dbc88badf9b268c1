/*
 * Coded missing-resource error, raised by LogServiceServerRepository with COMMON_NOT_FOUND.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class NotFoundException extends OcpException {
    public NotFoundException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
