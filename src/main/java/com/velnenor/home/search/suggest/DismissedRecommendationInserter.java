package com.velnenor.home.search.suggest;

/**
 * Inserts a package name of a recommendation that has been dismissed by the user in the storage
 */
public final class DismissedRecommendationInserter implements Runnable {
    /**
     * The insert runs whenever this Runnable is run, on whatever thread runs it.
     */
    private final DismissedAppManager mManager;
    private final String mPackageName;

    public DismissedRecommendationInserter(DismissedAppManager manager, String packageName) {
        mManager = manager;
        mPackageName = packageName;
    }

    @Override
    public void run() {
        mManager.mStorage.insertDismissedRecommendation(mPackageName);
    }
}
