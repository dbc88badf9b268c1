/*
 * Waits for a named process on a host to start or stop by polling the host's agent, and clears a
 * stopped process's runtime fields through its operator. Id-based calls first load the process
 * entity, failing with not-found when it is absent, and take the alias from its meta; alias-based
 * calls go straight to the poll.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.agent.process.AbstractProcessOperator;
import com.veldevel.ocp.compute.agent.process.ProcessOperatorFactoryImpl;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;

import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HostProcessService {

    /**
     * Pause between polls; with a 10-second timeout this gives about 50 polls.
     */
    private static final long POLL_INTERVAL_MILLIS = 200L;

    @Autowired
    private HostProcessRepository hostProcessRepository;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private ProcessOperatorFactoryImpl processOperatorFactory;

    @Autowired
    private PropertyManager propertyManager;

    public void waitForProcessStop(long hostId, Long hostProcessId) {
        waitForProcessStop(hostId, nullSafeGet(hostProcessId).getMeta().getAlias());
    }

    public void waitForProcessStop(long hostId, String alias) {
        waitFor(hostId, alias, false);
    }

    public void waitForProcessRunning(long hostId, Long hostProcessId) {
        waitForProcessRunning(hostId, nullSafeGet(hostProcessId).getMeta().getAlias());
    }

    public void waitForProcessRunning(long hostId, String alias) {
        waitFor(hostId, alias, true);
    }

    /**
     * Clears the process's runtime fields through its operator.
     */
    public void onProcessStopped(long hostProcessId) {
        ((AbstractProcessOperator) processOperatorFactory.create(nullSafeGet(hostProcessId))).onStopped();
    }

    /**
     * Polls the host's agent until the process with that name runs, or is gone, within the wait
     * timeout setting.
     */
    private void waitFor(long hostId, String alias, boolean running) {
        // The deadline is fixed once from the timeout setting in seconds; a setting of 30 gives
        // now plus 30000 ms.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(propertyManager.getProcessWaitTimeout());
        // One request is built and reused on every poll.
        GetProcessInfoRequest request = GetProcessInfoRequest.builder().processName(alias).build();
        while (true) {
            // A new executor is made on each poll; any entry in the process list counts as found,
            // and a null or empty list counts as gone.
            boolean found = CollectionUtils.isNotEmpty(remoteExecutorFactory.createAgentExecutor(hostId)
                    .getProcessInfoByName(request).getProcessInfoList());
            // Returns as soon as the state matches, so a process already in the wanted state
            // returns without sleeping.
            if (found == running) {
                return;
            }
            // Checked after the probe, so the state is polled at least once even with a zero
            // timeout; the condition turns false once the deadline has passed.
            ExceptionUtils.unExpected(System.currentTimeMillis() < deadline, "Timed out waiting for process",
                    String.format("host: %d, process: %s, running: %s", hostId, alias, running));
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting, so callers up the stack can still
                // see the interruption.
                Thread.currentThread().interrupt();
                ExceptionUtils.unExpected(false, "Interrupted waiting for process", alias);
            }
        }
    }

    private HostProcessEntity nullSafeGet(Long hostProcessId) {
        // A missing id fails here with NotFoundException, before any polling or operator work.
        return hostProcessRepository.findById(hostProcessId).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, HostProcessEntity.class.getSimpleName(), hostProcessId));
    }
}
