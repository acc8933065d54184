/*
 * Part of the Android host stand-in: Robolectric 4.18.1 leaves ImageDecoder's file-descriptor
 * native of SDK 35 unshadowed, so ImageView.setImageURI with a file:// URI (the thumbnail lists)
 * would get no decoder. This shadow reads the file through Robolectric's stream decoder instead.
 * robolectric.properties registers it.
 */
package apphost;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

@Implements(value = ImageDecoder.class, minSdk = 28)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) {
        // The platform native takes length and preferAnimation into account; this shadow ignores
        // both.
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16 * 1024], source);
    }
}
