/*
 * Receives a picked image with its saved path, or an error code with a message.
 */
package blft.android.widget.widget;

/**
 * 图片选择结果：B 为图片，U 为其本地文件地址
 */
public interface ImageResultCallback<B, U> {

    void onResult(B bitmap, U url);

    void onError(int code, String msg);
}
