/*
 * A row of arbitration_service holds one arbitration service's address and run path, tied to a
 * host by a plain hostId column rather than a join.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;


import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "arbitration_service")
public class ArbitrationServiceEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private String svrIp;
    private Integer svrPort;
    private String runPath;
}
