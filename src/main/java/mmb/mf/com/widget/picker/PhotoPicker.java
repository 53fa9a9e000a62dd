/*
 * Shows a two-item menu for choosing the photo source and reports the choice together with the
 * anchor view.
 */
package mmb.mf.com.widget.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 功能：选择照片来源的菜单，拍照回调 1，相册回调 2，取消不回调
 */
public class PhotoPicker {

    public static void show(Activity activity, final View anchor, final PhotoPickListener listener) {
        new AlertDialog.Builder(activity).setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item indices start at 0, so adding 1 gives 1 for the camera and 2 for the
                // gallery.
                listener.onPick(anchor, which + 1);
            }
        }).setNegativeButton("取消", null).show();
    }
}
