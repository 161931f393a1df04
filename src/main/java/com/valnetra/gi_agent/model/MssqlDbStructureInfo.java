/*
 * Plain holder for one row describing an MSSQL database file and its filegroup, with
 * Lombok-generated accessors, constructors and toString; it has no validation.
 */
package com.valnetra.gi_agent.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class MssqlDbStructureInfo {
    private String fileGroupName;
    private long fileGroupID;
    private String fileGroupDescription;
    private long fileID;
    private String fileLogicalName;
    private String filePhysicalName;
    private String fileDescription;
}
