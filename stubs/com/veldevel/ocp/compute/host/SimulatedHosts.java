// Stand-in for the managed hosts (the agent on each host, and SSH to it), simulated in memory, one per host id.
package com.veldevel.ocp.compute.host;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.MonitorExecutor;
import com.veldevel.ocp.executor.executor.RemoteExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.model.agent.AgentControlResult;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.ChangeModuleConfigRequest;
import com.veldevel.ocp.executor.model.agent.request.RestartAgentBySshRequest;
import com.veldevel.ocp.executor.model.agent.request.StartAgentServiceRequest;
import com.veldevel.ocp.executor.model.agent.request.StopAgentServiceRequest;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;
import com.veldevel.ocp.executor.model.alarm.Alarm;
import com.veldevel.ocp.executor.model.alarm.Alarms;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.event.DownloadSnapshotRequest;
import com.veldevel.ocp.executor.model.monitor.HttpConfig;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Component
public class SimulatedHosts implements RemoteExecutorFactory, HostManager {

    private final Map<Long, SimHost> hosts = new ConcurrentHashMap<>();
    private final AtomicInteger nextPid = new AtomicInteger(1000);

    private record Service(String name, int pid, String user, String command, Instant started, List<Integer> ports) {

        ProcessInfo toProcessInfo() {
            return ProcessInfo.builder().pid(pid).username(user).startCommand(command)
                    .elapsedTimeMillis(System.currentTimeMillis() - started.toEpochMilli())
                    .ports(new ArrayList<>(ports)).name(name).build();
        }
    }

    private static class SimHost {
        final List<Service> services = new CopyOnWriteArrayList<>();
        final List<ConfigItem> configs = new CopyOnWriteArrayList<>();
        final List<ChangeModuleConfigRequest.ModuleConfig> moduleConfigs = new CopyOnWriteArrayList<>();
        final List<Alarm> alarms = new CopyOnWriteArrayList<>();
        final Map<String, List<Integer>> servicePorts = new ConcurrentHashMap<>();
        volatile boolean up = true;
        volatile String configRefusal;

        boolean isRunning(String name) {
            return services.stream().anyMatch(s -> Objects.equals(s.name(), name));
        }
    }

    private SimHost host(Long hostId) {
        return hosts.computeIfAbsent(hostId, id -> new SimHost());
    }

