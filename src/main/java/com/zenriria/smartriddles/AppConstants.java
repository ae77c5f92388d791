package com.zenriria.smartriddles;

/**
 * Marks the game's screens and receivers; shared names are added here as they are needed.
 */
public interface AppConstants {
}
