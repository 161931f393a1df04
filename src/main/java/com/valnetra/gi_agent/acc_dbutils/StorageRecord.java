package com.valnetra.gi_agent.acc_dbutils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Base of stored records: an id and a display name.
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
public class StorageRecord {
    protected String id;
    protected String name;
}
