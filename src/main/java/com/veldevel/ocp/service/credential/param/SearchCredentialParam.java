/*
 * Holds the cluster, tenant and username that CredentialService.listCredentials matches on; Lombok
 * generates the accessors and the all-fields constructor.
 */
package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SearchCredentialParam {
    private String clusterName;
    private String tenantName;
    private String username;

    public static SearchCredentialParam ob(String clusterName, String tenantName, String username) {
        return new SearchCredentialParam(clusterName, tenantName, username);
    }
}
