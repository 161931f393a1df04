package com.valnetra.gi_agent.acc_dbutils;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Base of stored records: an id and a display name.
 */
@Getter
@EqualsAndHashCode
public class StorageRecord {
    protected String id;
    protected String name;
}
