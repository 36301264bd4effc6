package com.velnenor.flix.components;

/**
 * Class to hold typed versions of other components.
 */
public final class Typed {

    /**
     * A group of components where the type is enforced.
     *
     * <pre>
     * {@code
     * Typed.Group<MyComponent> myGroup = new Typed.Group<MyComponent>(scene, MyComponent.class);
     *
     * Component.ComponentIterator<MyComponent> componentIterator = myGroup.getTypedIterator();
     * while (componentIterator.hasNext()) {
     *     // No cast needed here!
     *     MyComponent component = componentIterator.next();
     * }
     * }
     * </pre>
     *
     * @param <E>
     *            The type of component to be added in this group.
     */
    public static final class Group<E extends Component> extends com.velnenor.flix.components.Group {
        /**
         * A null type turns off the type check, but null children are still rejected.
         */
        private Class<E> mType;
        /**
         * When set, it is reset and returned instead of allocating a new iterator.
         */
        private ComponentIterator<E> mFastTypedIterator;

        /**
         * Constructs a new type enforced group for a specific type.
         *
         * @param scene the scene to which this group belongs
         * @param type the type of component that must be added to this group
         */
        public Group(Scene scene, Class<E> type) {
            super(scene);
            mType = type;
        }

        @Override
        public final void addChild(Component component) {
            if (component == null) {
                throw new IllegalArgumentException("Cannot add a null child.");
            }

            // Checked before the child is added, so a child of the wrong type never gets into the
            // group.
            if (mType != null) {
                // Check cast to prevent adding children of wrong type.
                if (mType.isInstance(component) == false) {
                    throw new IllegalArgumentException("Only items of type " + mType.getName() + " may be added to this group");
                }
            }

            // Only added once both checks above have passed.
            super.addChild(component);
        }

        @Override
        public final void addChildAt(int position, Component component) {
            if (component == null) {
                throw new IllegalArgumentException("Cannot add a null child.");
            }

            if (mType != null) {
                // Check cast to prevent adding children of wrong type.
                if (mType.isInstance(component) == false) {
                    throw new IllegalArgumentException("Only items of type " + mType.getName() + " may be added to this group");
                }
            }

            // The same checks as addChild, so either add path enforces the type.
            super.addChildAt(position, component);
        }

        /**
         * Gets the component at a specified child position, cast to the type of this group.
         *
         * @param index the index of the child
         * @return the component at the index
         */
        @SuppressWarnings("unchecked")
        @Override
        public final E getChild(int index) {
            // The cast is unchecked because of erasure. Any ClassCastException surfaces at the
            // caller's assignment, not here.
            return (E) super.getChild(index);
        }

        /**
         * Gets an iterator typed to the type of this group.
         *
         * @return the typed iterator
         */
        public final ComponentIterator<E> getTypedIterator() {
            // Without a cached iterator, each call allocates a new one.
            if (mFastTypedIterator != null) {
                mFastTypedIterator.reset();
                return mFastTypedIterator;
            }

            return new ComponentIterator<E>();
        }

        @SuppressWarnings("unchecked")
        @Override
        public final E removeChildAt(int position) {
            return (E) super.removeChildAt(position);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final E replaceChildAt(int index, Component component) {
            return (E) super.replaceChildAt(index, component);
        }
    }
}
