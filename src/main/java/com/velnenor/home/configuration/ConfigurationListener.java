package com.velnenor.home.configuration;

import com.velnenor.home.model.OnConfigCompletedCallback;

/**
 * Told how applying a configuration to a model ended. Models report completion through
 * {@link OnConfigCompletedCallback}, which counts as success here; a failure is reported by the
 * one who applies the configuration when the model throws a {@link ConfigException}.
 */
public interface ConfigurationListener extends OnConfigCompletedCallback {

    void onConfigurationSuccessful();

    void onConfigurationFailed(ConfigException exception);

    @Override
    default void onConfigCompleted() {
        onConfigurationSuccessful();
    }
}
