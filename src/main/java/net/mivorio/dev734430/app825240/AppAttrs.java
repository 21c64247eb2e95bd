package net.mivorio.dev734430.app825240;

/**
 * Hands on the app's styleables to the custom views that read their attributes by index.
 */
public final class AppAttrs {

    private AppAttrs() {
    }

    public static final class Styleable {

        /** Indices: 0 flags, 1 height ratio, 2 ratio parent, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
