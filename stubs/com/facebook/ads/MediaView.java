/*
 * Stand-in for Facebook Audience Network's media view (com.facebook.ads.MediaView), an ad
 * service. It shows no media.
 */
package com.facebook.ads;

/**
 * Shows the video or image of an ad.
 */
public class MediaView {

    /**
     * The player of the ad's video.
     */
    public final VideoController e = new VideoController();

    public static final class VideoController {

        public final VideoRenderer c = new VideoRenderer();

        /**
         * Pauses the video; there is none with the stand-in.
         */
        public void pause() {
        }
    }

    public static final class VideoRenderer {

        /**
         * Releases the renderer; there is nothing to release with the stand-in.
         */
        public void k() {
        }
    }
}
