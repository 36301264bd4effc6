package com.velnenor.runtimeskinning;

/**
 * Thrown when the resources of a skin cannot be applied.
 */
public class RuntimeSkinningException extends Exception {

    public RuntimeSkinningException(String message) {
        super(message);
    }

    public RuntimeSkinningException(String message, Throwable cause) {
        super(message, cause);
    }
}
