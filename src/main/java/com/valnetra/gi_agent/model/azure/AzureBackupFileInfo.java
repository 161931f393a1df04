package com.valnetra.gi_agent.model.azure;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One file of a RESTORE FILELISTONLY answer.
 */
@Getter
@AllArgsConstructor
public class AzureBackupFileInfo {
    private final String logicalName;
    private final String physicalName;
    private final int fileId;
}
