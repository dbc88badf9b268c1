/*
 * A cluster, tenant, username and password for a JDBC login, embeddable as columns of a JPA
 * entity.
 */
package com.veldevel.ocp.core.model.credential;

import javax.persistence.Embeddable;

import lombok.Data;

@Data
@Embeddable
public class ObJdbcSecret {
    private String clusterName;
    private String tenantName;
    private String username;
    private String password;
}
