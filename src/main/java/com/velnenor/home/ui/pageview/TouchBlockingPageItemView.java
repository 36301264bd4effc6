package com.velnenor.home.ui.pageview;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.presenter.view.TouchListeningViewWrapper;

/**
 * A page item view whose content, such as a widget, handles touch itself. The content is added
 * after {@link #mBlockingArea}, so it gets each touch first; the touch then goes on to the item's
 * button, which turns a long press into a pick-up. Once the content has taken a gesture for
 * itself (a list in the widget scrolls), the blocking area keeps the rest of the gesture from the
 * button, so the item is neither clicked nor picked up.
 */
public abstract class TouchBlockingPageItemView extends PageItemView {

    /**
     * Lies above the item's button and below the content, and covers the whole item.
     */
    protected final TouchArea mBlockingArea;

    public TouchBlockingPageItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener, false);
        mBlockingArea = new TouchArea(scene) {
            @Override
            public boolean onTouch(int action, boolean inside, float x, float y,
                    TouchEvent event) {
                if (isContentTakingTouch()) {
                    mButton.abortTouchGesture();
                    return true;
                }
                return false;
            }
        };
        mBlockingArea.setName("TouchBlockingArea");
        addChild(mBlockingArea);
    }

    /**
     * @return True if the content of this item has taken the current gesture for itself.
     */
    private boolean isContentTakingTouch() {
        if (this instanceof HasViewWrapper) {
            Object wrapper = ((HasViewWrapper) this).getViewWrapper();
            return wrapper instanceof TouchListeningViewWrapper
                    && ((TouchListeningViewWrapper) wrapper).isTouchTaken();
        }
        return false;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBlockingArea.setSize(width, height);
    }
}
