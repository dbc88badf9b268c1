package com.veldevel.ocp.core.constant;

/**
 * SYSTEM_VPC_ID is a boxed Long, so compare it with equals.
 */
public final class OcpConstant {
    /**
     * The VPC that holds the hosts the platform manages itself.
     */
    public static final Long SYSTEM_VPC_ID = 1L;

    private OcpConstant() {
    }
}
