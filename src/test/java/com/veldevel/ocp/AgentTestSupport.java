/*
 * Base for Spring Boot tests that need hosts, agents and services in the metadb. It creates hosts
 * with unique names and loopback addresses, attaches agents through the real HostAgentServiceImpl,
 * and saves host services linked to a host. Nothing here deletes rows, so uniqueness comes from a
 * counter shared by every subclass rather than from a clean database.
 */
package com.veldevel.ocp;

import com.veldevel.ocp.compute.agent.HostAgentServiceImpl;
import com.veldevel.ocp.compute.agent.param.CreateHostAgentRequest;
import com.veldevel.ocp.compute.host.SimulatedHosts;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;

import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Records hosts, agents and services in the metadb of the started application.
 */
@SpringBootTest
public abstract class AgentTestSupport {
    /**
     * Static, so all subclasses draw from one sequence; AtomicInteger keeps the numbers distinct
     * even when tests run on several threads.
     */
    private static final AtomicInteger HOST_COUNT = new AtomicInteger();

    @Autowired
    protected HostRepository hostRepository;
    @Autowired
    protected HostServiceRepository hostServiceRepository;
    @Autowired
    protected HostAgentServiceImpl hostAgentService;
    @Autowired
    protected SimulatedHosts hosts;
    @Autowired
    protected TaskInstanceManager taskInstanceManager;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Stores rows that no service of this layer writes, such as clusters and servers.
     */
    protected <T> T persist(T entity) {
        // merge returns a managed copy that carries the generated id, so callers must use the
        // returned value, as the cluster test does before linking a server to it.
        return transactionTemplate.execute(status -> entityManager.merge(entity));
    }

    protected HostEntity newHost(HostStatus status, String architecture) {
        int n = HOST_COUNT.incrementAndGet();
        HostEntity host = new HostEntity();
        host.setName("host-" + n);
        host.setInnerIpAddress("127.0." + (n / 250) + "." + (n % 250 + 1));
        host.setSshPort(22);
        host.setStatus(status);
        host.setArchitecture(architecture);
        host.setVpcId(1L);
        return hostRepository.save(host);
    }

    protected long newAgentHost(String version, HostAgentStatus status) {
        // Always an AVAILABLE x86_64 host, so agent tests need not choose a status or
        // architecture.
        long hostId = newHost(HostStatus.AVAILABLE, "x86_64").getId();
        saveAgent(hostId, version, status);
        return hostId;
    }

    /**
     * Calling this again for the same host replaces the agent rather than adding a second one, as
     * the service test checks.
     */
    protected void saveAgent(long hostId, String version, HostAgentStatus status) {
        CreateHostAgentRequest request = new CreateHostAgentRequest();
        request.setVersion(version);
        request.setInstallHome("/home/admin/ocp_agent");
        request.setLogHome("/home/admin/ocp_agent/log");
        request.setInitialStatus(status);
        // Manager port 62888 and monitor port 62889 are the ports the exporter tests expect to
        // find in the URLs.
        request.setMgragentPort(62888);
        request.setMonagentPort(62889);
        hostAgentService.saveHostAgent(hostId, request);
    }

    protected HostServiceEntity addService(long hostId, HostServiceType type, String name) {
        HostServiceEntity service = new HostServiceEntity();
        // Optional.get throws NoSuchElementException when the host id is unknown, so callers must
        // pass an existing host.
        service.setHost(hostRepository.findById(hostId).get());
        service.setType(type);
        service.setName(name);
        return hostServiceRepository.save(service);
    }

    /**
     * Reads the stored address back so assertions can look for it in error messages and URLs.
     */
    protected String ip(long hostId) {
        return hostRepository.findById(hostId).get().getInnerIpAddress();
    }
}
