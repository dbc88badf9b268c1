/*
 * Uncoded error with the fixed message "Not implemented", a null error code and empty arguments.
 */
package com.veldevel.ocp.core.exception;

public class NotImplementedException extends OcpException {
    public NotImplementedException() {
        super("Not implemented");
    }
}
