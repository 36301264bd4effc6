package com.velnenor.home.desktop;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;

/**
 * A backplate page view which contains an add page button. Clicks, long presses and clicks on
 * the button select the page through the selection listener.
 */
public final class ExpandBoundsPageView extends BackplatePageView implements
        PageViewTouchAreaListener {

    PageViewSelectionListener mSelectionListener;

    final PageViewTouchArea mTouchArea;

    /**
     * Creates a page view which displays an AddPageButton over the backplate. It also contains
     * a PageViewTouchArea to handle the different touch events.
     *
     * @param scene The Scene where the page view can be added.
     * @param position For which page position this view is created
     * @param width The width of the page view.
     * @param height The height of the page view.
     * @param backplateYPosition The backplates position in y axis, in pixels from pageview top.
     */
    public ExpandBoundsPageView(Scene scene, int position, float width, float height,
            float backplateYPosition) {
        super(scene, position, new NinePatchImage(scene,
                R.drawable.desktop_add_pane));

        // The touch area is a child of mContent, and setSize keeps it the same size as this page
        // view.
        mTouchArea = new PageViewTouchArea(getScene(), (byte) 0);
        mTouchArea.setName("DesktopPageView touch area");
        mContent.addChild(mTouchArea);

        {
            NinePatchImage backplate = mBackplate;
            backplate.setName("Expand bounds page view");
            backplate.setSize(width, height);
            backplate.move(0, backplateYPosition);

            AddPageButton addButton = new AddPageButton(getScene());
            mContent.addChild(addButton);
            // A click on the add button selects the page, just like a click on the page itself.
            ButtonListener.Adapter listener = new ButtonListener.Adapter() {

                @Override
                public void onClick() {
                    if (mSelectionListener != null) {
                        mSelectionListener.onPageViewSelected(mPosition);
                    }
                }

            };
            // Replace any listener the button already has
            if (addButton.mListener != null) {
                addButton.removeButtonListener(addButton.mListener);
                addButton.mListener = null;
            }
            addButton.addButtonListener(listener);
            // Stored so that a later replacement can remove exactly this listener.
            addButton.mListener = (listener);
            Layouter.place(addButton, 0.5f, 0.5f, backplate, 0.5f, 0.5f);
        }
    }

    @Override
    public void onClick(float x, float y) {
        if (mSelectionListener != null) {
            mScene.getAccessibility().performAction(16);
            mSelectionListener.onPageViewSelected(mPosition);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The selection listener is dropped on destroy and on removal from the parent. After that,
        // no click or long press selects the page.
        removePageViewSelectionListener();
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent event) {
        // Every touch event goes to the touch area, and its result decides whether the event is
        // consumed.
        return mTouchArea.onTouchEvent(event);
    }

    @Override
    public boolean onDoubleClick() {
        // Double clicks are never consumed.
        return false;
    }

    @Override
    public boolean onLongPress() {
        if (mSelectionListener != null) {
            // Long press is treated as a select.
            mSelectionListener.onPageViewSelected(mPosition);
        }
        // A long press is consumed even when no listener is set.
        return true;
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        removePageViewSelectionListener();
    }

    @Override
    public void onSecondaryClick(float x, float y) {
        // Nothing to do
    }

    @Override
    public void release(PageViewAdapter adapter) {
        super.release(adapter);
        mTouchArea.setTouchListener(null);
        removeChild(mTouchArea);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mTouchArea.setSize(width, height);
    }

    private void removePageViewSelectionListener() {
        mSelectionListener = null;
        mTouchArea.setTouchListener(null);
    }
}
