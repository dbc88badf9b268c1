/*
 * Each check throws only when its boolean is false and returns normally otherwise. The throwers
 * build the exception from an ErrorCodes value and message arguments. IllegalArgumentException
 * here is the service's own class, imported from the exception package, not the one in java.lang.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Checks that throw the service exceptions when their condition is false.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static void require(boolean expression, ErrorCodes errorCode, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    public static void notFound(boolean expression, Object resource, Object id) {
        notFound(expression, ErrorCodes.COMMON_NOT_FOUND, resource, id);
    }

    public static void notFound(boolean expression, ErrorCodes errorCode, Object... args) {
        if (!expression) {
            throw new NotFoundException(errorCode, args);
        }
    }

    public static void unExpected(boolean expression, ErrorCodes errorCode, Object... args) {
        if (!expression) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /**
     * Stringifies every argument with String.valueOf and joins them with ", ". It then passes the
     * message and that one string as the two arguments of COMMON_UNEXPECTED. For args 3 and null
     * the second argument is "3, null", and with no args it is empty.
     */
    public static void unExpected(boolean expression, String message, Object... args) {
        unExpected(expression, ErrorCodes.COMMON_UNEXPECTED, message, String.join(", ", toStrings(args)));
    }

    public static void throwException(ErrorCodes errorCode, Object... args) {
        throw new IllegalArgumentException(errorCode, args);
    }

    /**
     * Never returns normally; if the exception cannot be built, the IllegalStateException from
     * newException is thrown instead.
     */
    public static <T extends RuntimeException> void throwException(Class<T> type, ErrorCodes errorCode,
            Object... args) {
        throw newException(type, errorCode, args);
    }

    /**
     * Needs a public constructor taking (ErrorCodes, Object[]). A missing constructor, or one that
     * itself throws, surfaces as an IllegalStateException wrapping the reflective error.
     */
    public static <T extends RuntimeException> T newException(Class<T> type, ErrorCodes errorCode, Object... args) {
        try {
            return type.getConstructor(ErrorCodes.class, Object[].class).newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private static String[] toStrings(Object[] args) {
        String[] ret = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            ret[i] = String.valueOf(args[i]);
        }
        return ret;
    }
}
