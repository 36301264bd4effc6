package com.velnenor.home.customization;

import java.util.Set;

/**
 * The apps that an operator configuration installs after the first start, with the name of the
 * folder they are to be put in together.
 */
public final class LateCustomization {

    /** Name of the folder for the apps. */
    public final String mFolderName;

    /** Packages of the apps. */
    public final Set<String> mPackageNames;

    /**
     * True when the configuration package holds no late customization, so there is nothing to
     * wait for yet.
     */
    public final boolean mIsStub;

    public LateCustomization(String folderName, Set<String> packageNames, boolean isStub) {
        mFolderName = folderName;
        mPackageNames = packageNames;
        mIsStub = isStub;
    }

    @Override
    public String toString() {
        return "LateCustomization[folder=" + mFolderName + ", packages=" + mPackageNames
                + ", stub=" + mIsStub + "]";
    }
}
