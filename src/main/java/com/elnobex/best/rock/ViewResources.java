package com.elnobex.best.rock;

/**
 * The view's name for the styleable that aapt writes into R.
 */
final class ViewResources {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
