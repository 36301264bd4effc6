package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A {@link ComponentModifier} that can be attached to several components. The components are held
 * by weak references, so the modifier never keeps a component alive.
 */
public abstract class MultiComponentModifier extends ComponentModifier {

    protected final ArrayList<WeakReference<Component>> mComponentRefs =
            new ArrayList<WeakReference<Component>>();

    /**
     * Adds the component to the modified ones, then applies the modification to all of them.
     */
    @Override
    public void addTo(Component component) {
        mComponentRefs.add(new WeakReference<Component>(component));
        super.addTo(component);
    }
}
