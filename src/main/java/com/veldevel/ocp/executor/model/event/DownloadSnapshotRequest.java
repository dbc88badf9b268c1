/*
 * Path of the snapshot to download from the agent.
 */
package com.veldevel.ocp.executor.model.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DownloadSnapshotRequest {
    private String snapshotPath;
}
