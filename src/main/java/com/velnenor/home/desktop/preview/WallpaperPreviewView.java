/*
 * Shows a wallpaper bitmap in a clipped container above a drop shadow and a rendered text label,
 * and in cropping mode lets the user pan and pinch-zoom the image, then turns the visible window
 * into fractional crop coordinates. Outside cropping, touches go to the child components, which
 * include the click button. In cropping mode each event becomes a single-pointer event placed at
 * the summed movement of all fingers and is fed to a gesture detector, whose two per-axis scroll
 * helpers move the image; the raw event goes to a scale detector that changes the image scaling.
 * The scale detector is created by enableCropping, the only method that turns cropping on.
 * setWallpaper swaps the bitmap, optionally cross-fading from the old one, and
 * updateWallpaperLayout and updateWallpaperOffsets then size and align it.
 */
package com.velnenor.home.desktop.preview;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Size;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.presenter.view.HomeAccessibleButton;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.OnClickListener;
import com.velnenor.home.ui.Point3D;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;

import java.util.Objects;

public class WallpaperPreviewView extends Component implements ScaleGestureDetector.OnScaleGestureListener,
        Scene.Touchable.Dispatcher {

    /**
     * Null until enableCropping first runs; onDispatchTouchEvent only reaches it after cropping is
     * turned on, so it is always set by then.
     */
    private ScaleGestureDetector mScaleDetector;
    private ListTouchHelper mScrollHelperX;
    private ListTouchHelper mScrollHelperY;
    private GestureDetector mGestureDetector;
    private DynamicsTask<SpringDynamics> mZoomTask;
    /**
     * Sum of all pointer movement since the last ACTION_DOWN; it becomes the location of each
     * synthetic event sent to the gesture detector.
     */
    private float mScrollX;
    private float mScrollY;

    /**
     * Pointer count of the previous cropping event; onScale compares it with mNewNumberOfPointers
     * to skip the step where a finger was added or lifted.
     */
    int mNumberOfPointers = 0;
    private int mNewNumberOfPointers = 0;
    /**
     * Upper bound for pinch scaling, recomputed in setWallpaper as five times the fit scaling but
     * never below 1.
     */
    private float mMaxScaling = 1.f;
    // position in scene
    Point3D mStartPosition;
    // position in scene
    Point3D mEndPosition;

    /**
     * Wallpaper scrolling offset horizontal position,
     * a value between [0.0, 1.0]. Default is center 0.5.
     */
    private float mOffsetX = 0.5f;

    /**
     * Wallpaper scrolling offset vertical position
     * a value between [0.0, 1.0]. Default is center 0.5.
     */
    private float mOffsetY = 0.5f;

    /**
     * Reset to -1 by every setWallpaper call.
     */
    public int mWallpaperId = -1;

    /**
     * Compared against mOriginalWallpaperChecksum by hasWallpaperChanged.
     */
    public long mWallpaperChecksum;
    private boolean mIsCroppingEnabled = false;
    private float mViewScaling;
    /**
     * Last known position of each pointer id, keyed by id, used to compute per-pointer movement
     * during ACTION_MOVE.
     */
    private final SparseArray<PointF> mPointers = new SparseArray<>();
    protected final Component mWallpaperContainer;
    public RotatableImage mWallpaperImage;
    /**
     * Holds the outgoing image during a cross-fade; it is swapped with mWallpaperImage so the two
     * instances are reused.
     */
    RotatableImage mTempWallpaperImage;
    final Image mOverlayBottom;
    private final NinePatchImage mWallpaperDropShadow;
    private final TextView mTextView;
    private final Image mLabelImage;
    protected final HomeAccessibleButton mButton;
    /**
     * Bitmap width multiplied by the scale passed to setWallpaper; used to decide between native
     * size and fit-to-container.
     */
    private float mOriginalWidth;
    private float mOriginalHeight;
    public OnClickListener mClickListener;
    private long mOriginalWallpaperChecksum;
    private ComponentAnimation mReplaceImageAnim;

    /**
     * Builds the child tree: drop shadow, a clipping container holding the wallpaper and bottom
     * overlay, the label image, and finally the button; then wires one scroll helper per axis into
     * the gesture detector.
     */
    public WallpaperPreviewView(Scene scene) {
        super(scene);

        setCameraProjection(2);

        mWallpaperDropShadow = new NinePatchImage(scene, R.drawable.wallpaper_dropshadow_trans);
        mWallpaperDropShadow.cacheBitmapIfAbsent();
        mWallpaperDropShadow.setAlpha(0.35f);
        addChild(mWallpaperDropShadow);

        mWallpaperContainer = new Component(scene);
        // Clipping keeps a zoomed or oversized wallpaper from drawing outside the container
        // bounds.
        mWallpaperContainer.setClippingEnabled(true);

        mWallpaperImage = new RotatableImage(scene, 0);
        mWallpaperContainer.addChild(mWallpaperImage);
        addChild(mWallpaperContainer);

        mOverlayBottom = new Image(scene);
        mOverlayBottom.setVisible(false);
        mWallpaperContainer.addChild(mOverlayBottom);

        Context context = scene.getContext();
        Resources resources = context.getResources();
        // The TextView is never added to the scene; setLabel only renders it into mLabelImage's
        // bitmap.
        mTextView = TextViewUtilities.createTextView(context,
                resources.getDimensionPixelSize(R.dimen.wallpaper_preview_text_size));
        mTextView.setShadowLayer(4f, 2f, 2f, ContextCompat.getColor(context, R.color.desktop_text_shadow_color));
        mLabelImage = new Image(scene);
        addChild(mLabelImage);

        // Clicks are forwarded to mClickListener, and a null listener is simply ignored.
        mButton = new HomeAccessibleButton(scene) {
            @Override
            public final void onClick(float x, float y) {
                if (mClickListener != null) {
                    mClickListener.onClick();
                }
            }

        };
        final Scene scene1 = scene;

        mGestureDetector = new GestureDetector(scene.getContext());
        // A slop of zero lets the first pixel of synthetic movement reach the scroll helpers.
        mGestureDetector.setTouchSlop(0);
        mScrollHelperX = new ListTouchHelper(scene.getContext(), scene1.getScheduler());
        mScrollHelperX.addListener(new ListTouchHelper.Listener.Adapter() {
            @Override
            public final void onMove(float deltaPosition) {
                // Adds this helper's delta to X only; setWallpaperPositionInsideView then clamps
                // the result so the image keeps covering the container.
                setWallpaperPositionInsideView(mWallpaperImage.getX() + mScrollHelperX.getDeltaPosition(),
                        mWallpaperImage.getY());
                scene1.invalidate();
            }
        });
        mScrollHelperX.setDirection(1);
        mGestureDetector.addGestureListener(mScrollHelperX);
        setupScrollHelper(mScrollHelperX);
        mScrollHelperY = new ListTouchHelper(scene.getContext(), scene1.getScheduler());
        mScrollHelperY.addListener(new ListTouchHelper.Listener.Adapter() {
            @Override
            public final void onMove(float deltaPosition) {
                setWallpaperPositionInsideView(mWallpaperImage.getX(), mWallpaperImage.getY()
                        + mScrollHelperY.getDeltaPosition());
                scene1.invalidate();
            }
        });
        mScrollHelperY.setDirection(0);
        mGestureDetector.addGestureListener(mScrollHelperY);
        setupScrollHelper(mScrollHelperY);
        // Must run after both helpers exist, since it sets their dragging speed.
        saveViewScaling(1);
        addChild(mButton);
        if (CompatUtils.hasNougatOrHigher()) {
            mButton.setProperty("KeyboardFocusGroup", "ApplyCuiGridViewGroup");
        }
    }

    /**
     * Called on up/cancel, scale end and enableCropping so stale pointer positions can't produce a
     * jump on the next move.
     */
    private void clearAllPointers() {
        mPointers.clear();
        mNumberOfPointers = 0;
        mNewNumberOfPointers = 0;
    }

    /**
     * Overwrites the event location with the accumulated scroll position, so the gesture detector
     * sees one virtual finger moving by the summed deltas.
     */
    private void scrollTouch(MotionEvent motionEvent) {
        motionEvent.setLocation(mScrollX, mScrollY);
        TouchEvent touchEvent = TouchEvent.obtain(motionEvent);
        mGestureDetector.onTouchEvent(touchEvent);
        touchEvent.recycle();
    }

    /**
     * Positions are offsets from the container centre, so the limit on each axis is half the
     * overflow; e.g. a 2000 px wide image at scaling 1.5 is 3000 px, and in a 1080 px container x
     * is clamped to [-960, 960].
     */
    private void setWallpaperPositionInsideView(float x, float y) {
        float height = mWallpaperImage.getHeight() * mWallpaperImage.getScaling();
        float width = mWallpaperImage.getWidth() * mWallpaperImage.getScaling();
        float maxY = (height - mWallpaperContainer.getHeight()) / 2f;
        float maxX = (width - mWallpaperContainer.getWidth()) / 2f;
        x = Utils.clamp(x, -maxX, maxX);
        y = Utils.clamp(y, -maxY, maxY);
        mWallpaperImage.setPosition(x, y);
    }

    /**
     * Applied to both axis helpers: pixel-precise movement, no rubber-band past the edges, and a
     * friction adjustment of 4.
     */
    private static void setupScrollHelper(ListTouchHelper scrollHelper) {
        scrollHelper.setPixelPreciseParams();
        scrollHelper.setRubberbandEnabled(false, false);
        scrollHelper.adjustFlingFriction(4f);
    }

    /**
     * Without a label the size equals the full display including system bars; with one, the height
     * grows by one text line (descent minus ascent of the default typeface at the label size) plus
     * both paddings, e.g. 2340 + 40 + 16 + 24 = 2420.
     */
    public static Size getSize(Context context, boolean wantLabel) {
        Point displaySizeIncludingBars = DisplayData.getDisplaySizeIncludingBars();
        int width = displaySizeIncludingBars.x;
        int height = displaySizeIncludingBars.y;

        if (wantLabel) {
            Resources resources = context.getResources();
            Typeface typeface = Typeface.DEFAULT;
            int textSizePixels = resources.getDimensionPixelSize(R.dimen.wallpaper_preview_text_size);
            Paint textPaint = new Paint();
            textPaint.setTextSize(textSizePixels);
            textPaint.setTypeface(typeface);
            int textHeight = Math.round(textPaint.descent() - textPaint.ascent());
            int paddingTop = resources.getDimensionPixelSize(R.dimen.wallpaper_preview_text_padding_top);
            int paddingBottom = resources.getDimensionPixelSize(R.dimen.wallpaper_preview_text_padding_bottom);
            height = textHeight + paddingTop + height + paddingBottom;
        }

        return new Size(width, height);
    }

    /**
     * Does nothing until a bitmap is set; resetting scaling to 1 first discards any pinch zoom
     * before the size is recomputed.
     */
    private void updateWallpaperLayout() {
        if (mWallpaperImage.getBitmap() == null) return;
        mWallpaperImage.setScaling(1);

        // check if wallpaper can be stretched or not.
        if (!mWallpaperImage.hasImageRotation() && !mWallpaperImage.isHeightOfBitmapLargerThanWidth()
                && !(mOriginalWidth < mWallpaperContainer.getWidth())
                && !(mOriginalHeight < mWallpaperContainer.getHeight())
                && !mIsCroppingEnabled) {
            // Native size is used only when the image is unrotated, not taller than wide, at least
            // as big as the container on both axes and cropping is off.
            mWallpaperImage.setSize(mOriginalWidth, mOriginalHeight);
        } else {
            mWallpaperImage.setSizeToFit(mWallpaperContainer.getWidth(), mWallpaperContainer.getHeight(), true);
        }
        // Re-aligns the resized image using the last stored offsets.
        updateWallpaperOffsets(mOffsetX, mOffsetY);
    }

    /**
     * The second argument only controls label visibility; the scale detector is created once and
     * kept for later calls.
     */
    public final void enableCropping(boolean enabled, boolean animated) {
        mIsCroppingEnabled = enabled;
        mLabelImage.setVisible(animated);
        if (mScaleDetector == null) {
            mScaleDetector = new ScaleGestureDetector(mScene.getContext(), this);
        }
        clearAllPointers();
    }

    /**
     * Returns null if no WallpaperManager is available; otherwise every value is a fraction of the
     * scaled image.
     */
    public final CropInfo getCropInfo() {
        WallpaperManager instance = WallpaperManager.getInstance(mScene.getContext());
        if (instance == null) return null;
        // Work out the scaled dimensions of the image.
        float bitmapWidth = mWallpaperImage.getWidth();
        float bitmapHeight = mWallpaperImage.getHeight();
        float scaledWidth = mWallpaperImage.getScaling() * bitmapWidth;
        float scaledHeight = mWallpaperImage.getScaling() * bitmapHeight;
        // work out the crop window
        float containerWidth = mWallpaperContainer.getWidth();
        float containerHeight = mWallpaperContainer.getHeight();

        // The container window is centred at 0.5 and shifted by the image offset; e.g. scaled
        // width 2160, container 1080 and x 0 give left 0.25 and right 0.75, while x 540 moves left
        // to 0.
        float cropLeftFraction = 0.5f - containerWidth / (2 * scaledWidth) - mWallpaperImage.getX() / scaledWidth;
        float cropRightFraction = 0.5f + containerWidth / (2 * scaledWidth) - mWallpaperImage.getX() / scaledWidth;
        float cropTopFraction = 0.5f - containerHeight / (2 * scaledHeight) - mWallpaperImage.getY() / scaledHeight;
        float cropBottomFraction = 0.5f + containerHeight / (2 * scaledHeight) - mWallpaperImage.getY() / scaledHeight;

        // Share of the scaled image the container covers on each axis.
        float cropFractionX = containerWidth / scaledWidth;
        float cropFractionY = containerHeight / scaledHeight;

        // Next work out the min and max horizontal offsets (left and right-justified).
        float minCropLeftFraction = Math.max((instance.getDesiredMinimumWidth() - containerWidth) / scaledWidth, 0);

        // Room left of the window divided by the share of widening that goes left; an offset of 0
        // puts nothing on the left, so that side has no limit.
        float maxCropLeftFraction;
        if (mOffsetX != 0) {
            maxCropLeftFraction = cropLeftFraction / mOffsetX;
        } else {
            maxCropLeftFraction = Float.POSITIVE_INFINITY;
        }
        float maxCropRightFraction;
        if (mOffsetX != 1) {
            maxCropRightFraction = (1 - cropLeftFraction - cropFractionX) / (1 - mOffsetX);
        } else {
            maxCropRightFraction = Float.POSITIVE_INFINITY;
        }
        // Widening is the smallest of the need and both room limits, then split by mOffsetX; e.g.
        // need 0.5, left 0.25, window 0.5 and offset 0.5 give limits 0.5 and 0.5, so the crop
        // becomes 0 to 1.
        float initialScaleFactor = MathUtil.min(maxCropLeftFraction, maxCropRightFraction, minCropLeftFraction);
        cropLeftFraction -= mOffsetX * initialScaleFactor;
        cropRightFraction += (1 - mOffsetX) * initialScaleFactor;

        // Next work out the minimum and maximum vertical offsets. (top-and bottom-justified).
        float minCropTopFraction = Math.max((instance.getDesiredMinimumHeight() - containerHeight) / (2 * scaledHeight), 0);
        // Capped by the room above and the room below so the crop stays within 0 to 1.
        float finalScaleFactor = MathUtil.min(minCropTopFraction, cropTopFraction, 1 - cropTopFraction - cropFractionY);
        cropTopFraction -= finalScaleFactor;
        cropBottomFraction += finalScaleFactor;

        // For a rotated image the unit-square crop is rotated back around its centre and replaced
        // by the bounding box of the result.
        if (mWallpaperImage.hasImageRotation()) {
            CropInfo info = new CropInfo(cropLeftFraction, cropTopFraction,
                    cropRightFraction - cropLeftFraction,
                    cropBottomFraction - cropTopFraction);

            RectF rect = new RectF(info.cropFractionRect);
            Matrix m = new Matrix();
            // The rotation is negated to undo the rotation applied for display.
            m.setRotate(-mWallpaperImage.mDegreesRotation, 0.5f, 0.5f);
            m.mapRect(rect);
            info = new CropInfo(rect.left, rect.top, rect.width(), rect.height());
            return info;
        }
        return new CropInfo(cropLeftFraction, cropTopFraction,
                cropRightFraction - cropLeftFraction,
                cropBottomFraction - cropTopFraction);
    }

    public final boolean hasWallpaperChanged() {
        return mOriginalWallpaperChecksum != mWallpaperChecksum;
    }

    @Override
    public final boolean onDispatchHoverEvent(TouchEvent event) {
        return mButton.onHoverEvent(event);
    }

    /**
     * Outside cropping, children (the button) handle the touch; in cropping mode every event is
     * consumed.
     */
    @Override
    public final boolean onDispatchTouchEvent(TouchEvent event) {
        if (!mIsCroppingEnabled) {
            return mScene.dispatchTouchEventToChildren(this, event);
        }

        MotionEvent motionEvent = event.mMotionEvent;
        mNewNumberOfPointers = motionEvent.getPointerCount();
        // A one-pointer copy of the event with the first pointer's coordinates; scrollTouch later
        // moves it to the accumulated scroll position.
        MotionEvent obtain = MotionEvent.obtain(motionEvent.getDownTime(),
                motionEvent.getEventTime(), motionEvent.getAction(),
                motionEvent.getX(), motionEvent.getY(), 0);
        obtain.setAction(motionEvent.getAction());

        // Secondary pointer down/up actions carry index bits and match no case, so only the scale
        // detector sees them.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts the virtual finger at the origin, so only relative movement
                // matters.
                mScrollY = 0;
                mScrollX = 0;
                scrollTouch(obtain);
                break;
            case MotionEvent.ACTION_MOVE:
                float xOffset = 0;
                float yOffset = 0;
                // Movements of all tracked pointers are summed, e.g. two fingers each moving 10 px
                // right add 20 to mScrollX; a pointer seen for the first time is only recorded.
                for (int i = 0; i < mNewNumberOfPointers; ++i) {
                    PointF pointF = mPointers.get(motionEvent.getPointerId(i));
                    float x = motionEvent.getX(i);
                    float y = motionEvent.getY(i);
                    if (pointF == null) {
                        pointF = new PointF(-1, -1);
                        mPointers.append(motionEvent.getPointerId(i), pointF);
                    } else {
                        xOffset += x - pointF.x;
                        yOffset += y - pointF.y;
                    }
                    pointF.x = x;
                    pointF.y = y;
                }
                mScrollX += xOffset;
                mScrollY += yOffset;
                scrollTouch(obtain);
                // With several fingers down the velocity is reset, so a fling on release reflects
                // only single-finger movement.
                if (mNewNumberOfPointers > 1) {
                    mGestureDetector.resetVelocity();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up event is forwarded only when one pointer remains; pointer state is
                // cleared either way.
                if (mNewNumberOfPointers == 1) {
                    scrollTouch(obtain);
                }
                clearAllPointers();
                break;
        }

        obtain.recycle();

        // The scale detector gets the original multi-pointer event, not the synthetic copy.
        mScaleDetector.onTouchEvent(event.mMotionEvent);
        getScene().invalidate();

        mNumberOfPointers = mNewNumberOfPointers;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Skips the step in which the pointer count changed from the previous event.
        if (mNumberOfPointers != mNewNumberOfPointers) {
            return true;
        }
        // verify the scale of the new bounds
        float scaling = mWallpaperImage.getScaling();

        // Zoom is kept between 1 and mMaxScaling.
        float newScaling = MathUtil.clamp(mWallpaperImage.getScaling() * detector.getScaleFactor(), 1, mMaxScaling);

        if (scaling != newScaling) {
            // Scaling the offset by the same factor keeps the image point at the container centre
            // fixed, e.g. x 100 at scaling 1 becomes 200 at scaling 2.
            float scaleFactor = newScaling / scaling;
            float x = mWallpaperImage.getX() * scaleFactor;
            float y = mWallpaperImage.getY() * scaleFactor;
            mWallpaperImage.setScaling(newScaling);
            setWallpaperPositionInsideView(x, y);
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pinch gestures start only in cropping mode.
        return mIsCroppingEnabled;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        clearAllPointers();
    }

    /**
     * Drag speed is the inverse of the view scaling, e.g. 0.5 gives speed 2, so the image follows
     * the finger when the preview is drawn scaled down.
     */
    public final void saveViewScaling(float viewScaling) {
        mViewScaling = viewScaling;
        float draggingSpeed = 1 / viewScaling;
        mScrollHelperX.setDraggingSpeed(draggingSpeed);
        mScrollHelperY.setDraggingSpeed(draggingSpeed);
    }

    protected final void setButtonId(int id) {
        mButton.setId(id);
    }

    public final void setLabel(int labelId) {
        CharSequence prevLabel = mTextView.getText();
        mTextView.setText(labelId);
        // The label bitmap is re-rendered only when the text actually changes, at this component's
        // current width.
        if (!Objects.equals(prevLabel, mTextView.getText())) {
            mLabelImage.setBitmap(Utils.createBitmapFromView(mTextView, (int) getWidth(), -1, Bitmap.Config.ARGB_4444));
        }
    }

    /**
     * Setting both values makes hasWallpaperChanged false until setWallpaper receives a different
     * checksum.
     */
    public final void setOriginalWallpaperChecksum(long checksum) {
        mOriginalWallpaperChecksum = checksum;
        mWallpaperChecksum = checksum;
    }

    final void setOverlayBottom(int resource) {
        mOverlayBottom.setBitmap(resource);
        mOverlayBottom.setVisible(true);
        // In right-to-left layouts the overlay is mirrored by negating its horizontal scaling.
        if (LayoutUtils.useRtlLayoutDirection(mScene)) {
            mOverlayBottom.setScaling(-mOverlayBottom.getScalingX(), mOverlayBottom.getScalingY());
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mButton.setSizeToParent();
        // The container is top-centred, the shadow centred on it, and the image refit before the
        // overlay and label are placed at the bottom.
        Layouter.place(mWallpaperContainer, 0.5f, 0, this, 0.5f, 0);
        Layouter.place(mWallpaperDropShadow, mWallpaperContainer, 0.5f, 0.5f);
        updateWallpaperLayout();

        Layouter.place(mOverlayBottom, 0.5f, 1, mWallpaperContainer, 0.5f, 1);
        Layouter.place(mLabelImage, 0.5f, 1, this, 0.5f, 1);
    }

    public final void setWallpaper(Bitmap wallpaperBitmap, long wallpaperChecksum, float scale, int orientation, boolean animate) {
        // A running cross-fade is stopped and its finish handling run, so the old temp bitmap is
        // released before the images are swapped again.
        if (mReplaceImageAnim != null) {
            mReplaceImageAnim.stop();
            mReplaceImageAnim.onFinish();
            mScene.removeTask(mReplaceImageAnim);
            mReplaceImageAnim = null;
        }
        // Cross-fading needs an existing bitmap: the spare image takes the new bitmap and the old
        // position, and the current one becomes the fading-out image.
        if (mWallpaperImage.getBitmap() != null && animate) {

            if (mTempWallpaperImage == null) {
                mTempWallpaperImage = new RotatableImage(mScene, orientation);
            } else {
                mTempWallpaperImage.setImageRotation(orientation);
            }
            RotatableImage swap = mTempWallpaperImage;
            mTempWallpaperImage = mWallpaperImage;
            mWallpaperImage = swap;
            mWallpaperImage.setPosition(mTempWallpaperImage.getX(), mTempWallpaperImage.getY(), mTempWallpaperImage.getZ());
            mWallpaperContainer.addChildAfter(mTempWallpaperImage, mWallpaperImage);
        } else {
            mWallpaperImage.setImageRotation(orientation);
        }
        mWallpaperImage.setBitmap(wallpaperBitmap);
        // A new bitmap drops any previous id while the checksum follows the new content.
        mWallpaperId = -1;
        mWallpaperChecksum = wallpaperChecksum;

        if (wallpaperBitmap != null) {
            int bitmapWidth = wallpaperBitmap.getWidth();
            int bitmapHeight = wallpaperBitmap.getHeight();
            mOriginalWidth = bitmapWidth * scale;
            mOriginalHeight = bitmapHeight * scale;

            // Fit scaling is computed against the container multiplied by the view scaling; e.g. a
            // fit factor of 0.5 allows zoom up to 2.5, while 0.1 caps it at 1.
            float scaling = Utils.calculateScalingToFit(mWallpaperContainer.getWidth() * mViewScaling,
                    mWallpaperContainer.getHeight() * mViewScaling,
                    mOriginalWidth, mOriginalHeight, false);

            mMaxScaling = Math.max(1, 5 * scaling);

            updateWallpaperLayout();
            // Pending flings are aborted so they don't move the freshly laid-out image.
            mScrollHelperX.abort();
            mScrollHelperY.abort();
            if (mTempWallpaperImage != null && animate) {
                // Fades the new image in over 300 ms; the old image is removed at the end and its
                // bitmap cleared in onFinish.
                mReplaceImageAnim = new ComponentAnimation(mWallpaperImage, 300);
                mReplaceImageAnim.addListener(new Animation.Listener() {
                    @Override
                    public final void onStart() {
                    }

                    @Override
                    public final void onFinish(Animation animation) {
                        mTempWallpaperImage.setBitmap(null);
                    }
                });
                mReplaceImageAnim.setAlpha(0f, 1);
                mReplaceImageAnim.setVisibleOnStart(mWallpaperImage);
                mReplaceImageAnim.setRemoveOnEnd(mTempWallpaperImage);
                mScene.addTask(mReplaceImageAnim);
            } else {
                mWallpaperImage.setVisible(true);
            }
        } else {
            // A null bitmap hides the image instead of laying it out.
            mWallpaperImage.setVisible(false);
        }

        mScene.invalidate();
    }

    /**
     * Applies label padding, sizes the container to the full display and centres the shadow pivot
     * on its content, then sets this view's size with room for the label, which triggers setSize's
     * layout.
     */
    public final void updateLayout() {

        Context context = mScene.getContext();
        Resources resources = context.getResources();

        int topPadding = resources.getDimensionPixelSize(R.dimen.wallpaper_preview_text_padding_top);
        int bottomPadding = resources.getDimensionPixelSize(R.dimen.wallpaper_preview_text_padding_bottom);
        mLabelImage.setPadding(0, topPadding, 0, bottomPadding);
        Point displaySizeIncludingBars = DisplayData.getDisplaySizeIncludingBars();

        // Does nothing while the display size is still unknown.
        if (displaySizeIncludingBars.x == 0 || displaySizeIncludingBars.y == 0) {
            return;
        }
        mWallpaperContainer.setSize(displaySizeIncludingBars.x, displaySizeIncludingBars.y);
        mWallpaperDropShadow.setContentSize(mWallpaperContainer.getWidth(), mWallpaperContainer.getHeight());

        Rect padding = mWallpaperDropShadow.getNinePatchPadding();
        // The pivot accounts for the nine-patch padding so it lands on the centre of the content,
        // not of the whole shadow.
        float pivotX = mWallpaperDropShadow.convertPxToPivotX(padding.left + mWallpaperDropShadow.getContentWidth() * 0.5f);
        float pivotY = mWallpaperDropShadow.convertPxToPivotY(padding.top + mWallpaperDropShadow.getContentHeight() * 0.5f);
        mWallpaperDropShadow.setPivotPoint(pivotX, pivotY);

        // The overlay is fit to the container width with unbounded height.
        mOverlayBottom.setSizeToFit(mWallpaperContainer.getWidth(), Float.POSITIVE_INFINITY, false);
        setSize(displaySizeIncludingBars.x, displaySizeIncludingBars.y + mLabelImage.getHeight());
    }

    /**
     * With animation, a spring drives a value from 0 to 1 that interpolates between the current
     * position and the target; without it the position jumps immediately.
     */
    public final void updatePosition(Point3D position, boolean animation) {
        if (animation) {
            if (mZoomTask == null) {
                mStartPosition = new Point3D();
                mEndPosition = new Point3D();
                SpringDynamics springDynamics = new SpringDynamics(400, 1.1f);
                mZoomTask = new DynamicsTask<SpringDynamics>(springDynamics) {
                    @Override
                    public final void onUpdate(float value) {
                        Dynamics dynamics = getDynamics();
                        setPosition(MathUtil.lerp(mStartPosition.x, mEndPosition.x, dynamics.getValue()),
                                MathUtil.lerp(mStartPosition.y, mEndPosition.y, dynamics.getValue()),
                                MathUtil.lerp(mStartPosition.z, mEndPosition.z, dynamics.getValue()));
                    }
                };
            } else {
                // The existing task is removed before being re-added, so it is never scheduled
                // twice.
                mScene.removeTask(mZoomTask);
            }

            Dynamics dynamics = mZoomTask.getDynamics();
            dynamics.setValue(0);
            dynamics.setTarget(1);

            // The start is captured at the call, so an interrupted animation continues from
            // wherever the view currently is.
            Point3D startPosition = mStartPosition;
            float x1 = getX();
            float y = getY();
            float z = getZ();
            startPosition.x = x1;
            startPosition.y = y;
            startPosition.z = z;

            Point3D endPosition = mEndPosition;
            endPosition.x = position.x;
            endPosition.y = position.y;
            endPosition.z = position.z;

            mScene.addTask(mZoomTask);
            mScene.invalidate();
        } else {
            setPosition(position.x, position.y, position.z);
        }
    }

    /**
     * The stored offsets are kept unchanged, while the local copies may be overridden for this
     * placement.
     */
    public final void updateWallpaperOffsets(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;

        // Before Android N, an axis on which the image is smaller than the container is centred.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Center the wallpaper along an axis where it is smaller than the container
            if (mOriginalWidth < mWallpaperContainer.getWidth()) {
                offsetX = 0.5f;
            }
            if (mOriginalHeight < mWallpaperContainer.getHeight()) {
                offsetY = 0.5f;
            }
        }
        // Using the same anchor on image and container aligns them: 0 matches left or top edges, 1
        // right or bottom edges, 0.5 centres.
        Layouter.place(mWallpaperImage, offsetX, offsetY, mWallpaperContainer, offsetX, offsetY);
    }
}
