package com.velnenor.flix.components.viewwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.velnenor.flix.components.SceneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An Android view wrapped into the scene is drawn at its component's place and gets its taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewWrapperTest {

    @Test
    public void wrappedViewIsDrawnAndTappedWhereTheComponentIs() {
        SceneHost host = new SceneHost(400, 400, null);
        // As the home fragment does: a wrappers root attached to the scene view.
        ViewWrappersRoot root = new ViewWrappersRoot(host.mView.getContext());
        root.attachTo(host.mView);
        host.mScene.setViewWrappersRoot(root);

        Button button = new Button(host.mView.getContext());
        button.setBackgroundColor(Color.GREEN);
        final int[] clicks = new int[1];
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        ViewWrapper wrapper = new ViewWrapper(host.mScene, button, 120, 60);
        wrapper.setPosition(100, -100);
        host.mScene.addChild(wrapper);
        assertSame(wrapper, root.findViewWrapper(button));
        assertEquals(120, button.getWidth());
        assertEquals(60, button.getHeight());

        // Centred on (300, 100) in the view.
        Bitmap frame = host.draw();
        assertEquals(Color.GREEN, frame.getPixel(300, 100));
        assertEquals(Color.GREEN, frame.getPixel(245, 75));
        assertEquals(0, frame.getPixel(235, 100));

        host.tap(300, 100);
        SceneHost.idle(100);
        assertEquals(1, clicks[0]);
        // A tap beside it does not reach the view.
        host.tap(200, 100);
        SceneHost.idle(100);
        assertEquals(1, clicks[0]);

        // The view follows the component's visibility, and leaves the root with it.
        wrapper.setVisible(false);
        assertEquals(View.INVISIBLE, button.getVisibility());
        wrapper.setVisible(true);
        assertEquals(View.VISIBLE, button.getVisibility());
        host.mScene.removeChild(wrapper);
        assertNull(root.findViewWrapper(button));
    }
}
