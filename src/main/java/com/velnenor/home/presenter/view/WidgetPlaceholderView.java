/*
 * Draws a translucent grey rounded rectangle as a widget placeholder, with a centred text label
 * rendered into a child image. Each setSize shrinks the requested size by a margin and rebuilds
 * the label bitmap at the new width, so resizing is what creates and refreshes the label.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;

public final class WidgetPlaceholderView extends Component {
    private final Image mLabelView;
    private final String mLabel;
    private final int mCornerRadius;
    /**
     * Reused on every draw to avoid allocating a rectangle per frame.
     */
    private final RectF mRectInstance;

    public WidgetPlaceholderView(Scene scene, String label) {
        super(scene);
        prepareForDrawing();
        mLabelView = new Image(scene);
        addChild(mLabelView);
        mLabel = label;
        // ARGB value: alpha 0x99 (153 of 255, about 60% opacity) over mid grey.
        getPaint().setColor(0x99666666);
        mCornerRadius = scene.getContext().getResources().getDimensionPixelSize(
                R.dimen.widget_placeholder_corner_radius);
        mRectInstance = new RectF();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Spans the size stored by setSize, which is already reduced by the margin.
        mRectInstance.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRectInstance, mCornerRadius, mCornerRadius, getPaint());
    }

    @Override
    public void setSize(float width, float height) {
        Context context = getScene().getContext();
        Resources resources = context.getResources();
        int viewHorizontalMargin = resources.getDimensionPixelSize(R.dimen.widget_placeholder_margin);
        int textViewPadding = resources.getDimensionPixelSize(R.dimen.widget_placeholder_text_view_padding);
        // The same margin is taken from both width and height: a 200 by 100 request with a 16
        // pixel margin stores 184 by 84.
        super.setSize((int) (width - viewHorizontalMargin), (int) (height - viewHorizontalMargin));

        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontalFadingEdgeEnabled(true);
        textView.setGravity(Gravity.CENTER);
        textView.setText(mLabel);
        // Limited to the reduced height so the text does not grow past the box.
        textView.setMaxHeight((int) (height - viewHorizontalMargin));
        textView.setPadding(textViewPadding, textViewPadding, textViewPadding, textViewPadding);

        // Uses getWidth after super.setSize, so the label matches the reduced width; every call
        // renders a new bitmap.
        mLabelView.setBitmap(Utils.createBitmapFromView(textView, (int) getWidth(), -1,
                Bitmap.Config.ARGB_4444));
    }
}
