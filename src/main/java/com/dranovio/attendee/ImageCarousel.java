/*
 * Turns an array of image URLs into a slide show inside a given layout. Nothing is built until
 * start(), and each call builds and adds another one.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranovio.attendee.ui.SlideShowScrollView;
import com.dranovio.attendee.util.ImageLoader;

/**
 * A strip of photos in a container that moves on to the next photo every few seconds.
 */
final class ImageCarousel {

    private final LinearLayout container;
    private final Activity activity;
    private final String[] imageUrls;

    ImageCarousel(LinearLayout container, Activity activity, String[] imageUrls) {
        this.container = container;
        this.activity = activity;
        this.imageUrls = imageUrls;
    }

    void start() {
        SlideShowScrollView slideShow = new SlideShowScrollView(activity);
        // Each URL becomes one center-cropped slide, in array order. An empty array yields a slide
        // show with no slides.
        for (String url : imageUrls) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.loadImage(url, image);
            slideShow.addSlide(image);
        }
        // It fills the container in both directions and is started only after every slide is
        // added.
        container.addView(slideShow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        slideShow.startSlideShow();
    }
}
