package com.velnenor.home.customization;

/**
 * One part of the device customization, such as the default desktop, stage or app tray. The
 * {@link CustomizationProcess} runs each part once: pre-customization for all parts, then clear,
 * apply and store for each, then post-customization for all, and finalization on the main thread.
 */
public interface Customization {

    /**
     * Runs before any part's data is cleared.
     *
     * @param customizationsCompleted the bitmask of the parts completed before this run.
     */
    void preCustomization(int customizationsCompleted);

    /**
     * Clears the data that this part customizes.
     */
    void clearData();

    /**
     * Reads the customization.
     *
     * @return true if it could be read completely.
     */
    boolean applyCustomization();

    /**
     * Stores the data that was read.
     */
    void storeData();

    /**
     * Runs after every part has been stored.
     */
    void postCustomization();

    /**
     * Runs on the main thread once the whole customization has succeeded.
     */
    void finalizeCustomization();

    /**
     * @return the bit that marks this part as completed, or 0 for a part that is never recorded.
     */
    int getCustomizationIdentifier();

    /**
     * @return a name for log messages.
     */
    default String getName() {
        return getClass().getSimpleName();
    }
}
