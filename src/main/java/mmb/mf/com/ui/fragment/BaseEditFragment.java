/*
 * Gives editing pages a save button in the title bar, a one-field text dialog, a progress dialog,
 * image loading, and event posting on the default EventBus. setupView must have stored root before
 * initTitle runs. Only one input dialog is tracked at a time: getInputText reads the field of the
 * most recent showInputDialog.
 */
package mmb.mf.com.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import mmb.mf.com.momo.R;
import plugin.im.entity.entity.data.FragEvents;

/**
 * 功能：可编辑的页面，带保存按钮、输入框、加载框
 */
public abstract class BaseEditFragment extends BaseTitleFragment {

    private EditText input;
    private ProgressDialog loading;

    /** 显示保存按钮 **/
    protected void initTitle() {
        View save = root.findViewById(R.id.tv_title_save);
        save.setVisibility(View.VISIBLE);
        // The fragment is the save button's listener, so subclasses receive a save as an onClick
        // call for tv_title_save.
        save.setOnClickListener(this);
    }

    protected void showInputDialog(String text, String title, DialogInterface.OnClickListener ok) {
        input = new EditText(getActivity());
        input.setText(text);
        new AlertDialog.Builder(getActivity()).setTitle(title).setView(input)
                .setPositiveButton("确定", ok).setNegativeButton("取消", null).show();
    }

    protected String getInputText() {
        return input.getText().toString();
    }

    protected void showLoading(String message) {
        loading = ProgressDialog.show(getActivity(), null, message);
    }

    protected void dismissLoading() {
        // Does nothing if showLoading was never called.
        if (loading != null) loading.dismiss();
    }

    /** url is a local file path or an http(s) address; empty shows the placeholder only. **/
    protected void loadImage(String url, int placeholder, int size, ImageView view) {
        // Anything not starting with http is taken as a file path. The same size is used for width
        // and height, and the image is then centre-cropped to fill that square.
        Uri uri = TextUtils.isEmpty(url) ? null : url.startsWith("http") ? Uri.parse(url) : Uri.fromFile(new File(url));
        Picasso.with(getActivity()).load(uri).placeholder(placeholder).resize(size, size).centerCrop().into(view);
    }

    protected void postEvent(FragEvents event) {
        EventBus.getDefault().post(event);
    }
}
