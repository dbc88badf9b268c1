/*
 * Spring component that turns a host process into a process operator. The public create reads the
 * process type from the entity's meta and hands it to a private create. Only OCP_AGENT is
 * supported: its agent-process record is loaded by host process id and wrapped in an
 * OcpAgentProcessOperator. A missing record raises NotFoundException, and any other type raises
 * IllegalArgumentException.
 */
package com.veldevel.ocp.compute.agent.process;

import com.veldevel.ocp.compute.agent.ProcessOperator;
import com.veldevel.ocp.compute.agent.ProcessOperatorFactory;
import com.veldevel.ocp.core.constant.compute.HostProcessType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessOperatorFactoryImpl implements ProcessOperatorFactory {

    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;

    @Override
    public ProcessOperator create(HostProcessEntity processEntity) {
        return create(processEntity.getMeta().getType(), processEntity);
    }

    private AbstractProcessOperator create(HostProcessType type, HostProcessEntity processEntity) {
        if (HostProcessType.OCP_AGENT == type) {
            // The agent record is looked up by the host process id; if it is absent, the error
            // carries both the type and that id.
            HostAgentProcessEntity agentProcessEntity =
                    hostAgentProcessRepository.findByHostProcessId(processEntity.getId())
                            .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                                    type, processEntity.getId()));
            return new OcpAgentProcessOperator(agentProcessEntity);
        }

        // Every type other than OCP_AGENT ends here, with the type name in the error.
        throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, type.toString());
    }

}
