/*
 * Drives a TransferView inside a bare scene view hosted by a plain activity. Recording drop
 * targets are hung on components covering parts of the scene, and an icon is picked up with a
 * synthetic finger. Every call the view makes on targets, source and listener is logged into the
 * shared mCalls list. Tests read that log through calls(), which also empties it, so each
 * assertion sees only what happened since the previous check. Each touch goes through the scene
 * view and is followed by a drawn frame, and time moves on only when idle is called on the main
 * looper.
 */
package com.velnenor.home.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.data.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The drag and drop rules of {@link TransferView}: which drop target is asked, in which order it
 * hears of the drag, and how a transfer ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class TransferViewTest {

    /**
     * Scene size in pixels. addTarget and addIcon divide positions by these to get the fractions
     * Layouter.place takes, so 300 across becomes 0.75.
     */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 600;

    private SceneView mView;
    private Scene mScene;
    private TransferView mTransferView;
    /**
     * Shared by every recorder below, in the order the calls arrive; calls() empties it after each
     * look.
     */
    private final List<String> mCalls = new ArrayList<>();
    /**
     * Set only on ACTION_DOWN and reused for every later event, so moves and the lift carry the
     * down time of their own gesture.
     */
    private long mDownTime;

    /** A drop target that writes down what it is told. */
    private final class RecordingTarget implements DropTarget {
        final String mName;
        /**
         * Returned from yield; a test flips it between moves to make this target give the drag to
         * the next one.
         */
        boolean mYield;
        /**
         * Handed back through the drop callback; the first test checks that the source receives
         * this very object.
         */
        DropEvent mDropEvent;

        RecordingTarget(String name) {
            mName = name;
        }

        @Override
        public void drop(Transferable transferable, int action, Image transferImage,
                DropCallback callback) {
            // The action passed to startTransfer shows up here, so a transfer started with 4 logs
            // as drop4.
            mCalls.add(mName + ".drop" + action);
            // The callback runs before drop returns, so the source hears of completion during the
            // same ACTION_UP touch.
            callback.dropFinished(1, mDropEvent);
        }

        @Override
        public boolean enter(Transferable transferable, Image transferImage, TransferEvent event) {
            mCalls.add(mName + ".enter");
            // Always accepting, so which target holds the drag depends only on position,
            // precedence and yield.
            return true;
        }

        @Override
        public void over(Transferable transferable, TransferView transferView,
                TransferEvent event) {
            mCalls.add(mName + ".over");
        }

        @Override
        public boolean yield(TransferEvent event) {
            return mYield;
        }

        @Override
        public void exit(Image transferImage) {
            mCalls.add(mName + ".exit");
        }
    }

    /** The dragged thing: an icon-sized picture of a component in the scene. */
    private final class TestTransferable implements Transferable {
        final Component mComponent;
        final int mRowSpan;
        final boolean mHinting;
        Bitmap mDropHint;

        TestTransferable(Component component, int rowSpan, boolean hinting) {
            mComponent = component;
            mRowSpan = rowSpan;
            mHinting = hinting;
        }

        @Override
        public Component getComponent() {
            return mComponent;
        }

        @Override
        public Item getItem() {
            return null;
        }

        @Override
        public float getWorldZ() {
            return mComponent.getWorldZ();
        }

        @Override
        public Bitmap getBitmap() {
            // Built 48 pixels wide and 48 per row, so a two-row item gives a 48 by 96 picture. It
            // is solid red so the drop hint test can look for leftover red.
            Bitmap bitmap = Bitmap.createBitmap(48, 48 * mRowSpan, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            return bitmap;
        }

        @Override
        public Image getImage() {
            return null;
        }

        @Override
        public float getImageScaling() {
            return 1f;
        }

        @Override
        public boolean bitmapContainsIconOnly() {
            return true;
        }

        @Override
        public boolean bitmapHasPadding() {
            return false;
        }

        @Override
        public boolean supportsHinting() {
            // The last test passes both values and expects a drop hint only when this is true.
            return mHinting;
        }

        @Override
        public void setDropHintBitmap(Bitmap dropHintBitmap) {
            mDropHint = dropHintBitmap;
        }

        @Override
        public Bitmap getDropHintBitmap() {
            return mDropHint;
        }

        @Override
        public void setIsCancellable() {
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        public int getColSpan() {
            return 1;
        }

        @Override
        public int getRowSpan() {
            return mRowSpan;
        }
    }

    /** A drag source that writes down how its transfers end. */
    private final class RecordingSource implements DragSource {
        /**
         * The drop event passed on completion, compared by identity with the target's mDropEvent.
         */
        DropEvent mCompleted;
        /**
         * Returned on cancel. It is null in the second half of the cancel test, where the picture
         * is expected to be gone at once.
         */
        DropLocation mBackTo;

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            mCalls.add("source.completed");
            mCompleted = event;
        }

        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            mCalls.add("source.canceled");
            return mBackTo;
        }
    }

    /** Writes down what the transfer view tells its listeners. */
    private final TransferView.TransferViewListener mListener =
            new TransferView.TransferViewListener() {
                @Override
                public void onTransferStart(Transferable transferable) {
                    mCalls.add("listener.start");
                }

                @Override
                public void onTransferEnd() {
                    mCalls.add("listener.end");
                }

                @Override
                public void onTransferDropAnimationFinished() {
                    mCalls.add("listener.animationFinished");
                }

                @Override
                public void onTransferDragStarted(Transferable transferable) {
                    mCalls.add("listener.dragStarted");
                }
            };

    @Before
    public void setUp() {
        // The activity only hosts the scene view; setup takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new SceneView(activity);
        mView.setSceneViewWidth(WIDTH);
        mView.setSceneViewHeight(HEIGHT);
        activity.setContentView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Runs every task pending on the main looper before the scene is read.
        idle(0);
        mScene = mView.getScene();
        mTransferView = new TransferView(mScene);
        mTransferView.addTransferListener(mListener);
    }

    /** A drop target component with the given id over the given part of the scene. */
    private Component addTarget(int id, DropTarget target, float left, float top, float width,
            float height) {
        Component component = new Component(mScene);
        component.setId(id);
        component.setSize(width, height);
        // The target rides on the component as a property under this key. The id set above
        // separates desktop, open folder and delete zone in the precedence the tests expect.
        component.setProperty("DropTarget.DropTarget", target);
        mScene.addChild(component);
        // Anchor 0,0 puts the component's top-left on the given point; for example, a folder
        // target at 0,0 with width 200 covers the left half of the scene.
        Layouter.place(component, 0f, 0f, mScene, left / WIDTH, top / HEIGHT);
        return component;
    }

    /** An icon in the scene that can be picked up. */
    private Component addIcon(float centreX, float centreY) {
        Component icon = new Component(mScene);
        icon.setSize(48, 48);
        mScene.addChild(icon);
        // Anchor 0.5,0.5 centres the 48-pixel icon on the point, so an icon at 200,200 spans 176
        // to 224 on both axes.
        Layouter.place(icon, 0.5f, 0.5f, mScene, centreX / WIDTH, centreY / HEIGHT);
        // The transfer view is above everything else in the scene.
        mScene.addChild(mTransferView);
        return icon;
    }

    private static void idle(long millis) {
        // Zero or less runs only what is already due. A positive value also moves the looper clock
        // forward, so delayed work and animations advance.
        if (millis <= 0) {
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    private void draw() {
        // A fresh bitmap each frame; nothing here reads its pixels back.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
    }

    /** A touch event through the scene view, followed by a frame. */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
        draw();
    }

    /** The calls written down since the last look, a repeated call once. */
    private List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (String call : mCalls) {
            // Only adjacent duplicates collapse: a, a, b, a becomes a, b, a. A target that hears
            // over on several moves is counted once, while a later return to it still shows.
            if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(call)) {
                calls.add(call);
            }
        }
        // Clearing here means each assertion sees only the calls made since the previous calls().
        mCalls.clear();
        return calls;
    }

    /** Picks up the icon with a finger on it and draws the first frame of the transfer. */
    private void pickUp(DragSource source, Transferable transferable, float x, float y) {
        // The scene is drawn once before the finger goes down, so the first touch lands on a drawn
        // scene.
        draw();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The transfer begins while the finger is down; the action 4 is what later reaches drop.
        mTransferView.startTransfer(source, 4, transferable);
        draw();
        // A move on the same spot gives the view its first look at what lies under the finger;
        // after pickUp, the first test already sees desktop.enter and desktop.over.
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    @Test
    public void targetsAreAskedInPrecedenceAndHearOfTheDragInOrder() {
        RecordingTarget desktop = new RecordingTarget("desktop");
        RecordingTarget folder = new RecordingTarget("folder");
        // The desktop covers the whole scene and the open folder its left half, so x 300 is over
        // the desktop only and x 100 is over both.
        addTarget(R.id.desktop, desktop, 0, 0, WIDTH, HEIGHT);
        addTarget(R.id.open_folder, folder, 0, 0, WIDTH / 2f, HEIGHT);
        Component icon = addIcon(300, 300);
        RecordingSource source = new RecordingSource();
        TestTransferable transferable = new TestTransferable(icon, 1, false);

        pickUp(source, transferable, 300, 300);
        assertTrue(mTransferView.isInTransfer());
        assertTrue(mTransferView.isOurTransfer(source));
        assertTrue(mTransferView.isOurTransfer(desktop));
        assertEquals(List.of("listener.start", "desktop.enter", "desktop.over"), calls());

        // Over the open folder, which comes first, the desktop is left before the folder hears
        // of the drag.
        touch(MotionEvent.ACTION_MOVE, 100, 300);
        // Both moves stay inside the folder's half, and the calls are checked only after the
        // second.
        touch(MotionEvent.ACTION_MOVE, 110, 300);
        assertEquals(List.of("desktop.exit", "folder.enter", "folder.over"), calls());

        // A target that gives way lets the next one have the drag.
        folder.mYield = true;
        touch(MotionEvent.ACTION_MOVE, 100, 300);
        assertEquals(List.of("folder.exit", "desktop.enter", "desktop.over"), calls());

        // Lifting the finger drops on the current target, which completes the transfer.
        desktop.mDropEvent = new DropEvent(false, 4, true);
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertEquals(List.of("desktop.drop4", "source.completed", "listener.end"), calls());
        // The event the target gave its callback reaches the source unchanged.
        assertSame(desktop.mDropEvent, source.mCompleted);
        assertFalse(mTransferView.isInTransfer());
        assertFalse(mTransferView.isOurTransfer(desktop));
        // No picture is left in the transfer view after a completed drop.
        assertEquals(0, mTransferView.getNbrChildren());
    }

    @Test
    public void droppingWhereNoTargetTakesItAnimatesBackToTheSource() {
        RecordingTarget desktop = new RecordingTarget("desktop");
        // A target that always yields acts as if it were absent, so no enter is ever logged for
        // it.
        desktop.mYield = true;
        addTarget(R.id.desktop, desktop, 0, 0, WIDTH, HEIGHT);
        Component icon = addIcon(200, 200);
        RecordingSource source = new RecordingSource();
        // 176 is the icon's top and left edge: the centre 200 less half of 48.
        source.mBackTo = new DropLocation(176, 176, 0, 1f);

        pickUp(source, new TestTransferable(icon, 1, false), 200, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 400);
        touch(MotionEvent.ACTION_UP, 250, 400);
        // The source is asked where to go back to; the picture has not left yet, as the child
        // count below shows.
        assertEquals(List.of("listener.start", "source.canceled", "listener.end"), calls());
        // The picture flies back to where the source asked, and goes when it gets there.
        assertEquals(1, mTransferView.getNbrChildren());
        // Ten 50 ms steps, 500 ms of looper time in all, each with a frame, before the animation
        // is expected to have finished.
        for (int i = 0; i < 10; i++) {
            idle(50);
            draw();
        }
        assertEquals(List.of("listener.animationFinished"), calls());
        assertEquals(0, mTransferView.getNbrChildren());

        // A transfer cancelled over a target: the target is left and the source gets it back.
        desktop.mYield = false;
        pickUp(source, new TestTransferable(icon, 1, false), 200, 200);
        // Discards the pick-up's own calls, so only the cancel is checked.
        calls();
        // With nowhere to fly back to, the test expects the picture to be gone as soon as
        // cancelTransfer returns.
        source.mBackTo = null;
        mTransferView.cancelTransfer();
        assertEquals(List.of("desktop.exit", "source.canceled", "listener.end"), calls());
        assertFalse(mTransferView.isInTransfer());
        assertEquals(0, mTransferView.getNbrChildren());
    }

    @Test
    public void tallItemOverTheDeleteZoneByItsTopRowIsDropTargetThere() {
        RecordingTarget desktop = new RecordingTarget("desktop");
        RecordingTarget delete = new RecordingTarget("delete");
        addTarget(R.id.desktop, desktop, 0, 0, WIDTH, HEIGHT);
        // The delete zone is the top 40 pixels and lies over the desktop, which it takes
        // precedence over.
        addTarget(R.id.delete_dropzone, delete, 0, 0, WIDTH, 40);
        Component icon = addIcon(200, 300);
        // Twice as tall as wide, to match the two-row transferable made below.
        icon.setSize(48, 96);
        RecordingSource source = new RecordingSource();
        pickUp(source, new TestTransferable(icon, 2, false), 200, 300);
        // Eight 50 ms frames run before the picture's place on screen is read.
        for (int i = 0; i < 8; i++) {
            idle(50);
            draw();
        }
        // The finger is below the zone while the middle of the item's top row is in it.
        Image image = (Image) mTransferView.getChild(0);
        RectF rect = ComponentTransform.calculateComponentBoundingRectOnScreen(image);
        // For a two-row picture, the middle of its top row is a quarter of its height down; this
        // is how far that point sits above the finger.
        float topRowToFinger = 300 - (rect.top + rect.height() / 4);
        // Moving the finger here puts the top row's middle at y 20, inside the zone. For example,
        // a picture from y 252 to 348 has its top-row middle at 276, 24 above the finger, so the
        // finger goes to 44.
        float fingerY = 20 + topRowToFinger;
        // Guards that the finger itself stays below the zone, so only the item's top row can
        // explain the switch to the delete target.
        assertTrue(fingerY > 40);
        assertEquals(List.of("listener.start", "desktop.enter", "desktop.over"), calls());
        touch(MotionEvent.ACTION_MOVE, 200, fingerY);
        assertEquals(List.of("desktop.exit", "delete.enter", "delete.over"), calls());
    }

    @Test
    public void dropHintIsAnOutlineWithRoomForItsGlow() {
        addTarget(R.id.desktop, new RecordingTarget("desktop"), 0, 0, WIDTH, HEIGHT);
        Component icon = addIcon(200, 200);
        TestTransferable hinted = new TestTransferable(icon, 1, true);
        pickUp(new RecordingSource(), hinted, 200, 200);
        Bitmap hint = hinted.getDropHintBitmap();
        assertNotNull(hint);
        // The margin is two density-independent pixels rounded up: 2 at density 1 or 3 at density
        // 1.5, which gives a 52 or 54 pixel square around the 48-pixel picture.
        int padding = (int) Math.ceil(2f * mScene.getContext().getResources()
                .getDisplayMetrics().density);
        assertEquals(48 + 2 * padding, hint.getWidth());
        assertEquals(48 + 2 * padding, hint.getHeight());
        // The outline glows in the drop hint colour along the edge of the picture; nothing of
        // the picture's own colour is left.
        int hintColour = mScene.getContext().getColor(R.color.drop_hint_color) & 0xFFFFFF;
        // The first column inside the margin, halfway down, is the picture's left edge. Each
        // colour channel there is compared with the hint colour to within 2, with alpha masked
        // off.
        int edge = hint.getPixel(padding, hint.getHeight() / 2);
        assertTrue(Integer.toHexString(edge), Color.alpha(edge) > 0);
        assertEquals(Color.blue(hintColour), Color.blue(edge), 2);
        assertEquals(Color.green(hintColour), Color.green(edge), 2);
        assertEquals(Color.red(hintColour), Color.red(edge), 2);
        boolean red = false;
        for (int x = 0; x < hint.getWidth(); x++) {
            // Masking off alpha compares colour only; any pure red pixel on the middle row would
            // be the transferable's own picture showing through.
            red |= (hint.getPixel(x, hint.getHeight() / 2) & 0xFFFFFF) == 0xFF0000;
        }
        assertFalse(red);

        // A transferable that wants no hint gets none.
        mTransferView.cancelTransfer();
        // The earlier transfer was cancelled first, so this pickUp starts a fresh one.
        TestTransferable plain = new TestTransferable(icon, 1, false);
        pickUp(new RecordingSource(), plain, 200, 200);
        assertNull(plain.getDropHintBitmap());
    }
}
