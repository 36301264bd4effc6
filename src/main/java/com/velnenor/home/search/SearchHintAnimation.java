package com.velnenor.home.search;

import com.velnenor.flix.util.Animation;

/**
 * Drives the hint circle of a {@link SwipeHintLayer}: each frame hands the animated value to the
 * layer, which reads it according to the animation it runs.
 */
final class SearchHintAnimation extends Animation {

    private final SwipeHintLayer mLayer;

    SearchHintAnimation(SwipeHintLayer layer) {
        super();
        mLayer = layer;
    }

    @Override
    public void onUpdate(float value, float delta) {
        mLayer.updateAnimationProgress(value);
    }
}
