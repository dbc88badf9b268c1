package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.core.property.PropertyManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VpcAddressService {

    @Autowired
    private PropertyManager propertyManager;

    /**
     * The monitor DB settings as a host reaches them: every VPC reaches the configured address.
     */
    public PropertyManager.MonitorDbProperties getHostMonitorDbProperties(Long hostId) {
        // hostId does not affect the result; every host gets the same settings.
        return propertyManager.getMonitorDbProperties();
    }
}
