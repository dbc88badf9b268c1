/*
 * Spring Data derives both queries from the method names: credentials matched on the JDBC secret's
 * cluster, tenant and username together, or those flagged metric-only.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.core.model.credential.Credential;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CredentialRepository extends JpaRepository<Credential, Long> {

    List<Credential> findByObJdbcSecretClusterNameAndObJdbcSecretTenantNameAndObJdbcSecretUsername(
            String clusterName, String tenantName, String username);

    List<Credential> findByMetricOnlyTrue();
}
