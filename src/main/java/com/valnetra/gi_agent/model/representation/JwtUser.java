/*
 * Principal made of an id and a name; Lombok's getName getter fulfils the interface's abstract
 * method.
 */
package com.valnetra.gi_agent.model.representation;

import java.math.BigDecimal;
import java.security.Principal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class JwtUser implements Principal {
    private final BigDecimal id;
    private final String name;
}
