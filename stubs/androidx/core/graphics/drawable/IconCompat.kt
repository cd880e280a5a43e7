// Stand-in for androidx.core's IconCompat, which no registry reached here serves:
// only the bitmap icon that BigPictureStyle hands to Android.
package androidx.core.graphics.drawable

import android.graphics.Bitmap

class IconCompat private constructor(val bitmap: Bitmap) {
    companion object {
        fun createWithBitmap(bitmap: Bitmap) = IconCompat(bitmap)
    }
}
