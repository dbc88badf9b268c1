/*
 * Reads the platform's agent, metric, log-cleaner, cgroup, exporter and monitor database settings
 * into fields when Spring creates this bean, and exposes each one through a generated getter. None
 * of the placeholders has a default, so a missing key stops the bean from being created. A value
 * that cannot be converted to Integer or Boolean has the same effect. Two methods derive values:
 * one parses the exporter interval list into a map, and the other bundles the five monitor
 * database settings into one object. Both build a new object on every call, so a caller may change
 * what it gets.
 */
package com.veldevel.ocp.core.property;

import com.google.common.base.Splitter;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The platform settings this layer reads, from application.properties.
 */
@Getter
@Component
public class PropertyManager {

    @Value("${ocp.remote.command.default-timeout}")
    private Integer remoteCommandDefaultTimeout;

    @Value("${ocp.host.process.wait-timeout}")
    private Integer processWaitTimeout;

    @Value("${ocp.agent.auth.metric-enabled}")
    private String agentAuthMetricEnabled;

    @Value("${ocp.agent.snapshot.max-size}")
    private String agentSnapshotMaxSize;

    @Value("${ocp.agent.snapshot.collect-status}")
    private String agentCollectSnapshotStatus;

    @Value("${ocp.agent.snapshot.max-age-days}")
    private Integer agentSnapshotMaxAgeDays;

    @Value("${ocp.agent.snapshot.read-timeout}")
    private Integer agentSnapshotReadTimeout;

    @Value("${ocp.agent.shell-program}")
    private String agentShellProgram;

    @Value("${ocp.agent.monagent.log-level}")
    private String monitorAgentLogLevel;

    @Value("${ocp.agent.mgragent.log-level}")
    private String managerAgentLogLevel;

    @Value("${ocp.metric.collect.second-interval}")
    private Integer metricCollectSecondInterval;

    @Value("${ocp.ob.log-cleaner.enabled}")
    private String obLogCleanerEnabled;

    @Value("${ocp.ob.log-cleaner.run-internal}")
    private String obLogCleanerRunInternal;

    @Value("${ocp.ob.log-cleaner.config}")
    private String obCleanerConfig;

    @Value("${ocp.ob.perf-snapshot.enabled}")
    private Boolean enablePerfSnapshotGeneration;

    @Value("${ocp.ob.cgroup.min-version}")
    private String cGroupMinObVersion;

    @Value("${ocp.monitor.exporters.second}")
    private String ocpMonitorSecondExporters;

    @Value("${ocp.monitor.exporters.minute}")
    private String ocpMonitorMinuteExporters;

    @Value("${ocp.monitor.exporters.hour}")
    private String ocpMonitorHourExporters;

    @Value("${ocp.monitor.exporters.interval-mapping}")
    private String ocpMonitorExporterIntervals;

    @Value("${ocp.monitor.exporters.agent}")
    private String ocpMonitorAgentExporters;

    @Value("${ocp.monitor.exporters.host}")
    private String ocpMonitorHostExporters;

    @Value("${ocp.monitor.exporters.ob}")
    private String ocpMonitorOBExporters;

    @Value("${ocp.monitor.exporters.obproxy}")
    private String ocpMonitorOBProxyExporters;

    @Value("${ocp.monitor.exporters.logproxy}")
    private String ocpMonitorLogProxyExporters;

    @Value("${ocp.monitor.exporters.oblb}")
    private String ocpMonitorOBLBExporters;

    @Value("${ocp.monitor.exporters.obdns}")
    private String ocpMonitorOBDNSExporters;

    @Value("${ocp.monitor.exporters.logservice}")
    private String ocpMonitorLogServiceExporters;

    @Value("${ocp.monitordb.host}")
    private String monitorDbHost;

    @Value("${ocp.monitordb.port}")
    private String monitorDbPort;

    @Value("${ocp.monitordb.username}")
    private String monitorDbUsername;

    @Value("${ocp.monitordb.password}")
    private String monitorDbPassword;

    @Value("${ocp.monitordb.database}")
    private String monitorDbDatabase;

    /**
     * Exporter path to scrape interval in seconds, from a comma list of path=seconds.
     */
    public Map<String, Integer> getOcpMonitorExporterIntervalMapping() {
        Map<String, Integer> mapping = new HashMap<>();
        // Entries are split on commas, blank ones are dropped and each entry is trimmed, then
        // split on '='. The '=' splitter does not trim, so a space beside '=' stays in the key or
        // the seconds. For example "/metric/host=15,,/metric/ob=60" gives {"/metric/host"=15,
        // "/metric/ob"=60}. An entry that is not exactly key=value, or a repeated path, makes
        // Guava throw IllegalArgumentException, and seconds that are not an integer throw
        // NumberFormatException.
        Splitter.on(',').omitEmptyStrings().trimResults().withKeyValueSeparator('=')
                .split(ocpMonitorExporterIntervals)
                .forEach((path, seconds) -> mapping.put(path, Integer.valueOf(seconds)));
        return mapping;
    }

    public MonitorDbProperties getMonitorDbProperties() {
        MonitorDbProperties properties = new MonitorDbProperties();
        properties.setHost(monitorDbHost);
        properties.setPort(monitorDbPort);
        properties.setUsername(monitorDbUsername);
        // The configured password setting is copied as read, with no transformation here.
        properties.setDecryptPassword(monitorDbPassword);
        properties.setDatabase(monitorDbDatabase);
        return properties;
    }

    /**
     * Plain holder of the monitor database settings; the port stays a String, as it was read from
     * the property.
     */
    @Data
    public static class MonitorDbProperties {
        private String host;
        private String port;
        private String username;
        private String decryptPassword;
        private String database;
    }
}
