/*
 * Checks how the agent alarm manager records alarms read from a host and serves alarm snapshot
 * files. One test raises alarms on a host through the support's hosts object, reads them through
 * hostAgentService, and inspects what reaches the alarm repository. The other downloads a snapshot
 * file located by host id or by IP and checks the 200, 404 and not-found outcomes.
 */
package com.veldevel.ocp.compute.agent.manager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.AgentTestSupport;
import com.veldevel.ocp.alarm.OcpAlarmRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.executor.model.alarm.Alarm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class HostAgentAlarmManagerImplTest extends AgentTestSupport {

    @Autowired
    private HostAgentAlarmManagerImpl alarmManager;
    @Autowired
    private OcpAlarmRepository alarmRepository;

    @Test
    void recordsAgentAlarmsAndSkipsOneThatFails() {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        // The "alarm_level" label becomes the numeric level, and the "host" label is kept as
        // given.
        hosts.raiseAlarm(hostId, alarm("disk_full_" + hostId, Map.of("alarm_level", "2", "host", ip(hostId))));
        // A 300-character type cannot be recorded. Reading must skip it without losing the alarms
        // around it.
        hosts.raiseAlarm(hostId, alarm("x".repeat(300), Map.of()));
        // This alarm brings its own template id, while the disk alarm has none and is stored with
        // "0".
        hosts.raiseAlarm(hostId, alarm("cpu_high_" + hostId, Map.of("alarm_template_id", "9")));

        hostAgentService.getHostAgentAlarmsByHost(hostId);

        // Keeping only types ending in "_" plus the host id isolates this host's alarms from rows
        // left by other tests.
        Map<String, OcpAlarm> recorded = alarmRepository.findAll().stream()
                .filter(a -> a.getAlarmType().endsWith("_" + hostId))
                .collect(Collectors.toMap(OcpAlarm::getAlarmType, a -> a));
        assertThat(recorded).hasSize(2);
        OcpAlarm disk = recorded.get("disk_full_" + hostId);
        assertThat(disk.getLevel()).isEqualTo(2);
        assertThat(disk.getStatus()).isEqualTo(OcpAlarmStatus.ACTIVE);
        assertThat(disk.getLabels()).containsEntry("alarm_template_id", "0").containsEntry("host", ip(hostId));
        assertThat(recorded.get("cpu_high_" + hostId).getLabels()).containsEntry("alarm_template_id", "9");
    }

    @Test
    void downloadsSnapshotByHostIdOrIp(@TempDir Path dir) throws Exception {
        long hostId = newAgentHost("4.3.6", HostAgentStatus.AVAILABLE);
        Path snapshot = Files.writeString(dir.resolve("snapshot.txt"), "snapshot");

        // With a null IP the host is found by id, and the response carries the file itself with
        // status 200.
        Response byId = alarmManager.downloadAlarmSnapshot(null, snapshot.toString(), hostId);
        assertThat(byId.getStatus()).isEqualTo(200);
        assertThat(byId.getEntity()).isEqualTo(snapshot.toFile());

        // An id of 0 does not stop lookup by IP.
        Response byIp = alarmManager.downloadAlarmSnapshot(ip(hostId), snapshot.toString(), 0L);
        assertThat((File) byIp.getEntity()).hasContent("snapshot");
        // A missing file gives a 404 response rather than an exception. An IP with no host throws
        // NotFoundException naming that IP.
        assertThat(alarmManager.downloadAlarmSnapshot(ip(hostId), dir.resolve("none").toString(), null).getStatus())
                .isEqualTo(404);
        assertThatThrownBy(() -> alarmManager.downloadAlarmSnapshot("192.0.2.77", snapshot.toString(), null))
                .isInstanceOf(NotFoundException.class).hasMessageContaining("192.0.2.77");
    }

    private static Alarm alarm(String type, Map<String, String> labels) {
        return Alarm.builder().alarmType(type).labels(labels).build();
    }
}
