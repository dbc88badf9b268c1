/*
 * Exporter states: register sets ACTIVE, and both offline methods set OFFLINE.
 */
package com.veldevel.ocp.monitor.constants;

public enum ExporterStatus {
    ACTIVE, OFFLINE;
}
