/*
 * Small stand-in for the image-zoom view library the PDF view was written against. It holds only
 * the members the PDF view calls.
 */
package it.sephiroth.android.library.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * A drawable that shows a bitmap and hands it out.
 */
public interface IBitmapDrawable {

    Bitmap getBitmap();
}
