package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;

/**
 * The root of a hierarchy of {@link View Views} setup to match the components in a
 * {@link Scene Scene}. The two types {@link ProxyTextView ProxyTextViews} and
 * {@link ProxyView ProxyViews} represent {@link Component.TextComponent TextComponents} and
 * other {@link Component Components}.
 */
public final class ProxyViewRoot extends FrameLayout {

    // Bit mask of the component types to proxy: 1 = components with an id,
    // 2 = text components, 4 = components with a name, -1 = all components
    protected final int mComponentTypes;

    public ProxyViewRoot(Context context, Scene scene) {
        // The default mask 3 proxies components with an id and text components.
        this(context, scene, 3);
    }

    public ProxyViewRoot(Context context, Scene scene, int proxyTypes) {
        super(context);
        mComponentTypes = proxyTypes;
        // Register a hierarchy change listener on the scene, to maintain the views included in
        // the proxy scene
        scene.getListeners().addListener(new ComponentListeners.HierarchyChangeListener() {
            @Override
            public void onComponentAdded(Component component) {
                addProxyViewsForTree(component);
            }
            @Override
            public void onComponentRemoved(Component component) {
                removeProxyViewsForTree(component);
            }
        });
        // Make sure to add the component tree into the view tree of this view
        addProxyViewsForTree(scene);
        setWillNotCacheDrawing(true);
        setWillNotDraw(true);
    }

    // Helper method to recursively add the proxy view from the given component and down in its
    // tree.
    protected final void addProxyViewsForTree(Component component) {
        Context context = getContext();
        View view = null;
        // Branch order decides the kind of proxy. A text component is proxied only under bit 2,
        // even if it has an id. A component with an id is proxied only under bit 1, even if it is
        // named. A named component without an id gets a ProxyTextView that shows its name. The
        // value -1 also catches unnamed components without an id.
        if (component instanceof Component.TextComponent) {
            if ((mComponentTypes & 2) != 0) {
                view = new ProxyTextView(context, component);
            }
        } else if (component.getId() != -1) {
            if ((mComponentTypes & 1) != 0) {
                view = new ProxyView(context, component);
            }
        } else if (component.getName() != null && component.getName().length() > 0) {
            if ((mComponentTypes & 4) != 0) {
                view = new ProxyTextView(context, component);
            }
        } else if (mComponentTypes == -1) {
            view = new ProxyView(context, component);
        }
        if (view != null) {
            // onAddedForComponent sets the same id again.
            view.setId(component.getId());
            ((TestProxy)view).onAddedForComponent(component);
            // Every proxy is a direct child of this root whatever its depth in the scene, so the
            // view hierarchy is flat.
            addView(view);
        }
        // Children are visited even when this component got no proxy of its own.
        int i = 0;
        int len = component.getNbrChildren();
        while (i < len) {
            addProxyViewsForTree(component.getChild(i));
            i++;
        }
    }

    @Override
    protected final void dispatchDraw(Canvas canvas) {
        // This is an empty implementation
    }

    @Override
    public final void draw(Canvas canvas) {
        // This is an empty implementation
    }

    /**
     * This is a linear search over the flat child list, matching by identity. At most one proxy is
     * removed per component.
     */
    protected final void removeProxyViewsForTree(Component component) {
        // Find the view which proxies the component, if none is found, the view is null
        int i = 0;
        int n = getChildCount();
        View view = null;
        while (i < n) {
            View child = getChildAt(i);
            if (child instanceof TestProxy && ((TestProxy)child).getComponent() == component) {
                view = child;
                break;
            }
            i++;
        }
        if (view != null) {
            ((TestProxy)view).onRemovedForComponent(component);
            removeView(view);
        }
        // The component's children are visited after its own proxy is handled, mirroring
        // addProxyViewsForTree.
        i = 0;
        n = component.getNbrChildren();
        while (i < n) {
            removeProxyViewsForTree(component.getChild(i));
            i++;
        }
    }

}
