package com.velnenor.home.deletearea;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.R;

/**
 * The base view of the DeleteDropZoneView.
 */
public abstract class DeleteDropZoneViewBase extends Component {
    /**
     * The drop zone, a empty layer just to have a layer to attach the
     * drop target too in the tree.
     */
    protected final Component mDropZone;

    /**
     * The drop zone is added first, so it stays below any layers a subclass adds afterwards.
     */
    public DeleteDropZoneViewBase(Scene scene) {
        super(scene);

        mDropZone = new Component(scene);
        // Separate ids let the drop zone and its container be told apart.
        mDropZone.setId(R.id.delete_dropzone);

        setId(R.id.delete_dropzone_container);

        addChild(mDropZone);
    }

    /**
     * The drop zone
     */
    public final Component getDropZone() {
        return mDropZone;
    }

    /**
     * No-op by default; subclasses re-read sizes and resources here.
     */
    public void updateConfiguration() {
        // Override if needed
    }
}
