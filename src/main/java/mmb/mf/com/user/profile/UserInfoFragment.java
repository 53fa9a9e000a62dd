/*
 * Collects real-name verification data: name, age and a photo. setUser and setRealInfo must be
 * called before the view is created, because setRealInfo fills fieldValues and setupView reads the
 * user's gender and realInfo's age. Edits go into fieldValues, indexed in step with fieldKeys.
 * Saving needs a photo picked on this screen; it is uploaded first, its URL replaces the photo
 * value, and handler message 11 runs submitRealInfo, which checks the three required fields and
 * posts every key and value plus gender.
 */
package mmb.mf.com.user.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import blft.android.acts.Acts.CheckPermissionsActivity;
import blft.android.widget.widget.ImagePicker;
import blft.android.widget.widget.ImageResultCallback;

import com.bigkoo.pickerview.OptionsPickerView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import common.base.lib.support.upload.QiniuUploader;
import common.base.lib.support.http.ApiCallback;
import common.base.lib.support.http.ApiClient;

import java.util.HashMap;

import mmb.mf.com.widget.picker.OptionPicker;
import mmb.mf.com.widget.picker.PhotoPickListener;
import mmb.mf.com.widget.picker.PhotoPicker;
import mmb.mf.com.ui.fragment.BaseEditFragment;
import mmb.mf.com.momo.R;

import org.json.JSONObject;

import plugin.im.entity.entity.data.FragEvents;
import plugin.im.entity.entity.data.entity.UserEntity;
import plugin.im.entity.entity.data.struct.BaseResult;
import plugin.im.entity.entity.data.struct.RealResult;

/**
 * 登记个人信息：姓名，年龄，相册
 */
public class UserInfoFragment extends BaseEditFragment implements ImageResultCallback<Bitmap, String> {

    private UserEntity user;                  //用户信息
    /**
     * setupView calls getAge on this when age is empty, which it is on the first view, so it must
     * be set before the view is created.
     */
    private RealResult.RealInfo realInfo;     //实名信息

    private ImagePicker imagePicker;
    private QiniuUploader uploader;

    private OptionPicker optionPicker;
    private TextView nameText, genderText, ageText;
    private ImageView photoView;

    /**
     * age keeps a picked age across view recreation; avatarUrl is the local path of a photo picked
     * on this screen.
     */
    private String   avatarUrl, age;                  //头像Url，年龄
    /**
     * fieldKeys[i] is sent with fieldValues[i]; only indexes 0 to 2 are written in this class, so
     * photo0 to photo2 go out as empty strings.
     */
    private String[] fieldKeys   = { "real_name", "age", "pic", "photo0", "photo1", "photo2" };
    private String[] fieldValues = { "", "", "", "", "", ""};

