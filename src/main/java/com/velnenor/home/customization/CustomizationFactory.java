package com.velnenor.home.customization;

import java.util.List;

/**
 * Creates the parts of the device customization.
 */
public interface CustomizationFactory {

    /**
     * @return the parts, in the order in which they are run.
     */
    List<Customization> getCustomizations();
}
