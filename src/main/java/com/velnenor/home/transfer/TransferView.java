package com.velnenor.home.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.home.R;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.util.FiFoSet;
import com.velnenor.home.util.HolographicOutlineHelper;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A kind of drag'n'drop view where you can pick up an item, move it
 * around and drop it somewhere else. To start a transfer
 * {@link #startTransfer(DragSource, int, Transferable)} must first be called on it.
 * <p>Does hit testing and searching for a drop target that can accept the dragged item.</p>
 */
public class TransferView extends Component
        implements Scene.Touchable, DropTarget.DropCallback, TransferHandler {

    /**
     * Listener for some important events related to this {@link TransferView}.
     */
    public interface TransferViewListener {
        /**
         * Callback that tells the receiver when a transfer starts.
         *
         * @param transferable The transferable being transported.
         */
        void onTransferStart(Transferable transferable);

        /**
         * Callback that tells the receiver when a transfer ends.
         */
        void onTransferEnd();

        /**
         * Callback that tells the receiver when a drop animation ends.
         */
        void onTransferDropAnimationFinished();

        /**
         * Callback that tells the receiver when the drag of an ongoing transfer starts.
         *
         * @param transferable The transferable being transported.
         */
        void onTransferDragStarted(Transferable transferable);
    }

    /**
     * {@link Animation} that moves the dragged object to its drop location.
     */
    private final class DropAnimation extends ComponentAnimation {
        public DropAnimation(final Component target) {
            super(target, 125L);
        }

        @Override
        public final void onFinish() {
            super.onFinish();
            notifyDropAnimationFinished();
            mDropAnimation = null;
        }

        @Override
        public final void onRemovedFrom(final Scheduler fromTarget) {
            super.onRemovedFrom(fromTarget);
            // A non-null mDropAnimation means the animation did not reach onFinish. onFinish
            // clears the field first, so the removal that follows it on end does not notify twice.
            if (mDropAnimation != null) {
                // Animation was removed from scheduler before it finished, so the
                // transfer image is removed here.
                notifyDropAnimationFinished();
                getComponent().removeFromScene();
                mDropAnimation = null;
            }
        }

        private void notifyDropAnimationFinished() {
            // Listeners are iterated over a copy, so a listener may add or remove listeners during
            // the callback.
            for (TransferViewListener listener : new FiFoSet<>(mTransferListeners)) {
                listener.onTransferDropAnimationFinished();
            }
        }
    }

    private boolean mTouching = false;
    public final Set<TransferViewListener> mTransferListeners = new FiFoSet<>();
    private DragSource mDragSource;
    public Transferable mTransferable;
    private DropTarget mCurrentDropTarget;
    private final float[] mPoint = new float[2];
    private final float[] mPoint2 = new float[2];
    private int mActions = 1;
    private boolean mItemIsPickedUp = false;
    private float mPrevTouchX;
    private float mPrevTouchY;
    private boolean mTransferViewDrawn = false;
    private Image mTransferImage;
    private float mTransferableImageScaling = 1.0f;
    private ComponentAnimation mOverFolderAnimation;
    private Animation mPopupAnimation;
    private DropAnimation mDropAnimation;
    /** Usual interpolator for drop animations. */
    private static final Interpolator DROP_ANIMATION_INTERPOLATOR =
            new DecelerateInterpolator(2.0f);
    /** Whether an animate-in of the transfer image scaling was started. */
    private boolean mAnimateTransferInStarted;

    /**
     * A single canvas is reused by retargeting it to each bitmap; it is detached when the hint is
     * done.
     */
    private final Canvas mCanvas = new Canvas();
    private final int mDropHintColor;
    private final int mDropHintPadding;
    private final HolographicOutlineHelper mHolographicOutlineHelper;

    /**
     * Ordered list of component ids that are searched for a drop target.
     */
    private final List<Integer> mTargets;

    /**
     * Same as mTargets but contains the component that the TransferView currently uses
     * to check if the item can be dropped there. The order of components is based on the order
     * of ids in <code>mTargets</code>.
     */
    public final List<Component> mWorkingTargets;

    private final DropTarget.TransferEvent mTransferEvent;

    /**
     * Builds the ordered drop target id list, and reads the drop hint color and padding from
     * resources.
     */
    public TransferView(final Scene scene) {
        super(scene);
        this.setName(TransferView.class.getSimpleName());
        mTransferEvent = new DropTarget.TransferEvent();

        setPivotPoint(0, 0);
        LayoutUtils.enable3dDrawing(this);

        /* Allowed drop target ids in order of precedence. The higher up the id is in
         the list, the greater the priority. When the TransferView needs to find which
         drop target is active at the moment, it uses the ids specified here to retrieve
         the Components in the scene, and extracts the DropTarget properties from them,
         if any. */
        mTargets = new ArrayList<>();
        mTargets.add(R.id.open_folder);
        mTargets.add(R.id.delete_dropzone);
        mTargets.add(R.id.stage_droparea);
        mTargets.add(R.id.desktop);
        mTargets.add(R.id.dropzone_droparea);
        mTargets.add(R.id.apptray);

        mWorkingTargets = new ArrayList<>();

        Resources resources = scene.getContext().getResources();
        mDropHintColor = resources.getColor(R.color.drop_hint_color);
        // This is 2dp rounded up to whole pixels. A density of 2.625 gives ceil(5.25) = 6.
        mDropHintPadding = (int) Math.ceil(2f * resources.getDisplayMetrics().density);
        Context context = scene.getContext();
        // One outline helper is shared by all instances and created by the first one.
        if (HolographicOutlineHelper.INSTANCE == null) {
            HolographicOutlineHelper.INSTANCE = new HolographicOutlineHelper(context);
        }
        mHolographicOutlineHelper = HolographicOutlineHelper.INSTANCE;
    }

    /**
     * Cancels all current animations that affect the transfer image. This might leave the transfer
     * image in a possibly wrong state, so it is only intended to be used prior to transition to a
     * state where another animation that resets the transferImage state will be run.
     */
    private void cancelCurrentAnimations() {
        if (mOverFolderAnimation != null) {
            mScene.removeTask(mOverFolderAnimation);
            mOverFolderAnimation = null;
        }
        if (mPopupAnimation != null) {
            mScene.removeTask(mPopupAnimation);
            mPopupAnimation = null;
        }
        mAnimateTransferInStarted = false;
    }

    /**
     * Gets the DropTarget object from a component, either if the component
     * implements it or has a property holding one.
     *
     * @param component The component to get from.
     * @return The DropTarget or null if there's no drop target in the component.
     */
    private static DropTarget getDropTargetFromComponent(Component component) {
        if (component != null) {
            if (component instanceof DropTarget) {
                return (DropTarget) component;
            } else {
                return (DropTarget) component.getProperty("DropTarget.DropTarget");
            }
        }
        return null;
    }

    private boolean startDropAnimation(final DropLocation destination) {
        // No drop animation starts without a transfer image or while another drop animation is
        // running.
        if (destination != null && isPreparedForDropAnimation()) {
            float[] resultPoint = new float[2];
            ComponentTransform.projectScreenPointOnComponent(this,
                    destination.positionX, destination.positionY, true, resultPoint);
            mDropAnimation = new DropAnimation(mTransferImage);
            mDropAnimation.setX(mTransferImage.getX(), resultPoint[0]);
            mDropAnimation.setY(mTransferImage.getY(), resultPoint[1]);
            mDropAnimation.setZ(mTransferImage.getZ(), destination.positionZ);
            mDropAnimation.setScaling(mTransferImage.getScaling(), destination.scaling);
            mDropAnimation.setInterpolator(DROP_ANIMATION_INTERPOLATOR);
            mDropAnimation.setRemoveOnEnd();
            mScene.addTask(mDropAnimation);
            return true;
        }
        return false;
    }

    public final void addTransferListener(final TransferViewListener listener) {
        mTransferListeners.add(listener);
    }

    /**
     * Animates the scaling of the transfer image. Running animations on the transfer
     * image are always cancelled.
     * @param animateIn if true the image scales down from its enlarged size to its normal size,
     * otherwise it scales up from its normal size. Scaling up only happens after an animate-in.
     */
    public final void animateTransferImage(final boolean animateIn) {
        // Scaling back up happens only if an animate-in was started, but running animations are
        // cancelled in either case.
        final boolean animate = animateIn || mAnimateTransferInStarted;

        cancelCurrentAnimations();

        if (!animate) {
            return;
        }

        final float animationScaling = 1.15f;
        mOverFolderAnimation = new ComponentAnimation(mTransferImage, 200);
        mAnimateTransferInStarted = animateIn;
        if (animateIn) {
            mOverFolderAnimation.setScaling(mTransferableImageScaling * animationScaling,
                    mTransferableImageScaling);
        } else {
            mOverFolderAnimation.setScaling(mTransferableImageScaling,
                    mTransferableImageScaling * animationScaling);
        }
        mOverFolderAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public final void onFinish(final Animation animation) {
                mOverFolderAnimation = null;
            }
        });
        mScene.addTask(mOverFolderAnimation);
    }

    @Override
    public final void cancelDropAnimationIfNeeded() {
        if (mDropAnimation != null) {
            mScene.removeTask(mDropAnimation);
            mDropAnimation = null;
        }
    }

    @Override
    public final void cancelTransfer() {
        // exit is called on the current target even when no transfer is in progress.
        if (mCurrentDropTarget != null) {
            mCurrentDropTarget.exit(mTransferImage);
        }
        if (isInTransfer()) {
            dropFinished(0, null);
        }
    }

    @Override
    public final void draw(final Canvas canvas, final float parentAccumulatedAlpha,
            final float parentAccumulatedSaturation, final DrawingState accumulatedDrawingState) {
        super.draw(canvas, parentAccumulatedAlpha, parentAccumulatedSaturation,
                accumulatedDrawingState);

        if (mTransferImage != null) {
            findTarget();
        }

        mTransferViewDrawn = true;
    }

    @Override
    public final void dropFinished(final int dropAction, final DropEvent event) {
        boolean animate = false;
        if (event != null) {
            final DropLocation location = event.dropLocation;
            animate = startDropAnimation(location);
        }
        if (mDragSource != null) {
            // An action of 1 completes the transfer and 0 cancels it. On cancel the drag source
            // may return a location to animate back to, used only if no drop animation has
            // started.
            if (dropAction == 1) {
                mDragSource.onTransferCompleted(mTransferable, event);
            } else if (dropAction == 0) {
                DropLocation dropLoc = mDragSource.onTransferCanceled(mTransferable);
                if (!animate) {
                    animate = startDropAnimation(dropLoc);
                }
            }
        }

        // Without a drop animation the image is removed at once. Otherwise the animation removes
        // it when it ends or is removed from the scheduler.
        if (!animate) {
            removeChild(mTransferImage);
        }

        mTransferImage = null;
        mDragSource = null;
        mCurrentDropTarget = null;
        mTransferable = null;
        // The transfer state is reset, so isInTransfer is false before listeners are told the
        // transfer ended.
        mActions = 1;
        mItemIsPickedUp = false;

        for (TransferViewListener listener : new FiFoSet<>(mTransferListeners)) {
            listener.onTransferEnd();
        }
    }

    public final void findTarget() {
        if (mTransferImage != null && mItemIsPickedUp) {
            Component target = null;
            // Targets are tried in mTargets order, and the first one whose drop target does not
            // yield wins. A null, hidden or culled component is never a candidate.
            for (Component w : mWorkingTargets) {
                if (w == null || !w.isVisible() || w.isCulled()) {
                    continue;
                }

                // Background drop targets are candidates wherever the touch is. A candidate
                // is selected when it has a drop target that does not yield to the others.
                boolean selected = false;
                // Background drop targets skip the hit test, so they can be selected wherever the
                // touch is.
                if (w.hasProperty("DropTarget.IsBackgroundDropTarget")
                        || ComponentTransform.projectScreenPointOnComponent(w, mPrevTouchX,
                        mPrevTouchY, false, mPoint)) {
                    mTransferEvent.xScreenTouchPosition = mPrevTouchX;
                    mTransferEvent.yScreenTouchPosition = mPrevTouchY;

                    mTransferEvent.xLocalItemPosition = mPoint[0];
                    mTransferEvent.yLocalItemPosition = mPoint[1];

                    DropTarget dropTarget = getDropTargetFromComponent(w);
                    selected = dropTarget != null && !dropTarget.yield(mTransferEvent);
                }

                if (selected) {
                    target = w;
                    break;
                }

                // Items spanning several rows also hit the delete dropzone when the center
                // of their top row is on or above it.
                if (w.getId() == R.id.delete_dropzone && mTransferable != null
                        && mTransferable.getRowSpan() > 1) {
                    // The fraction is half of one row's share of the image height. A row span of 2
                    // gives 0.25, the middle of the top row.
                    ComponentTransform.projectComponentPointOnScreen(mTransferImage,
                            0.5f / mTransferable.getRowSpan(), mPoint);
                    // The item counts as over the delete zone when this point is above the screen
                    // top, inside the zone, or above the zone's top edge.
                    if (mPoint[1] < 0
                            || ComponentTransform.projectScreenPointOnComponent(w, mPoint[0],
                            mPoint[1], true, mPoint2) || mPoint2[1] < 0) {
                        target = w;
                        break;
                    }
                }
            }

            if (target != null) {
                mTransferEvent.xScreenTouchPosition = mPrevTouchX;
                mTransferEvent.yScreenTouchPosition = mPrevTouchY;

                // 0.5 projects the item's center, which is what the selected target receives as
                // the item position.
                ComponentTransform.projectComponentPointOnScreen(
                        mTransferImage, 0.5f, mPoint);

                // Prepare transfer event
                mTransferEvent.xScreenItemPosition = mPoint[0];
                mTransferEvent.yScreenItemPosition = mPoint[1];

                ComponentTransform.projectScreenPointOnComponent(target, mPoint[0], mPoint[1],
                        true, mPoint);

                mTransferEvent.xLocalItemPosition = mPoint[0];
                mTransferEvent.yLocalItemPosition = mPoint[1];
            }

            DropTarget newDropTarget = getDropTargetFromComponent(target);

            FlixUsageWarnings.WarningType warningType =
                    FlixUsageWarnings.ComponentWarnings.IllegalHierarchyModification;
            // Drop target callbacks below may change the component hierarchy, and findTarget also
            // runs from draw. The hierarchy warning is allowed only for the span of these calls
            // and switched off again afterwards.
            if (FlixUsageWarnings.sEnabled) {
                warningType.allowedNow = true;
            }

            // The old target always gets exit before a new one gets enter. A new target gets enter
            // and then over for the same event, so it never misses the first position.
            if (newDropTarget != mCurrentDropTarget) {
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.exit(mTransferImage);
                }
                mCurrentDropTarget = newDropTarget;
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.enter(mTransferable, mTransferImage, mTransferEvent);
                    mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
                }
            } else if (mCurrentDropTarget != null) {
                mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
            }

            if (FlixUsageWarnings.sEnabled) {
                warningType = FlixUsageWarnings.ComponentWarnings.IllegalHierarchyModification;
                warningType.allowedNow = false;
            }
        }
    }

    public final boolean isCancellable() {
        return mTransferable != null && mTransferable.isCancellable();
    }

    @Override
    public final boolean isInTransfer() {
        return mDragSource != null;
    }

    @Override
    public final boolean isOurTransfer(final DragSource dragSource) {
        return isInTransfer() && mDragSource == dragSource;
    }

    @Override
    public final boolean isOurTransfer(final DropTarget dropTarget) {
        return dropTarget != null && mCurrentDropTarget == dropTarget;
    }

    @Override
    public final boolean isPreparedForDropAnimation() {
        return mTransferImage != null && mDropAnimation == null;
    }

    @Override
    public final boolean isTouching() {
        return mTouching;
    }

    @Override
    public final boolean onHoverEvent(final TouchEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchEvent(final TouchEvent event) {
        boolean transferInProgress = mTransferable != null && mItemIsPickedUp;
        float x = event.mX;
        float y = event.mY;

        switch (event.mAction) {
        case MotionEvent.ACTION_DOWN:
            mTouching = true;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mTouching = false;
            break;

        default:
            // Unused event type
            break;
        }

        boolean delegateEvent = transferInProgress;

        if (delegateEvent) {
            switch (event.mAction) {
            case MotionEvent.ACTION_MOVE:
                // At Z 0 the screen delta can be applied directly. Otherwise both touch points are
                // projected into item coordinates, and their difference is multiplied by the
                // item's scaling to express it in the units move uses.
                if (mTransferImage.getZ() == 0) {
                    mTransferImage.move(x - mPrevTouchX, y - mPrevTouchY);
                } else {
                    // previous touch point in item coords.
                    ComponentTransform.projectScreenPointOnComponent(mTransferImage, mPrevTouchX,
                            mPrevTouchY, mPoint);
                    float prevPointInItemCoordsX = mPoint[0];
                    float prevPointInItemCoordsY = mPoint[1];

                    // current touch point in item coords.
                    ComponentTransform.projectScreenPointOnComponent(mTransferImage, x, y, mPoint);
                    float pointInItemCoordsX = mPoint[0];
                    float pointInItemCoordsY = mPoint[1];

                    float deltaX = pointInItemCoordsX - prevPointInItemCoordsX;
                    float deltaY = pointInItemCoordsY - prevPointInItemCoordsY;

                    mTransferImage.move(deltaX * mTransferImage.getScaling(),
                            deltaY * mTransferImage.getScaling());
                }
                break;

            case MotionEvent.ACTION_UP:
                // Picked-up is cleared before drop, so findTarget stops retargeting while the drop
                // target completes the transfer through dropFinished.
                mItemIsPickedUp = false;
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.drop(mTransferable, mActions, mTransferImage, this);
                } else {
                    dropFinished(0, null);
                }
                break;

            default:
                break;
            }

            mScene.invalidate();
        }

        // Until the first draw after startTransfer, the previous touch point is left as it was.
        if (mTransferViewDrawn) {
            mPrevTouchX = x;
            mPrevTouchY = y;
        }
        // Returning true consumes the event only while a picked-up item is being dragged.
        return delegateEvent;
    }

    public final void removeTransferListener(final TransferViewListener listener) {
        mTransferListeners.remove(listener);
    }

    /**
     * This is called by the {@link DragSource} to start a transfer operation.
     * <p><strong>Note:</strong> A popup animation of the transfer image is started here.</p>
     *
     * @param dragSource   The drag source that starts the drag.
     * @param action       The wanted DROP action.
     * @param transferable The transferable content.
     */
    @Override
    public final void startTransfer(final DragSource dragSource, final int action,
            final Transferable transferable) {
        // A drop animation left over from a previous transfer is cancelled before the new transfer
        // image is created.
        cancelDropAnimationIfNeeded();

        Component component = transferable.getComponent();
        Scene scene = getScene();

        // Cache the components that are search for drop targets
        mWorkingTargets.clear();
        int size = mTargets.size();
        for (int i = 0; i < size; i++) {
            int id = mTargets.get(i);
            mWorkingTargets.add(getScene().findById(id));
        }

        // Set class members
        mDragSource = dragSource;
        mTransferable = transferable;
        mActions = action;
        mItemIsPickedUp = true;
        mTransferViewDrawn = false;
        mTransferableImageScaling = transferable.getImageScaling();

        Component image = transferable.getImage();
        if (image == null) {
            image = component;
        }

        // Get cumulative 2D part of matrix (Assuming Component aligned
        // coordinate system)
        mPoint[0] = image.getWorldX();
        mPoint[1] = image.getWorldY();

        // Convert to the local coordinates of this view
        ComponentTransform.projectScreenPointOnComponent(this, mPoint[0], mPoint[1], true, mPoint);

        // If there's no Bitmap in the Transferable take screenshot now
        Bitmap bitmap = transferable.getBitmap();
        if (bitmap == null) {
            bitmap = component.createBitmap();
        }

        Bitmap dropHintBitmap;
        if (transferable.supportsHinting()) {
            // Draw drop hint
            if (!transferable.bitmapHasPadding()) {
                // Padding is added on each side, so each dimension grows by twice
                // mDropHintPadding. With a density of 2.0 the padding is 4, and a 96x96 bitmap
                // becomes 104x104, leaving room for the outer glow.
                int horizontalPadding = mDropHintPadding * 2;
                int verticalPadding = horizontalPadding;
                dropHintBitmap = Bitmap.createBitmap(bitmap.getWidth() + horizontalPadding,
                        bitmap.getHeight() + verticalPadding, Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(dropHintBitmap);
                mCanvas.drawBitmap(bitmap, mDropHintPadding, mDropHintPadding, null);
            } else {
                dropHintBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            HolographicOutlineHelper helper = mHolographicOutlineHelper;

            // Turn the bitmap into a mask: sufficiently opaque pixels become white,
            // all others transparent
            int width = dropHintBitmap.getWidth();
            int height = dropHintBitmap.getHeight();
            int[] pixels = new int[width * height];
            dropHintBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                // The unsigned shift yields the alpha channel as 0 to 255; a signed shift would
                // make every alpha of 128 or more negative and so count as below the threshold.
                // Alpha 49 becomes fully transparent and alpha 50 becomes opaque white, giving a
                // hard-edged mask for the blurs.
                if (pixels[i] >>> 24 < 50) {
                    pixels[i] = 0;
                } else {
                    pixels[i] = 0xFFFFFFFF;
                }
            }
            dropHintBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            Bitmap glowShape = dropHintBitmap.extractAlpha();

            // Outer blurs of the shape
            helper.mBlurPaint.setMaskFilter(helper.mMediumOuterBlurMaskFilter);
            int[] outerBlurOffset = new int[2];
            Bitmap thickOuterBlur = glowShape.extractAlpha(helper.mBlurPaint, outerBlurOffset);
            helper.mBlurPaint.setMaskFilter(helper.mThinOuterBlurMaskFilter);
            int[] thinOuterBlurOffset = new int[2];
            Bitmap thinOuterBlur = glowShape.extractAlpha(helper.mBlurPaint, thinOuterBlurOffset);

            // Invert the shape to get the inner blur
            mCanvas.setBitmap(glowShape);
            // SRC_OUT with opaque black keeps color only where the destination was transparent, so
            // this inverts the mask: the item's shape becomes transparent and its surroundings
            // opaque. Blurring that inverse gives a glow that reaches inward from the edge.
            mCanvas.drawColor(0xFF000000, PorterDuff.Mode.SRC_OUT);
            helper.mBlurPaint.setMaskFilter(helper.mMediumInnerBlurMaskFilter);
            int[] innerBlurOffset = new int[2];
            Bitmap thickInnerBlur = glowShape.extractAlpha(helper.mBlurPaint, innerBlurOffset);

            // Erase the parts of the inner blur that lie outside the shape
            mCanvas.setBitmap(thickInnerBlur);
            // The inner blur bitmap starts at innerBlurOffset relative to the shape, so the
            // inverted shape is drawn at the negated offset to line up with it. Erasing with it
            // removes blur outside the item's shape.
            mCanvas.drawBitmap(glowShape, -innerBlurOffset[0], -innerBlurOffset[1],
                    helper.mErasePaint);
            // The shifted shape bitmap does not cover the strip left of and above its origin, so
            // those strips are erased separately.
            mCanvas.drawRect(0, 0, -innerBlurOffset[0], thickInnerBlur.getHeight(),
                    helper.mErasePaint);
            mCanvas.drawRect(0, 0, thickInnerBlur.getWidth(), -innerBlurOffset[1],
                    helper.mErasePaint);

            // Compose the blurs into the drop hint bitmap
            mCanvas.setBitmap(dropHintBitmap);
            // dropHintBitmap still holds the white mask, so it is cleared before the blurs are
            // composed into it.
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            helper.mHolographicPaint.setColor(mDropHintColor);
            mCanvas.drawBitmap(thickInnerBlur, innerBlurOffset[0], innerBlurOffset[1],
                    helper.mHolographicPaint);
            mCanvas.drawBitmap(thickOuterBlur, outerBlurOffset[0], outerBlurOffset[1],
                    helper.mHolographicPaint);
            helper.mHolographicPaint.setColor(mDropHintColor);
            mCanvas.drawBitmap(thinOuterBlur, thinOuterBlurOffset[0], thinOuterBlurOffset[1],
                    helper.mHolographicPaint);
            mCanvas.setBitmap(null);
            // The intermediate bitmaps are released here; only dropHintBitmap is kept, and it is
            // handed to the transferable.
            thinOuterBlur.recycle();
            thickOuterBlur.recycle();
            thickInnerBlur.recycle();
            glowShape.recycle();

            mCanvas.setBitmap(null);
            transferable.setDropHintBitmap(dropHintBitmap);
        }

        // Create transfer image
        mTransferImage = new Image(scene, bitmap);
        mTransferImage.setName("TransferImage");
        mTransferImage.setZ(transferable.getWorldZ());
        mTransferImage.setKeepUpdatedTransformMatrix(true);

        // Start animations
        boolean singleCell = transferable.getRowSpan() == 1
                && transferable.getColSpan() == 1;
        if (transferable.getWorldZ() == component.getWorldZ()) {
            mTransferImage.setPosition(mPoint[0], mPoint[1]);
            // Running animations are cancelled before mPopupAnimation is assigned, so the new
            // popup is never the one removed.
            cancelCurrentAnimations();

            // Animate to grow
            float from = mTransferableImageScaling;
            float to;
            if (singleCell) {
                to = mTransferableImageScaling * 1.15f;
            } else {
                // Larger items grow less
                to = ((1.15f - 1) / Math.max(transferable.getColSpan(), transferable.getRowSpan())
                        + 1) * mTransferableImageScaling;
            }
            ComponentAnimation popupAnimation = new ComponentAnimation(mTransferImage, 300, 0);
            popupAnimation.setScaling(from, to);
            mPopupAnimation = popupAnimation;
        } else {
            // When the transferable sits at a different depth from its component, the position and
            // the popup scalings are both divided by the same perspective factor.
            float z = transferable.getWorldZ() - component.getWorldZ();
            float currentScale = getCameraPerspectiveScaling(z);
            float oldX = mPoint[0];
            float oldY = mPoint[1];
            mTransferImage.setPosition(oldX / currentScale, oldY / currentScale);
            cancelCurrentAnimations();

            if (singleCell) {
                mPopupAnimation = new PopupAnimation(mTransferImage, 1.0f / currentScale,
                        1.6f / currentScale, 1.15f);
            } else {
                mPopupAnimation = new PopupAnimation(mTransferImage, 1.0f / currentScale,
                        1.1f / currentScale, 1.0f);
            }
        }
        // The listener clears the field when the popup ends, so cancelCurrentAnimations does not
        // remove a finished task.
        mPopupAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
        mPopupAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public final void onFinish(final Animation animation) {
                mPopupAnimation = null;
            }
        });
        getScene().addTask(mPopupAnimation);

        // Add transfer image to scene
        addChild(mTransferImage);

        for (TransferViewListener listener : new FiFoSet<>(mTransferListeners)) {
            listener.onTransferStart(mTransferable);
        }
    }

    /**
     * Scales a component from a start scaling through a middle scaling to an end scaling.
     */
    private static final class PopupAnimation extends Animation {

        private final Component mComponent;
        private final float mStartScaling;
        private final float mMiddleScaling;
        private final float mEndScaling;

        public PopupAnimation(
                final Component component, final float startScaling,
                final float middleScaling, final float endScaling) {
            super(300, 0);
            mComponent = component;
            mStartScaling = startScaling;
            mMiddleScaling = middleScaling;
            mEndScaling = endScaling;
            setRange(-1.0f, 1.0f);
        }

        /**
         * The range is -1 to 1, and each half is quadratic with zero slope at 0, where both halves
         * meet at the middle scaling. With start 1.0, middle 1.6 and end 1.15, a value of -0.5
         * gives 1.45 and a value of 0.5 gives 1.4875.
         */
        @Override
        public final void onUpdate(final float value, final float start) {
            if (value < 0) {
                mComponent.setScaling(
                        mStartScaling + (1 - value * value) * (mMiddleScaling - mStartScaling));
            } else {
                mComponent.setScaling(
                        mEndScaling + (1 - value * value) * (mMiddleScaling - mEndScaling));
            }
            mComponent.getScene().invalidate();
        }
    }

    @Override
    public final void startTransferDrag() {
        if (isInTransfer()) {
            for (TransferViewListener listener : new FiFoSet<>(mTransferListeners)) {
                listener.onTransferDragStarted(mTransferable);
            }
        }
    }
}
