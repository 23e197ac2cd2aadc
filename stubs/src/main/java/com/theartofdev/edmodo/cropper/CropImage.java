// Stand-in for the theartofdev (edmodo) Android Image Cropper's CropImage helper
// (com.theartofdev.edmodo.cropper.CropImage): only picking an image from a gallery-type source.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent that lets the user pick an image and reads the picked image back from the
 * result. The caller starts the intent with startActivityForResult and its own request code.
 */
public final class CropImage {

    private CropImage() {
    }

    /**
     * A chooser over every app that can hand back an image (ACTION_GET_CONTENT with type image/*).
     */
    public static Intent getPickImageChooserIntent(Context context) {
        // Gallery only; the library's chooser also lists camera apps.
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(galleryIntent, "Select source");
    }

    /**
     * The URI of the picked image: the data URI of the result intent, or null when the result
     * carries none.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        // The library returns the camera photo URI instead of null.
        return data != null ? data.getData() : null;
    }
}
