/*
 * When the "example" profile is active, Spring Boot runs this once after startup. It saves a host,
 * records an agent for that host, then reads the agent back by host id and prints it as JSON. With
 * any other profile the bean is not created, so nothing runs.
 */
package com.veldevel.ocp.example;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.agent.HostAgentServiceImpl;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.agent.param.CreateHostAgentRequest;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The README's example, run with the "example" profile: records a host and its agent, then reads
 * the agent back.
 */
@Profile("example")
@Component
public class AgentRecordExample implements CommandLineRunner {

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostAgentServiceImpl hostAgentService;

    @Override
    public void run(String... args) {
        HostEntity host = new HostEntity();
        host.setName("example-host");
        host.setInnerIpAddress("127.0.0.1");
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setArchitecture("x86_64");
        // The returned entity replaces the local one, since its id is what links the agent to the
        // host below.
        host = hostRepository.save(host);

        CreateHostAgentRequest request = new CreateHostAgentRequest();
        request.setVersion("4.3.6");
        request.setInstallHome("/home/admin/ocp_agent");
        request.setLogHome("/home/admin/ocp_agent/log");
        request.setInitialStatus(HostAgentStatus.AVAILABLE);
        request.setMgragentPort(62888);
        request.setMonagentPort(62889);
        // Only the host id ties the request to the host, so the host has to be saved before this
        // call.
        hostAgentService.saveHostAgent(host.getId(), request);

        // Reads back by the same host id that was used for saving.
        HostAgent agent = hostAgentService.getHostAgentByHostId(host.getId());
        System.out.println("Saved agent: " + JsonUtils.toJsonString(agent));
    }
}
