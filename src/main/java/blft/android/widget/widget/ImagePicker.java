/*
 * Starts the camera or the gallery for a result. When the host forwards the result, it turns it
 * into a bitmap, saves that as a JPEG in the cache directory and hands both to the callback. The
 * host activity must pass its onActivityResult calls to handleResult, and request codes 101 and
 * 102 tell the two sources apart.
 */
package blft.android.widget.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 功能：拍照或从相册选图，结果存为本地文件后回调
 */
public class ImagePicker {

    public static final int REQUEST_CAMERA = 101, REQUEST_GALLERY = 102;

    private final Activity activity;
    private final ImageResultCallback<Bitmap, String> callback;

    public ImagePicker(Activity activity, ImageResultCallback<Bitmap, String> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void takePhoto() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void pickFromGallery() {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
    }

    /** Another request's result or a cancelled one changes nothing. **/
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY || resultCode == Activity.RESULT_CANCELED) return;
        try {
            // Any result code other than OK or cancel ends up in onError, carrying that code,
            // through the catch below.
            if (resultCode != Activity.RESULT_OK) throw new IllegalStateException("result " + resultCode);
            // The camera returns a small thumbnail bitmap in the "data" extra. The gallery returns
            // a content URI, which is decoded from its stream.
            Bitmap bitmap = requestCode == REQUEST_CAMERA ? (Bitmap) data.getExtras().get("data")
                    : BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(data.getData()));

            // The timestamp gives each pick its own file name, so an earlier pick is not
            // overwritten.
            File file = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            callback.onResult(bitmap, file.getPath());
        } catch (Exception e) {
            callback.onError(resultCode, String.valueOf(e));
        }
    }
}
