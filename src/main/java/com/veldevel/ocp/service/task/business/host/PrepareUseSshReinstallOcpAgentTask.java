/*
 * Empty Task subtype; fields and behaviour all come from Task.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.runtime.Task;

public class PrepareUseSshReinstallOcpAgentTask extends Task {
}
