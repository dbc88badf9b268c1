/*
 * Derived host queries by status, and by VPC id together with inner IP. Both return lists, which
 * are empty when nothing matches.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostRepository extends JpaRepository<HostEntity, Long> {

    List<HostEntity> findByStatus(HostStatus status);

    List<HostEntity> findByVpcIdAndInnerIpAddress(Long vpcId, String innerIpAddress);
}
