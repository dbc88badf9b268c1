/*
 * Looks up hosts by VPC and inner IP, converting each stored entity to the Host model.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.host.Host;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HostService {

    @Autowired
    private HostRepository hostRepository;

    public List<Host> findListByVpcIdAndInnerIpAddress(Long vpcId, String innerIpAddress) {
        // Maps whatever the repository returns, in its order, so the list is empty when no host
        // matches.
        return hostRepository.findByVpcIdAndInnerIpAddress(vpcId, innerIpAddress).stream()
                .map(Host::from)
                .collect(Collectors.toList());
    }
}
