package com.velnenor.home.data;

import com.velnenor.home.model.PackageInstallerHandler;

/**
 * Widget promise entity.
 */
public class PromiseWidgetItem extends PromiseBase {

    /**
     * Creates a promise for the specified session.
     * @param session The session to install
     */
    public PromiseWidgetItem(PackageInstallerHandler.InstallSession session) {
        // Used for a promise tied to a live install session rather than a stored row.
        super(session);
    }

    /**
     * Creates a promise for the specified package.
     * @param packageName Packge to install
     * @param id Database unique identifier
     */
    private PromiseWidgetItem(String packageName, int id) {
        // Package-only promise; createReplacement uses it, so a replacement keeps no class name.
        super(packageName, id);
    }

    /**
     * Creates a promise for the specified component.
     * @param packageName Widget package
     * @param className Widget class name
     * @param id Database unique identifier
     */
    public PromiseWidgetItem(String packageName, String className, int id) {
        super(packageName, className, id);
    }

    /**
     * Creates a promise from the specified promise.
     * @param item The promise to copy
     */
    private PromiseWidgetItem(PromiseWidgetItem item) {
        super(item);
    }

    @Override
    public final Item create() {
        // Copies through the private copy constructor.
        return new PromiseWidgetItem(this);
    }

    @Override
    public final Item createReplacement(int id) {
        // The replacement keeps only the package name and the current location; the class name is
        // dropped.
        PromiseWidgetItem item = new PromiseWidgetItem(mPackageName, id);
        item.setLocation(mLocation);
        return item;
    }
}
