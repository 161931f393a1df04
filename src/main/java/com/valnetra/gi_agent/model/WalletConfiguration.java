package com.valnetra.gi_agent.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Oracle TDE wallet location and where it was found.
 */
@Getter
@AllArgsConstructor
public class WalletConfiguration {
    private final String path;
    private final WalletSource source;

    public enum WalletSource {
        WALLET_ROOT,
        SQLNET
    }
}
