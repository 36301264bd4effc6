/*
 * Provides debugging helpers for components. It logs the component tree through Logx and hands out
 * rising debug ids. It draws overlays on a Canvas: the culling area, a size fill, padding and
 * inner-margin bands, a border, the name and a pivot cross. It also finds the first stack frame
 * outside the package. Every drawing helper shares one static Paint, so each sets style and color
 * before drawing instead of relying on state left by an earlier call. The per-component instance,
 * reached as component.mDebug, supplies the border color and name flag read by renderDebug.
 */
package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.debug.Logx;

/**
 * This is a class for internal use in the component package.
 * Static methods for debugging and some data.
 */
public final class ComponentDebug {

    /**
     * Next id to hand out: the first call to getNextDebugId returns 10000, the next 10001.
     */
    private static int sCurrentDebugId = 10000;
    private static final Paint sPaint = new Paint();

    /** True if names of all components should be drawn by default. */
    private static boolean sRenderNames;

    /** True if pivot points should be drawn by default. */
    private static boolean sRenderPivotPoints = true;
    /**
     * True if borders should be drawn by default for all components.
     */
    static boolean sDebugRenderAllBorders;

    static {
        // The text size also sets the ascent and descent that renderDebug reads to place a name's
        // baseline.
        sPaint.setTextSize(26);
        sPaint.setAntiAlias(true);
    }

    protected final Component mComponent;
    protected int mBorderColor;
    protected Throwable mComponentOriginTrace;
    protected boolean mRenderName;
    protected boolean mRenderBorders;
    protected boolean mRenderCullingArea;

    public ComponentDebug(Component component) {
        mComponent = component;
    }

    /**
     * Depth-first walk that logs one line per component when sb is non-null and condition is null
     * or true, then returns the running count. A child is entered only if it is visible or
     * forceCheckInvisible is set, and not culled or checkCulled is set. Despite its name, minDepth
     * is the depth limit: children are visited only while depth is below it.
     */
    private static int countTree(
            Component component,
            boolean forceCheckInvisible,
            boolean checkCulled,
            boolean printLongDescription,
            int minDepth,
            int depth,
            DebugCondition condition,
            int amount,
            String alpha,
            StringBuilder sb
    ) {
        if (sb != null) {
            if (condition == null || condition.evaluate()) {
                // One builder is reused by the whole recursion, so it is cleared here and holds
                // only the current line.
                sb.setLength(0);
                for (int i = 0; i < depth; i++) {
                    sb.append("  ");
                }
                boolean visible = component.isVisible();
                boolean culled = component.isCulled();
                // Hidden components are wrapped in parentheses and culled ones in brackets, opened
                // and closed in mirrored order. A hidden, culled child at depth 1 logs as "
                // ([name])".
                if (!visible) {
                    sb.append('(');
                }
                if (culled) {
                    sb.append('[');
                }
                if (printLongDescription) {
                    sb.append(component.toLongString());
                } else {
                    sb.append(component);
                }
                if (culled) {
                    sb.append(']');
                }
                if (!visible) {
                    sb.append(')');
                }
                Logx.Short.i(sb.toString());
            }
        }
        if (depth < minDepth) {
            int numChildren = component.getNbrChildren();
            for (int i = 0; i < numChildren; i++) {
                Component child = component.getChild(i);
                if ((forceCheckInvisible || child.isVisible()) && (checkCulled || !child.isCulled())) {
                    // The count is threaded through each child call rather than summed afterwards,
                    // so each call adds exactly one for its own component.
                    amount = countTree(
                            child,
                            forceCheckInvisible,
                            checkCulled,
                            printLongDescription,
                            minDepth,
                            depth + 1, // use increased depth
                            condition,
                            amount,
                            alpha,
                            sb
                             );
                }
            }
        }
        // Counts this component on top of its subtree. For a root with two leaf children, the
        // first leaf returns 1, the second returns 2, and the root returns 3.
        return amount + 1;
    }

