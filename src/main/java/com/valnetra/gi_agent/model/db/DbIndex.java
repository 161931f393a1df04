package com.valnetra.gi_agent.model.db;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A primary key, unique constraint or index: type PRIMARY KEY, UNIQUE or INDEX, columns in key
 * order.
 */
@Getter
@RequiredArgsConstructor
@EqualsAndHashCode
public class DbIndex {
    private final String name;
    private final String type;
    private final List<String> columns = new ArrayList<>();
}
