/*
 * Lets a model list its secret strings. @JsonIgnore keeps that list out of Jackson output, and
 * safeExtract maps a null holder to an empty list.
 */
package com.valnetra.gi_agent.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public interface SensitiveDataHolder {
    @JsonIgnore
    List<String> getSensitiveData();

    static List<String> safeExtract(SensitiveDataHolder sensitiveDataHolder) {
        return sensitiveDataHolder != null ? sensitiveDataHolder.getSensitiveData() : Collections.emptyList();
    }
}