    /**
     * Get a new unique debug id for use in debugging, for example the names of components.
     *
     * @return Id.
     */
    public static synchronized int getNextDebugId() {
        // Synchronized so two threads cannot read the same value before the post-increment.
        int id = sCurrentDebugId++;
        return id;
    }

    /**
     * Print the scene tree, with id and component type.
     * @param root Component to print.
     */
    public static void printTree(Component root) {
        StringBuilder sb = new StringBuilder();
        Logx.Short.i("Printing scene tree:");
        // Every flag is enabled and the depth is unlimited, so hidden and culled components are
        // all logged with their long description.
        int amount = ComponentDebug.countTree(root, true, true, true, Integer.MAX_VALUE, 0, null, 0, null, sb);
        Logx.Short.i("");
        Logx.Short.i("Component count: " + amount);
    }

    protected static void renderCullingArea(Component component, Canvas canvas) {
        float l, t, r, b;
        // Without a culling area, the whole canvas size from the origin is used.
        if (component.mCullingArea != null) {
            l = component.mCullingArea.left;
            t = component.mCullingArea.top;
            r = component.mCullingArea.right;
            b = component.mCullingArea.bottom;
        } else {
            l = 0;
            t = 0;
            r = canvas.getWidth() + l;
            b = canvas.getHeight() + t;
        }
        // The culling area is drawn in the frame where the component sits at its drawn position;
        // the translation is undone at the end so later drawing on this canvas is not offset.
        canvas.translate(-component.getDrawnLeft(), -component.getDrawnTop());
        sPaint.setStyle(Paint.Style.FILL);

        // Translucent fill first, then a 16-unit black frame and a 4-unit white frame, each
        // centered on the area's edges.
        sPaint.setColor(0x3fff00ff);
        canvas.drawRect(l, t, r, b, sPaint);

        sPaint.setColor(0xff000000);
        canvas.drawRect(l - 8, t - 8, r + 8, t + 8, sPaint);
        canvas.drawRect(l - 8, b - 8, r + 8, b + 8, sPaint);
        canvas.drawRect(l - 8, t + 8, l + 8, b - 8, sPaint);
        canvas.drawRect(r - 8, t + 8, r + 8, b - 8, sPaint);

        sPaint.setColor(0xffffffff);
        canvas.drawRect(l - 2, t - 2, r + 2, t + 2, sPaint);
        canvas.drawRect(l - 2, b - 2, r + 2, b + 2, sPaint);
        canvas.drawRect(l - 2, t + 2, l + 2, b - 2, sPaint);
        canvas.drawRect(r - 2, t + 2, r + 2, b - 2, sPaint);

        canvas.translate(component.getDrawnLeft(), component.getDrawnTop());
    }

