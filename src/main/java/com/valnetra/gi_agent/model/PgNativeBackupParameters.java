/*
 * Groups source and staging Postgres parameters with a refresh-now flag, and gathers the sensitive
 * values of both into one list. Validation requires both nested objects, but getSensitiveData
 * still tolerates nulls through safeExtract.
 */
package com.valnetra.gi_agent.model;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class PgNativeBackupParameters implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    PgSourceDbParameters sourceDbParameters;
    @NotNull(message = "should not be empty.")
    PgStagingDbParameters stagingDbParameters;
    boolean doRefreshImmediately;

    /**
     * The nested parts print through their own toString, and the staging one leaves out its
     * password.
     */
    @Override
    public String toString() {
        return "PgNativeBackupParameters{" +
                "sourceDbParameters='" + sourceDbParameters + '\'' +
                ", stagingDbParameters='" + stagingDbParameters + '\'' +
                ", doRefreshImmediately='" + doRefreshImmediately + '\'' +
                '}';
    }

    @Override
    public List<String> getSensitiveData() {
        // Source values come first, then staging values; a null part adds nothing, so a null
        // source and a staging password p give [p].
        return Stream.of(SensitiveDataHolder.safeExtract(sourceDbParameters), SensitiveDataHolder.safeExtract(stagingDbParameters)).flatMap(Collection::stream).collect(Collectors.toList());
    }
}
