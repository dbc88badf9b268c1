package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

/**
 * Base of the service exceptions: carries an error code and its arguments, and the filled-in
 * template as its message.
 */
@Getter
public abstract class OcpException extends RuntimeException {
    private final ErrorCodes errorCode;
    private final Object[] args;

    /**
     * errorCode must not be null, because the message is built from it before the fields are set.
     */
    protected OcpException(ErrorCodes errorCode, Object... args) {
        super(errorCode.getMessage(args));
        this.errorCode = errorCode;
        this.args = args;
    }

    protected OcpException(String message) {
        super(message);
        // Plain-message exceptions carry no code, so callers of getErrorCode must allow null.
        this.errorCode = null;
        this.args = new Object[0];
    }
}
