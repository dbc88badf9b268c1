package com.veldevel.ocp.core.distributed.event;

import org.springframework.stereotype.Component;

/**
 * Publishes events to the other nodes of the platform; this layer publishes none yet.
 */
@Component
public class DistributedEventPublisher {
}
