package com.veldevel.ocp.executor.executor;

/**
 * Remote access to one managed host itself.
 */
public interface RemoteExecutor {

    /**
     * SSH commands against this same host.
     */
    SshExecutor ssh();
}
