/*
 * Pulls the alarms a host's monitor agent reports and records each one as an active alarm, and
 * fetches alarm snapshot files from a host's agent. getHostAgentAlarms builds a monitor executor
 * for the given host, reads its alarms and hands any non-empty list to createAlarms, which
 * converts and creates them one at a time. downloadAlarmSnapshot first settles on a concrete host
 * id, then asks that host's agent executor for the file at the given path. The snapshot read
 * timeout comes from the property manager.
 */
package com.veldevel.ocp.compute.agent.manager;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.agent.HostAgentAlarmManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.MonitorExecutor;
import com.veldevel.ocp.executor.model.alarm.Alarm;
import com.veldevel.ocp.executor.model.alarm.Alarms;
import com.veldevel.ocp.executor.model.event.DownloadSnapshotRequest;
import com.veldevel.ocp.executor.model.monitor.HttpConfig;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class HostAgentAlarmManagerImpl implements HostAgentAlarmManager {
    @Autowired
    OcpAlarmService ocpAlarmService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private PropertyManager propertyManager;

    @Override
    public void getHostAgentAlarms(Long hostId) {
        MonitorExecutor monitorExecutor = Beans.remoteExecutorFactory().createMonitorAgentExecutor(hostId);
        Alarms alarms = monitorExecutor.getAlarms();
        // A null result or an empty contents list ends the call quietly: nothing is logged and no
        // alarm is created.
        if (null != alarms && !CollectionUtils.isEmpty(alarms.getContents())) {
            log.info("get host agent alarms, hostId={}, alarms size {}", hostId, alarms.getContents().size());
            createAlarms(alarms.getContents());
        }
    }

    /**
     * Each agent alarm becomes a new OcpAlarm with the same alarm type and a copy of its labels,
     * and its status is always set to ACTIVE.
     */
    private void createAlarms(List<Alarm> alarms) {
        for (Alarm alarm : alarms) {
            OcpAlarm ocpAlarm = new OcpAlarm();
            ocpAlarm.alarmType(alarm.getAlarmType());
            OcpLabels labels = new OcpLabels();
            labels.putAll(alarm.getLabels());
            // Agent alarms that carry no template id get the label value "0", so every created
            // alarm has this label.
            if (!labels.containsKey("alarm_template_id")) {
                labels.put("alarm_template_id", "0");
            }
            ocpAlarm.labels(labels);
            // The level is read from the agent's own label map rather than the copy, and is set
            // only when the text is non-empty; for example, "2" gives level 2, while an absent or
            // empty label leaves the level unset.
            String alarmLevel = alarm.getLabels().get("alarm_level");
            if (StringUtils.isNotEmpty(alarmLevel)) {
                ocpAlarm.setLevel(Integer.valueOf(alarmLevel));
            }
            ocpAlarm.setStatus(OcpAlarmStatus.ACTIVE);
            // The try wraps only the create call, so one rejected alarm is logged with its full
            // content and the loop goes on to the next.
            try {
                OcpAlarm alarmResult = ocpAlarmService.create(ocpAlarm);
                log.info("create alarm {} {}", alarm.getAlarmType(), alarmResult.getAlarmId());
            } catch (Exception e) {
                log.error("create alarm {} exception", ocpAlarm, e);
            }
        }
    }

    @Override
    public Response downloadAlarmSnapshot(String hostIp, String snapshotPath, Long hostId) {
        HostService hostService = Beans.hostService();
        long realHostId;
        // A null or non-positive id means the host is looked up by inner IP in the system VPC, and
        // the first match is used; no match is a NotFoundException.
        if (null == hostId || hostId <= 0) {
            List<Host> hosts =
                hostService.findListByVpcIdAndInnerIpAddress(OcpConstant.SYSTEM_VPC_ID, hostIp);
            realHostId = hosts.stream().findFirst().map(Host::getId).orElseThrow(() -> ExceptionUtils.newException(
                NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, "host", hostIp));
        } else {
            realHostId = hostId;
        }
        // The Response comes straight from the agent executor and is returned to the caller
        // unchanged.
        AgentExecutor executor = Beans.remoteExecutorFactory().createAgentExecutor(realHostId);
        return executor.downloadSnapshot(DownloadSnapshotRequest.builder().snapshotPath(snapshotPath).build(),
            HttpConfig.builder().readTimeout(propertyManager.getAgentSnapshotReadTimeout()).build());
    }
}
