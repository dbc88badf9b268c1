/*
 * A Task subclass with no fields or methods of its own.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.core.task.runtime.Task;

public class PrepareRestartOcpAgentTask extends Task {
}
