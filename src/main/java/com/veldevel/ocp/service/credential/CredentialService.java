/*
 * Reads credentials from the repository in two ways: a list matched on cluster, tenant and
 * username, and the login of a metric-only credential packed into a MetricOnlyConfig.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CredentialService {

    @Autowired
    private CredentialRepository credentialRepository;

    /**
     * The three fields go straight into one derived query, so a credential is returned only when
     * all of them match.
     */
    public List<Credential> listCredentials(SearchCredentialParam param) {
        return credentialRepository.findByObJdbcSecretClusterNameAndObJdbcSecretTenantNameAndObJdbcSecretUsername(
                param.getClusterName(), param.getTenantName(), param.getUsername());
    }

    /**
     * The login of the first metric-only credential; an empty config when there is none.
     */
    public MetricOnlyConfig searchMetricOnlyConfig() {
        // Only the first row is used, in the order the query returns it; with no metric-only
        // credential the no-argument MetricOnlyConfig is returned instead of null.
        return credentialRepository.findByMetricOnlyTrue().stream()
                .map(Credential::getObJdbcSecret)
                .findFirst()
                .map(secret -> new MetricOnlyConfig(secret.getUsername(), secret.getPassword()))
                .orElseGet(MetricOnlyConfig::new);
    }
}
