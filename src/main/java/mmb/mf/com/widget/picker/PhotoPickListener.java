/*
 * Called with the view the menu was opened for and the chosen source.
 */
package mmb.mf.com.widget.picker;

import android.view.View;

/**
 * 照片来源：1 拍照，2 相册
 */
public interface PhotoPickListener {
    void onPick(View v, int pos);
}
