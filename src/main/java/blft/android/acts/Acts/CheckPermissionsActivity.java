/*
 * Gates the photo features on the camera and image-storage permissions; subclasses call
 * checkPermissions and go on only when it returns true.
 */
package blft.android.acts.Acts;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：检查拍照、读取相册的权限，没有时向系统申请
 */
public class CheckPermissionsActivity extends Activity {

    public boolean checkPermissions() {
        String storage = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        List<String> missing = new ArrayList<>();
        for (String permission : new String[] { Manifest.permission.CAMERA, storage })
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);

        if (missing.isEmpty()) return true;
        // Only the missing permissions are requested, all in one request with code 1. A false
        // return means the answer arrives later through the activity's permission callback, so the
        // caller has to try again after that.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 1);
        return false;
    }
}
