package com.valnetra.gi_agent.model.representation;

/**
 * Storage of a GI volume; anything other than ISCSI is handled as NFS.
 */
public enum StorageTypeEnum {
    ISCSI
}