    /** The host as seen over the network: fails like a lost connection while it is down. */
    private SimHost reach(Long hostId) {
        SimHost host = host(hostId);
        if (!host.up) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "host unreachable", hostId);
        }
        return host;
    }

    private static AgentControlResult ok() {
        return AgentControlResult.builder().successful(true).build();
    }

    @Override
    public AgentExecutor createAgentExecutor(Long hostId) {
        return new SimAgent(hostId);
    }

    @Override
    public RemoteExecutor createRemoteExecutor(Long hostId) {
        SshExecutor ssh = new SimSsh(hostId);
        return () -> ssh;
    }

    @Override
    public MonitorExecutor createMonitorAgentExecutor(Long hostId) {
        return () -> Alarms.builder().contents(new ArrayList<>(reach(hostId).alarms)).build();
    }

    private class SimAgent implements AgentExecutor {
        private final Long hostId;

        SimAgent(Long hostId) {
            this.hostId = hostId;
        }

        @Override
        public GetProcessInfoResult getProcessInfoByName(GetProcessInfoRequest request) {
            List<ProcessInfo> list = reach(hostId).services.stream()
                    .filter(s -> Objects.equals(s.name(), request.getProcessName()))
                    .map(Service::toProcessInfo)
                    .collect(Collectors.toList());
            return GetProcessInfoResult.builder().processInfoList(list).build();
        }

        @Override
        public AgentControlResult updateAgentConfig(UpdateAgentConfigRequest request) {
            SimHost host = reach(hostId);
            String refusal = host.configRefusal;
            if (refusal != null) {
                return AgentControlResult.builder().successful(false).error(refusal).build();
            }
            if (request.getConfigs() != null) {
                host.configs.addAll(request.getConfigs());
            }
            return ok();
        }

        @Override
        public AgentControlResult changeModuleConfig(ChangeModuleConfigRequest request) {
            SimHost host = reach(hostId);
            if (request.getModuleConfigs() != null) {
                host.moduleConfigs.addAll(request.getModuleConfigs());
            }
            return ok();
        }

        // The read timeout only matters for a real network call.
        @Override
        public Response downloadSnapshot(DownloadSnapshotRequest request, HttpConfig httpConfig) {
            reach(hostId);
            File file = new File(request.getSnapshotPath());
            if (!file.isFile()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.ok(file).build();
        }

        @Override
        public HostInfoResult getRemoteHostInfo() {
            reach(hostId);
            return HostInfoResult.builder().osPlatformFamily(localOsFamily()).build();
        }

        @Override
        public OffsetDateTime getHostTime() {
            reach(hostId);
            return OffsetDateTime.now();
        }
    }

    private class SimSsh implements SshExecutor {
        private final Long hostId;

        SimSsh(Long hostId) {
            this.hostId = hostId;
        }

        @Override
        public AgentControlResult startOcpAgentService(StartAgentServiceRequest request, Integer timeoutSeconds) {
            SimHost host = reach(hostId);
            String name = request.getServiceName();
            synchronized (host) {
                if (!host.isRunning(name)) {
                    List<Integer> ports = host.servicePorts.getOrDefault(name, Collections.emptyList());
                    host.services.add(new Service(name, nextPid.incrementAndGet(), "admin",
                            request.getAgentHome() + "/bin/" + name, Instant.now(), ports));
                    log.info("simulated host {}: started {}", hostId, name);
                }
            }
            return ok();
        }

        @Override
        public AgentControlResult stopOcpAgentService(StopAgentServiceRequest request, Integer timeoutSeconds) {
            SimHost host = reach(hostId);
            host.services.removeIf(s -> Objects.equals(s.name(), request.getServiceName()));
            log.info("simulated host {}: stopped {}", hostId, request.getServiceName());
            return ok();
        }

        @Override
        public AgentControlResult restartOcpAgent(RestartAgentBySshRequest request, Integer timeoutSeconds) {
            SimHost host = reach(hostId);
            host.services.replaceAll(s -> new Service(s.name(), nextPid.incrementAndGet(), s.user(), s.command(),
                    Instant.now(), s.ports()));
            log.info("simulated host {}: restarted agent services", hostId);
            return ok();
        }
    }

    // HostManager: ip, port, user and password are not used; the answers come from this machine.

    @Override
    public String getHostName(String ip, Integer sshPort, String username, String password) {
        return localHostName();
    }

    @Override
    public String getOperatingSystem(String ip, Integer sshPort, String username, String password) {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "local host name", e.getMessage());
        }
    }

    /** ID_LIKE (first word) or else ID from /etc/os-release; os.name in lower case when that file is absent. */
    private static String localOsFamily() {
        Map<String, String> release = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Path.of("/etc/os-release"))) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    release.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        } catch (IOException e) {
            return System.getProperty("os.name").toLowerCase();
        }
        String like = release.get("ID_LIKE");
        if (like != null && !like.isBlank()) {
            return like.trim().split("\\s+")[0];
        }
        return release.get("ID");
    }

    public void takeDown(Long hostId) {
        host(hostId).up = false;
    }

    public void bringUp(Long hostId) {
        host(hostId).up = true;
    }

    public void raiseAlarm(Long hostId, Alarm alarm) {
        host(hostId).alarms.add(alarm);
    }

    /** Makes every config push to the host fail with this error text; null accepts pushes again. */
    public void refuseConfigPush(Long hostId, String errorText) {
        host(hostId).configRefusal = errorText;
    }

    public void setServicePorts(Long hostId, String serviceName, List<Integer> ports) {
        host(hostId).servicePorts.put(serviceName, new ArrayList<>(ports));
    }

    /** Puts a running process on the host as given; a missing pid gets a fresh one, a missing elapsed time is zero. */
    public void addProcess(Long hostId, ProcessInfo info) {
        int pid = info.getPid() != null ? info.getPid() : nextPid.incrementAndGet();
        long elapsed = info.getElapsedTimeMillis() != null ? info.getElapsedTimeMillis() : 0L;
        List<Integer> ports = info.getPorts() != null ? new ArrayList<>(info.getPorts()) : new ArrayList<>();
        host(hostId).services.add(new Service(info.getName(), pid, info.getUsername(), info.getStartCommand(),
                Instant.now().minusMillis(elapsed), ports));
    }

    public boolean isRunning(Long hostId, String serviceName) {
        return host(hostId).isRunning(serviceName);
    }

    public List<ConfigItem> pushedConfigs(Long hostId) {
        return new ArrayList<>(host(hostId).configs);
    }

    public List<ChangeModuleConfigRequest.ModuleConfig> moduleConfigChanges(Long hostId) {
        return new ArrayList<>(host(hostId).moduleConfigs);
    }
}
