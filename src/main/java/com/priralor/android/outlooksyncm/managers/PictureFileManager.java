/*
 * Runs a pick-or-capture, crop and store flow for photos, and also offers static bitmap and file
 * helpers. The constructor fixes two temporary file URIs in the app's external Pictures directory
 * and a thumbnail size. Results of the activities in this flow come back through
 * handleActivityResult. A REQUEST_SELECT_PICTURE result starts the system crop activity, which
 * writes to the cropped-file URI. A REQUEST_PICTURE_CROP result copies that file into the private
 * "photos" directory as <fileName>.jpg, notifies the OnTakePictureListener, and deletes both
 * temporary files.
 */
package com.priralor.android.outlooksyncm.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PictureFileManager {

    /**
     * Request codes matched in handleActivityResult; this class passes REQUEST_PICTURE_CROP to
     * startActivityForResult in performCrop.
     */
    public static final int REQUEST_PICTURE_CROP = 14;
    public static final int REQUEST_SELECT_PICTURE = 15;

    public static final String GROUP_PHOTO_ = "group_photo_";
    public static final String CONTACT_PHOTO_ = "contact_photo_";

    public static final String TAG = "PictureFileManager";

    public static final int MAX_FULL_HEIGHT = 720;
    public static final int MAX_FULL_WIDTH = 720;
    public static final int THUMBNAIL_SIZE_DP = 74;
    //Max size of thumbnail in pixels
    public static final int MAX_THUMBNAIL_WIDTH = 222;
    public static final int MAX_THUMBNAIL_HEIGHT = 222;
    //Default thumbnail body reducing percent ( 40% = 0.4f )
    public static final float DEFAULT_PADDING = (float)0.40;

    /**
     * File the crop activity is told to write its output to; handleActivityResult copies it into
     * the photos directory and then deletes it.
     */
    private Uri mCropedPicUri;
    /**
     * Where a camera capture is expected; handleActivityResult uses it as the crop source when the
     * selection result looks like a camera capture.
     */
    private Uri mPhotoUri;

    private Activity mActivity;
    /**
     * Base name of the stored photo, giving "picture.jpg" when the constructor gets a null or
     * empty name.
     */
    private String mFileName = "picture";
    private OnTakePictureListener mCallback;

    private int mWidth;
    private int mHeight;

    public interface OnTakePictureListener {
        void onTakePicture(Bitmap mBitmap, Uri pictureUri);
    }

    public PictureFileManager(Activity activity, String fileName) {
        mActivity = activity;
        if (fileName != null && fileName.length() > 0)
            mFileName = fileName;
        // thumbnail size in pixels, limited by the maximum thumbnail size
        final int THUMBNAIL_SIZE_PX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                THUMBNAIL_SIZE_DP, mActivity.getResources().getDisplayMetrics());
        // Example: 74 dp at density 3.0 is 222 px, exactly the cap; at density 4.0 it is 296 px,
        // which is capped to 222.
        mWidth = THUMBNAIL_SIZE_PX > MAX_THUMBNAIL_WIDTH ? MAX_THUMBNAIL_WIDTH : THUMBNAIL_SIZE_PX;
        mHeight = THUMBNAIL_SIZE_PX > MAX_THUMBNAIL_HEIGHT ? MAX_THUMBNAIL_HEIGHT : THUMBNAIL_SIZE_PX;
        final File exPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A failure to create the directory is only logged; construction continues.
        if (!exPath.exists()) {
            if (!exPath.mkdirs()) {
                Log.d(TAG, "failed to create directory");
            }
        }
        // Fixed file names, so every instance shares the same two temporary files and a new flow
        // overwrites the previous one.
        mPhotoUri = Uri.parse("file://" + exPath.getPath() + File.separator + "epim_temp_photo.jpg");
        mCropedPicUri = Uri.parse("file://" + exPath.getPath() + File.separator + "epim_croped_photo.jpg");
    }

    public void setSize(int width, int height) {
        // Only an upper bound of 222 is applied; smaller values, including zero or negative ones,
        // pass through unchanged.
        mWidth = width > MAX_THUMBNAIL_WIDTH ? MAX_THUMBNAIL_WIDTH : width;
        mHeight = height > MAX_THUMBNAIL_HEIGHT ? MAX_THUMBNAIL_HEIGHT: height;
    }

    public void setOnTakePictureListener(OnTakePictureListener listener) {
        mCallback = listener;
    }

    @SuppressLint("DefaultLocale")
    public static void copyFile(File sourceFile, File destFile)
            throws IOException {

        // transferTo copies the whole source from offset 0, and both channels are closed in the
        // finally block.
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();
        try {
            source.transferTo(0, source.size(), destination);
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Returns false and shows a toast when no activity handles the crop action; otherwise the
     * result arrives later with REQUEST_PICTURE_CROP.
     */
    public boolean performCrop(Uri photoUri, Uri cropedUri) {
        try {
            // Launch activity to crop/rotate the image
            WindowManager wm = mActivity.getWindowManager();
            Display d = wm.getDefaultDisplay();
            // The output is square, with its side equal to the screen width capped at 720: a
            // 1080-pixel-wide screen gives 720x720, and a 480-pixel-wide screen gives 480x480.
            int screenWidth = d.getWidth();
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(photoUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", screenWidth > MAX_FULL_WIDTH ? MAX_FULL_WIDTH : screenWidth);
            intent.putExtra("outputY", screenWidth > MAX_FULL_HEIGHT ? MAX_FULL_HEIGHT : screenWidth);
            // The crop activity writes its result into cropedUri, which handleActivityResult later
            // reads.
            intent.putExtra("output", cropedUri);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);

            intent.putExtra("noFaceDetection", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            mActivity.startActivityForResult(intent, REQUEST_PICTURE_CROP);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            // respond to users whose devices do not support the crop action
            Toast toast = Toast.makeText(mActivity, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT);
            toast.show();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scales the picture so its shorter side becomes 1.4 times the target, keeping the aspect
     * ratio, then cuts a centered window of the target size. Example: a 100x200 picture with a
     * 74x74 target scales to 103x207, and the window starts at (14, 66).
     */
    public static Bitmap cropBitmap(Bitmap pic, int width, int height) {
        Bitmap outBitmap = null;
        int w = pic.getWidth();
        int h = pic.getHeight();

        float padding = (float)1.4;
        if (h > w) {
            int scaledWidth = (int)(width * padding);
            int scaledHeight = (int)(height * ((float)h / w) * padding);
            Bitmap mBitmap = Bitmap.createScaledBitmap(pic, scaledWidth, scaledHeight, false);
            outBitmap = Bitmap.createBitmap(mBitmap, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
        } else if (h < w) {
            int scaledWidth = (int)(width * ((float)w / h) * padding);
            int scaledHeight = (int)(height * padding);
            Bitmap mBitmap = Bitmap.createScaledBitmap(pic, scaledWidth, scaledHeight, false);
            outBitmap = Bitmap.createBitmap(mBitmap, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
        } else {
            // A square input is scaled straight to the target size, without the 1.4 zoom margin.
            outBitmap = Bitmap.createScaledBitmap(pic, width, height, false);
        }
        return outBitmap;
    }

    @SuppressLint("DefaultLocale")
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // No intent counts as a camera capture. An intent without an action counts as a
                // capture only when it carries no data URI. An intent with an action counts as a
                // capture only when the action is ACTION_IMAGE_CAPTURE.
                boolean isCamera = false;
                Uri selectedImageUri = null;
                if (data != null) {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = data.getData() == null;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                } else {
                    isCamera = true;
                }
                if (isCamera) {
                    selectedImageUri = mPhotoUri;
                } else {
                    selectedImageUri = data == null ? null : data.getData();
                }

                File photoFile = new File(mCropedPicUri.getPath());
                try {
                    // Creates an empty file at the cropped path before the crop activity runs; a
                    // failure is only logged, and the crop is still launched.
                    photoFile.createNewFile();
                } catch (IOException e) {
                    Log.i(TAG, mCropedPicUri.toString() + " create ERROR!!!");
                    e.printStackTrace();
                }
                // The result of performCrop is ignored, so an OK selection result always returns
                // true.
                performCrop(selectedImageUri, mCropedPicUri);
                return true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled selection only removes the temporary capture file and returns false.
                if (deletePictureFile(mPhotoUri)) {
                    Log.i(TAG, "temp photo file deleted");
                }

            }
            return false;
        }
        else if (requestCode == REQUEST_PICTURE_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data != null ? data.getExtras() : null;
                File photoDir = mActivity.getDir("photos", Activity.MODE_PRIVATE);
                String photoFileName = mFileName + ".jpg";
                final File photoFile = new File(photoDir, photoFileName);
                Uri photoUri = Uri.fromFile(photoFile);
                try {
                    // A copy failure is only logged; the listener below is still notified with the
                    // target URI.
                    copyFile(new File(mCropedPicUri.getPath()), photoFile);
                } catch (IOException e) {
                    Log.i(TAG, "copyFile ERROR!!!");
                    e.printStackTrace();
                }
                if (mCallback != null) {
                    // The bitmap argument is null here; the listener receives the file URI of
                    // <fileName>.jpg in the photos directory.
                    mCallback.onTakePicture(null, photoUri);
                }

                // Both temporary files are removed once the cropped image has been copied.
                if (deletePictureFile(mCropedPicUri)) {
                    Log.i(TAG, "croped picture file deleted");
                }
                if (deletePictureFile(mPhotoUri)) {
                    Log.i(TAG, "temp photo file deleted");
                }
                return true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (deletePictureFile(mCropedPicUri)) {
                    Log.i(TAG, "croped picture file deleted");
                }
                if (deletePictureFile(mPhotoUri)) {
                    Log.i(TAG, "temp photo file deleted");
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Moves the old file into the photos directory as <fileName>.jpg and returns its URI, or null
     * when renameTo fails.
     */
    public static Uri renamePictureFile(Context context, String oldPictureFile, String fileName) {
        File photoDir = context.getDir("photos", Activity.MODE_PRIVATE);
        String photoFileName = fileName + ".jpg";
        final File photoFile = new File(photoDir, photoFileName);
        Uri photoUri = Uri.fromFile(photoFile);
        File oldFile = new File(oldPictureFile);
        if (oldFile.renameTo(new File(photoUri.getPath()))) {
            return photoUri;
        } else {
            Log.i(TAG, "Rename Picture File ERROR !!!");
            return null;
        }
    }

    /**
     * filePath is used as the base name, so "abc" becomes photos/abc.jpg. The passed-in channel is
     * closed by this method.
     */
    public static String copyPictureFile(Context context, String filePath, FileChannel channel) throws IOException  {
        File photoDir = context.getDir("photos", Activity.MODE_PRIVATE);
        String photoFileName = filePath + ".jpg";
        final File photoFile = new File(photoDir, photoFileName);
        FileChannel source = channel;
        FileChannel destination = new FileOutputStream(photoFile).getChannel();
        try {
            source.transferTo(0, source.size(), destination);
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        return photoFile.getAbsolutePath();
    }

    /**
     * Writes the bitmap as JPEG at quality 100. Errors are only printed, and the path is returned
     * even when the write failed.
     */
    public static String createPictureFile(Context context, String fileName, Bitmap mBitmap) {
        File photoDir = context.getDir("photos", Activity.MODE_PRIVATE);
        String photoFileName = fileName + ".jpg";
        FileOutputStream os = null;
        final File photoFile = new File(photoDir, photoFileName);
        try {
            os = new FileOutputStream(photoFile);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return photoFile.getAbsolutePath();
    }

    /**
     * Returns true for any non-null URI whether or not the delete succeeded, and false only for
     * null; the callers' log messages depend on this.
     */
    public static boolean deletePictureFile(Uri pictureFile) {
        if (pictureFile != null) {
            File tmpFile = new File(pictureFile.getPath());
            tmpFile.delete();
            return true;
        }
        return false;
    }

    public static boolean hasPictureFile(Uri pictureFile) {
        if (pictureFile != null) {
            File file = new File(pictureFile.getPath());
            return file.exists();
        }
        return false;
    }

    /**
     * The scale factor is the smaller of the two ratios, so the result fits in the box with its
     * aspect ratio kept. Example: 1000x500 into 200x200 gives min(0.2, 0.4) = 0.2, so 200x100. The
     * scaled image is then re-encoded as JPEG at quality 75 and decoded, and null is returned if
     * an exception occurs.
     */
    public static Bitmap scaleBitmap(Bitmap in_bitmap, int out_width, int out_height) {
        float scale_k;
        Bitmap out_bitmap = null;

        float in_width = in_bitmap.getWidth();
        float in_height = in_bitmap.getHeight();

        // in_width and in_height are floats, so these divisions keep their fractions instead of
        // truncating to zero.
        scale_k = Math.min(out_width / in_width, out_height / in_height);

        in_width = in_width * scale_k;
        in_height = in_height * scale_k;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            in_bitmap = Bitmap.createScaledBitmap(in_bitmap, (int) in_width, (int) in_height, true);
            in_bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

            out_bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos
                    .toByteArray()));

            baos.flush();
            baos.close();
            baos = null;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return out_bitmap;
    }

    /**
     * Draws an opaque circle centered in the bitmap, then draws the bitmap with SRC_IN so only
     * pixels inside the circle are kept and the rest stay transparent. The radius is half the
     * width, so a non-square picture is not fully covered.
     */
    public static Bitmap getRoundedBitmap(Bitmap pbm) {
        Bitmap output = Bitmap.createBitmap(pbm.getWidth(), pbm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // With SRC_IN only the circle's alpha matters, so this gray never appears in the output.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, pbm.getWidth(), pbm.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(pbm.getWidth() / 2, pbm.getHeight() / 2, pbm.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(pbm, rect, rect, paint);

        return output;
    }

}
