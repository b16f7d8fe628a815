/*
 * Decodes a Base64-encoded image, writes it as a JPEG into the public Pictures directory,
 * registers it in the media store and returns the written file. If the image cannot be decoded or
 * the directory cannot be created, an exception is thrown before any file is made.
 */
package de.solnebex.appear2media.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotUtils {

    private static final String LOG_TAG = "SCREENSHOT_UTILS";

    public static File saveScreenshot(Activity activityContext, String base64EncodedBitmap) throws Exception{

        Log.i(LOG_TAG, "Saving screenshot.");

        // hh is the 12-hour clock, so morning and evening times format alike; createTempFile below
        // adds a generated part, so the file names still differ.
        String dateFormatted = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss").format(new Date());

        // Invalid Base64 input makes decode throw IllegalArgumentException before the checks below
        // run.
        byte[] decodedBytes = Base64.decode(base64EncodedBitmap, Base64.DEFAULT);
        // Returns null when the bytes are not a decodable image; then no file is created.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        if (bitmap == null)
            throw new Exception("Could not decode the screenshot.");

        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // ensure that subdirectories exist
        if (!picturesDir.exists())
        {
            if (!picturesDir.mkdirs())
            {
                throw new Exception("Could not create directories, " + picturesDir.getAbsolutePath());
            }
        }
        File imageFile = File.createTempFile("screenshot-" + dateFormatted + "-",".jpg", picturesDir);

        OutputStream outStream = new FileOutputStream(imageFile, false);

        // Quality 100 is the highest JPEG quality. The stream is closed only if compress and flush
        // return without an exception.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        outStream.flush();
        outStream.close();

        // Save the name and details of the image in a ContentValues map.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Register the image in the media store.
        ContentResolver contentResolver = activityContext.getContentResolver();
        // The inserted row carries only the name, time, title and MIME type set above.
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Log.i(LOG_TAG, "Saved screenshot to " + imageFile.getAbsolutePath() + ".");
        return imageFile;
    }
}
