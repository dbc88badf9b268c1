package com.veldevel.ocp.core.model.credential;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A stored OB login. One marked metricOnly is the login the agents accept for reading metrics.
 */
@Data
@Entity
@Table(name = "credential")
public class Credential {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * A nullable Boolean; test it with Boolean.TRUE.equals so that a null is never unboxed.
     */
    private Boolean metricOnly;
    @Embedded
    private ObJdbcSecret obJdbcSecret;
}
