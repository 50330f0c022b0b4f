/** The widget's pictures are read pixel by pixel, so Robolectric draws real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.quamelia.android.energytank;

import org.robolectric.annotation.GraphicsMode;
