package com.valnetra.gi_agent.model.system;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@ToString
@Getter
public class Hardware {
    private String osVersion;
    private String cpuDescription;
    private Integer cpuUsage;
    // Memory information (in bytes)
    private Long memoryCapacityBytes;
    private Long memoryUsedBytes;
    // Disk information (in bytes)
    private Long diskCapacityBytes;
    private Long diskUsedBytes;
    // Swap information (in bytes)
    private Long swapCapacityBytes;
    private Long swapUsedBytes;
}
