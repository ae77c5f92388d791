package com.zenriria.smartriddles.data;

/**
 * The game settings read from a levels file.
 */
public class ConfigData {

    private final boolean allowNegative;

    /**
     * Immutable. JsonProcessor uses false when the file or the key is missing.
     */
    public ConfigData(boolean allowNegative) {
        this.allowNegative = allowNegative;
    }

    /**
     * Whether hints may be bought with fewer coins than they cost, taking the balance below zero.
     */
    public boolean isAllowNegative() {
        return allowNegative;
    }
}
