package com.velnenor.home.configuration;

/**
 * Thrown when a home configuration can't be parsed, serialized or applied.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
