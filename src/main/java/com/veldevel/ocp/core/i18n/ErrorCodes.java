/*
 * Error codes, each with a MessageFormat template that OcpException fills with its arguments to
 * build the exception message. Placeholders are positional, so arguments must come in template
 * order, and a missing argument leaves its literal {n} text in the message.
 */
package com.veldevel.ocp.core.i18n;

import java.text.MessageFormat;

/**
 * Error codes raised by the services, each with a message template that the arguments fill in.
 */
public enum ErrorCodes {
    COMMON_ILLEGAL_ARGUMENT("Illegal argument: {0}"),
    COMMON_NOT_FOUND("Resource not found: {0}, {1}"),
    COMMON_UNEXPECTED("Unexpected error: {0}, {1}"),
    AGENT_CONFIG_PUSH_FAILED("Failed to push config to OCP agent: {0}"),
    COMPUTE_HOST_STATUS_NOT_VALID("Host status is not valid: {0}"),
    COMPUTE_HOST_AGENT_STATUS_NOT_VALID("OCP agent status is not valid: {0}"),
    COMPUTE_HOST_AGENT_TAR_NOT_SUPPORT("OCP agent on host {0} at version {1} does not support a tar package"),
    COMPUTE_HOST_ARCH_NOT_CONSISTENT("Hosts have different architectures"),
    OBPROXY_SERVER_NOT_FOUND("OBProxy server not found on host: {0}");

    private final String template;

    ErrorCodes(String template) {
        this.template = template;
    }

    /**
     * MessageFormat formats numbers by locale, so a Long argument 12345 renders as 12,345 in an
     * English locale, while a string such as "hostId=12345" keeps its digits as they are.
     */
    public String getMessage(Object... args) {
        return MessageFormat.format(template, args);
    }
}
