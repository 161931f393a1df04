/*
 * Parsed fields of one target, created through the Lombok builder; any field not set on the
 * builder stays null, and socket is the only numeric field.
 */
package com.valnetra.gi_agent.model.iSCSI;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One block of "iscsicli ListPersistentTargets" output; unknown keys go to additional.
 */
@Builder
@ToString
@Getter
public class PersistentTarget {
    private String targetName;
    private String address;
    private Integer socket;
    private String sessionType;
    private String initiatorName;
    private String portNumber;
    private String securityFlags;
    private String version;
    private String informationSpecified;
    private String loginFlags;
    private String username;
    /**
     * Maps each extra key to a list of its values.
     */
    private Map<String, List<String>> additional;
}
