// Stand-in for the echodev Resizer library (me.echodev.resizer.Resizer): scales an image file so
// its longer side is the target length and writes it as a JPEG.
package me.echodev.resizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builder-style resizer: set the target length of the longer side, the JPEG quality, the output
 * folder and name and the source file, then read getResizedFile.
 */
public class Resizer {

    private int mTargetLength = 1080;
    private int mQuality = 80;
    private String mOutputFilename;
    private String mOutputDirPath;
    private File mSourceImage;

    public Resizer(Context context) {
        mOutputDirPath = context.getCacheDir().getAbsolutePath();
    }

    public Resizer setTargetLength(int targetLength) {
        mTargetLength = targetLength;
        return this;
    }

    public Resizer setQuality(int quality) {
        mQuality = quality;
        return this;
    }

    public Resizer setOutputFilename(String outputFilename) {
        mOutputFilename = outputFilename;
        return this;
    }

    public Resizer setOutputDirPath(String outputDirPath) {
        mOutputDirPath = outputDirPath;
        return this;
    }

    public Resizer setSourceImage(File sourceImage) {
        mSourceImage = sourceImage;
        return this;
    }

    /**
     * Decodes the source, scales it so the longer side equals the target length (keeping the
     * aspect ratio) and writes it as JPEG to outputDirPath/outputFilename.jpg.
     *
     * @throws IOException if the source cannot be decoded as an image or the output cannot be
     *                     written
     */
    public File getResizedFile() throws IOException {
        // Decode at the largest power-of-two reduction that still leaves the longer side at least
        // the target length, so a large photo is not held in memory at full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mSourceImage.getAbsolutePath(), options);
        int longerSide = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longerSide / (options.inSampleSize * 2) >= mTargetLength) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(mSourceImage.getAbsolutePath(), options);
        if (source == null) {
            throw new IOException("Cannot decode image " + mSourceImage);
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int targetWidth;
        int targetHeight;
        if (width >= height) {
            targetWidth = mTargetLength;
            targetHeight = Math.max(1, Math.round((float) height * mTargetLength / width));
        } else {
            targetHeight = mTargetLength;
            targetWidth = Math.max(1, Math.round((float) width * mTargetLength / height));
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);

        File dir = new File(mOutputDirPath);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        File output = new File(dir, mOutputFilename + ".jpg");
        FileOutputStream out = new FileOutputStream(output);
        try {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, mQuality, out)) {
                throw new IOException("Cannot write JPEG " + output);
            }
        } finally {
            out.close();
        }

        if (scaled != source) {
            scaled.recycle();
        }
        source.recycle();
        return output;
    }
}
