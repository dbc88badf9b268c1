/*
 * Each static method looks up one bean by its class through BeanUtils.getBean at call time. The
 * holder keeps no fields, so every call gets whatever the application context holds at that
 * moment. Several names differ from the type returned: the cluster, log service and arbitration
 * accessors, and both binlog accessors, return repositories.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.binlog.BinlogClusterRepository;
import com.veldevel.ocp.binlog.BinlogInstanceRepository;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.credential.CredentialService;

/**
 * Static access to beans for code that Spring does not create, and for beans whose injection
 * would make a cycle.
 */
public final class Beans {

    /**
     * The private constructor stops the class from being instantiated; only the static accessors
     * are meant to be used.
     */
    private Beans() {
    }

    public static RemoteExecutorFactory remoteExecutorFactory() {
        return BeanUtils.getBean(RemoteExecutorFactory.class);
    }

    /**
     * HostAgentHelper reads agent manager and monitor ports through this accessor.
     */
    public static HostAgentService hostAgentService() {
        return BeanUtils.getBean(HostAgentService.class);
    }

    public static PropertyManager propertyManager() {
        return BeanUtils.getBean(PropertyManager.class);
    }

    public static HostServiceManager hostServiceManager() {
        return BeanUtils.getBean(HostServiceManager.class);
    }

    public static HostService hostService() {
        return BeanUtils.getBean(HostService.class);
    }

    /**
     * Callers receive the cluster repository itself, so only repository methods are available, not
     * manager logic.
     */
    public static ObClusterRepository clusterDaoManager() {
        return BeanUtils.getBean(ObClusterRepository.class);
    }

    public static LogServiceServerRepository logServiceDaoManager() {
        return BeanUtils.getBean(LogServiceServerRepository.class);
    }

    public static ObproxyServerRepository obproxyServerRepository() {
        return BeanUtils.getBean(ObproxyServerRepository.class);
    }

    /**
     * Returns the binlog cluster repository; the binlog instance accessor below follows the same
     * pattern.
     */
    public static BinlogClusterRepository binlogClusterService() {
        return BeanUtils.getBean(BinlogClusterRepository.class);
    }

    public static BinlogInstanceRepository binlogInstanceService() {
        return BeanUtils.getBean(BinlogInstanceRepository.class);
    }

    public static ArbitrationServiceRepository arbitrationDaoManager() {
        return BeanUtils.getBean(ArbitrationServiceRepository.class);
    }

    /**
     * The CredentialService from this codebase; resolving it at call time lets code outside Spring
     * reach credential lookups.
     */
    public static CredentialService credentialService() {
        return BeanUtils.getBean(CredentialService.class);
    }
}