    /**
     * Draws in the component's local frame, from (0,0) to (mWidth,mHeight).
     */
    protected static void renderDebug(Component component, Canvas canvas) {
        float cw = component.mWidth;
        float ch = component.mHeight;

        renderFilledRect(canvas, 0, 0, cw, ch, 0x0fff0000);
        // Padding is shown as a band outside the component rectangle. The inner margin below is a
        // band inside it.
        if (component.mPadding != null) {
            renderFilledBorder(
                    canvas,
                    cw,
                    ch,
                    -component.mPadding.left,
                    -component.mPadding.top,
                    cw + component.mPadding.right,
                    ch + component.mPadding.bottom,
                    0x3f0000ff);
        }
        if (component.mInnerMargin != null) {
            renderFilledBorder(
                    canvas,
                    cw,
                    ch,
                    component.mInnerMargin.left,
                    component.mInnerMargin.top,
                    cw - component.mInnerMargin.right,
                    ch - component.mInnerMargin.bottom,
                    0x3f00ff00);
        }
        // Alpha is forced to 0xaf while the RGB comes from the debug object, or 0xffff00 when
        // there is none. For example, 0xff00ff00 becomes 0xaf00ff00.
        int color = 0xaf000000 | ((component.mDebug != null ? component.mDebug.mBorderColor : 0xffff00) & 0x00ffffff);
        sPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline; the rectangle stops one unit short so the right
        // and bottom lines fall inside the size.
        sPaint.setStrokeWidth(0);
        sPaint.setColor(color);
        canvas.drawRect(0, 0, cw - 1, ch - 1, sPaint);

        boolean renderName = sRenderNames || (component.mDebug != null && component.mDebug.mRenderName);
        if (renderName) {
            // The name is drawn twice, black shifted by one unit and then light green, giving a
            // drop shadow. The baseline at the text height keeps the glyphs below the top edge.
            float textHeight = sPaint.descent() - sPaint.ascent();
            sPaint.setColor(0xff000000);
            String name = component.getName() != null ? component.getName() : component.toShortString();
            canvas.drawText(name, 4, textHeight + 1, sPaint);
            sPaint.setColor(0xff7fff7f);
            canvas.drawText(name, 3, textHeight + 0, sPaint);
        }
        if (sRenderPivotPoints) {
            // Half-length of the pivot cross arms is 0.5% of the canvas height, truncated: 1920
            // gives 9. With pivot 0.5 on a 200-wide component, the vertical arm is centered at
            // x=100.
            int s = (int) (canvas.getHeight() * 0.005f);
            renderFilledRect(canvas,
                    component.mPivotX * component.getWidth() - s,
                    component.mPivotY * component.getHeight() - 1,
                    component.mPivotX * component.getWidth() + s,
                    component.mPivotY * component.getHeight() + 1,
                    0xffff7fff);
            renderFilledRect(canvas,
                    component.mPivotX * component.getWidth() - 1,
                    component.mPivotY * component.getHeight() - s,
                    component.mPivotX * component.getWidth() + 1,
                    component.mPivotY * component.getHeight() + s,
                    0xffff7fff);
        }
    }

    protected static void renderFilledBorder(Canvas canvas, float cw, float ch, float l, float t, float r,
            float b, int color) {
        Paint p = sPaint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        // The min/max pairs make this work whether the second rectangle lies outside or inside the
        // component. With padding left 10, l=-10 gives a band from -10 to 0. With inner margin
        // left 10, l=10 gives a band from 0 to 10.
        float l1 = Math.min(l, 0);
        float l2 = Math.max(l, 0);
        float t1 = Math.min(t, 0);
        float t2 = Math.max(t, 0);
        float r1 = Math.min(r, cw);
        float r2 = Math.max(r, cw);
        float b1 = Math.min(b, ch);
        float b2 = Math.max(b, ch);
        // The side bands span the full height, while the top and bottom bands span only from l2 to
        // r1, so translucent corners are not painted twice.
        canvas.drawRect(l1, t1, l2, b2, p); // Left
        canvas.drawRect(r1, t1, r2, b2, p); // Right
        canvas.drawRect(l2, t1, r1, t2, p); // Top
        canvas.drawRect(l2, b1, r1, b2, p); // Bottom
    }

    protected static void renderFilledRect(Canvas canvas, float l, float t, float r, float b, int color) {
        Paint p = sPaint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        canvas.drawRect(l, t, r, b, p);
    }

    public final StackTraceElement getComponentOrigin() {
        // Returns null when no trace was stored or when every frame after the first belongs to the
        // package.
        if (mComponentOriginTrace != null) {
            StackTraceElement[] stack = mComponentOriginTrace.getStackTrace();
            // Skip the first element and return the first caller outside the flix package
            for (int i = 1; i < stack.length; i++) {
                StackTraceElement traceElement = stack[i];
                if (!traceElement.getClassName().startsWith("com.velnenor.flix")) {
                    return traceElement;
                }
            }
        }
        return null;
    }

    public final boolean isRenderingBorders() {
        return mRenderBorders;
    }

    public final boolean isRenderingCullingArea() {
        return mRenderCullingArea;
    }

    /**
     * Condition used when printing the tree.
     */
    public static interface DebugCondition {
        /**
         * Decide whether the current line of the tree is printed.
         * @return True if the line should be printed
         */
        boolean evaluate();
    }

}
