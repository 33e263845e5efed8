package com.cydevia.laguharrisj;

final class AppResources {
    private AppResources() {
    }

    static final class Styleable {
        /**
         * aapt sorts a styleable by attribute id; the names in attrs.xml keep the order that
         * AspectRatioImageView reads: 0 aspectScaleFrom, 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