    @Override
    protected void setupView(View root, String title) {
        super.setupView(root, title);
        initTitle();

        //点击进入
        root.findViewById(R.id.ll_info_name).setOnClickListener(this);
        root.findViewById(R.id.ll_info_age).setOnClickListener(this);

        //姓名
        nameText = (TextView) root.findViewById(R.id.tv_info_name);
        // The name comes from setRealInfo or an earlier edit; while it is empty the layout's text
        // stays.
        if (!TextUtils.isEmpty(fieldValues[0])) nameText.setText(fieldValues[0]);

        //性别
        genderText = (TextView) root.findViewById(R.id.tv_info_gender);
        genderText.setText(user.getGenderString());

        //年龄
        ageText = (TextView) root.findViewById(R.id.tv_info_age);
        // A picked age held in age wins over the one from realInfo, so a recreated view keeps the
        // user's choice.
        if(TextUtils.isEmpty(age)) age = realInfo.getAge();
        ageText.setText(age);

        photoView = (ImageView) root.findViewById(R.id.iv_info_photo);
        photoView.setOnClickListener(this);
        // Shows the photo already on record, if any, before a new one is picked.
        if(!TextUtils.isEmpty(fieldValues[2]))
            loadImage(fieldValues[2], R.drawable.bg_pic_up, 300, photoView);

        /** 初始化选择器 **/
        optionPicker = new OptionPicker(new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener(){
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                ageText.setText(optionPicker.getItem(options1));
                // The picked age replaces the one that came with setRealInfo.
                fieldValues[1] = optionPicker.getItem(options1);
                age = fieldValues[1];
            }
        }).setCancelColor(ContextCompat.getColor(getActivity(), R.color.color_B6B6B6)));
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    /**
     * Only non-empty values are copied, so an empty field in realInfo keeps whatever fieldValues
     * already had; realInfo must be non-null.
     */
    public void setRealInfo(RealResult.RealInfo realInfo) {
        this.realInfo = realInfo;
        if(!TextUtils.isEmpty(realInfo.getRealName()))
            fieldValues[0] = realInfo.getRealName();

        if(!TextUtils.isEmpty(realInfo.getAge()))
            fieldValues[1] = realInfo.getAge();

        if(!TextUtils.isEmpty(realInfo.getPic()))
            fieldValues[2] = realInfo.getPic();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the open age picker and reports the press as handled.
        if(optionPicker.isShowing()) {
            optionPicker.dismiss(); return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results go to the image picker made in onCreateView; the null check
        // covers a result arriving before it exists.
        if (imagePicker != null) imagePicker.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_info_name:
                showInputDialog(nameText.getText().toString(), "填写姓名", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        nameText.setText(getInputText());
                        fieldValues[0] = getInputText();
                    }
                }); break;

            case R.id.ll_info_age:
                // Type 0 selects the age options, with the current age as the preselected item.
                optionPicker.show(0, "" +age);
                break;

            case R.id.iv_info_photo:
                //提示申请拍照权限
                boolean hasPermission = true;
                // A host that isn't a CheckPermissionsActivity counts as having permission;
                // otherwise the activity's check decides, and false skips the photo picker.
                if (getActivity() instanceof CheckPermissionsActivity)
                    hasPermission = ((CheckPermissionsActivity) getActivity()).checkPermissions();

                if (hasPermission) {
                    //照片选择器
                    PhotoPicker.show(getActivity(), photoView, new PhotoPickListener() {
                        @Override
                        public void onPick(View v, int pos) {
                            // Position 1 takes a photo and 2 opens the gallery; any other position
                            // does nothing.
                            switch (pos) {
                                case 1:
                                    imagePicker.takePhoto();
                                    break;
                                case 2:
                                    imagePicker.pickFromGallery();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
                break;

            case R.id.tv_title_save:
                //头像照片不存在
                if(TextUtils.isEmpty(avatarUrl))
                    Toast.makeText(getActivity(), "请您上传照片", Toast.LENGTH_SHORT).show();
                else {
                    //提交个人信息
                    uploadPhoto();
                    // The upload starts before loading is shown, and each path after it (upload
                    // failure, a missing field, request failure or success) closes loading.
                    showLoading("资料上传中…");
                } break;

            default: break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_user_info, null);
        imagePicker = new ImagePicker(getActivity(), this);
        uploader = QiniuUploader.getInstance();
        setupView(root, "认证信息");
        return root;
    }

    @Override
    public void onResult(Bitmap bitmap, String url) {
        // An empty path is ignored; otherwise the preview is shown and the path is kept for the
        // save step.
        if(!TextUtils.isEmpty(url)) {
            loadImage(url, R.drawable.bg_pic_up, 300, photoView);
            this.avatarUrl = url;
        }
    }

    @Override
    public void onError(int code, String msg) {

    }

    /** 处理结果 **/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 10 redraws name, photo and age from the stored values; 11 submits after a
            // successful upload.
            switch (msg.what) {
                case 10:
                    nameText.setText(fieldValues[0]);
                    if(!TextUtils.isEmpty(fieldValues[2]))
                        loadImage(fieldValues[2], R.drawable.bg_pic_up, 300, photoView);

                    if(!TextUtils.isEmpty(age)) ageText.setText(age); break;

                case 11: submitRealInfo(); break;
            }
        }
    };

    /** 上传头像**/
    private void uploadPhoto() {
        // The upload key is built from the user id; on success the stored URL replaces the photo
        // value before the handler submits.
        uploader.upload(avatarUrl, uploader.buildKey(user.getId()), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    fieldValues[2] = uploader.toUrl(key);
                    handler.sendEmptyMessage(11);

                } else  {
                    // On failure nothing is submitted; the toast asks the user to check the
                    // network or pick another image.
                    Toast.makeText(getActivity(), "提交失败，请确认网络连接或选择其他图片上传", Toast.LENGTH_SHORT).show();
                    dismissLoading();
                }
            }
        });
    }

    /** 提交实名信息 **/
    private void submitRealInfo() {
        // Checks name, then age, then photo; the first empty one closes loading and is reported,
        // and nothing is sent.
        if (TextUtils.isEmpty(fieldValues[0])) {
            dismissLoading();
            Toast.makeText(getActivity(), "请您填写姓名", Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(fieldValues[1])) {
            dismissLoading();
            Toast.makeText(getActivity(), "请您选择年龄", Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(fieldValues[2])) {
            dismissLoading();
            Toast.makeText(getActivity(), "请您上传照片", Toast.LENGTH_SHORT).show();

        } else {

            HashMap<String, String> params = new HashMap<>();
            // Every key is sent with its value, empty photo slots included, e.g. photo0 paired
            // with an empty string.
            for (int i = 0; i < fieldKeys.length; i++)
                params.put(fieldKeys[i], fieldValues[i]);

            // Gender comes from the user, not from this screen, turned into text.
            params.put("gender", "" + user.getGender());

            ApiClient.post("https://api.app.example/api/v1/user/real/info", new ApiCallback<BaseResult>() {
                @Override
                public void onFailure(Exception e) {
                    // After the base handling, a failure toast is shown and loading closed; the
                    // screen stays open so the user can save again.
                    super.onFailure(e);
                    Toast.makeText(getActivity(), "认证提交失败", Toast.LENGTH_SHORT).show();
                    dismissLoading();
                }

                @Override
                public void onSuccess(BaseResult result) {
                    if (result.isRequestOk()) {
                        Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                        // The event is posted and the fragment popped before loading is closed.
                        postEvent(FragEvents.Action_Info); getFragmentManager().popBackStack();
                        dismissLoading();

                    } else {
                        Toast.makeText(getActivity(), "认证提交失败", Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                }
            }, params);
        }
    }
}
