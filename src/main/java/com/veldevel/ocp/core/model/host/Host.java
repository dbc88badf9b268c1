/*
 * A host's id, name and inner IP address, copied out of the persisted HostEntity.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import lombok.Data;

@Data
public class Host {
    private Long id;
    private String name;
    private String innerIpAddress;

    /**
     * Copies these three fields into a new Host; a null entity throws NullPointerException.
     */
    public static Host from(HostEntity entity) {
        Host host = new Host();
        host.setId(entity.getId());
        host.setName(entity.getName());
        host.setInnerIpAddress(entity.getInnerIpAddress());
        return host;
    }
}
