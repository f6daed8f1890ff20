package com.smart.framework;

/**
 * Marker of the framework's constants.
 */
public interface Constants {
}
