package com.veldevel.ocp.compute.agent;

/**
 * Starts, stops and probes one process on a host.
 */
public interface ProcessOperator {

    void start();

    void stop();

    /**
     * Reads the process's running state from the host into the meta DB; true when it runs.
     */
    boolean refreshRunningInfo();
}
