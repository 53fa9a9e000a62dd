/*
 * Edits the user's profile: onCreateView makes the image picker and uploader, falls back to an
 * empty user, and calls setupView, which wires each row, fills the fields from the user and builds
 * the city and option pickers. Each edit is shown at once and put into the changes map under its
 * request parameter name; pickers preselect a pending value before the saved one. Saving shows
 * loading, uploads a newly picked avatar first when there is one, and then submitChanges posts the
 * map. On success the changes are copied back into the user, an event is posted and the fragment
 * is popped.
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
import android.widget.TextView;
import android.widget.Toast;

import blft.android.acts.Acts.CheckPermissionsActivity;
import blft.android.widget.widget.CircleImageView;
import blft.android.widget.widget.ImagePicker;
import blft.android.widget.widget.ImageResultCallback;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.umeng.analytics.MobclickAgent;

import common.base.lib.support.upload.QiniuUploader;
import common.base.lib.support.http.ApiCallback;
import common.base.lib.support.http.ApiClient;
import common.base.lib.support.util.AddressAssetReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mmb.mf.com.widget.picker.OptionPicker;
import mmb.mf.com.widget.picker.PhotoPickListener;
import mmb.mf.com.widget.picker.PhotoPicker;
import mmb.mf.com.ui.fragment.BaseEditFragment;
import mmb.mf.com.momo.R;

import org.json.JSONObject;

import plugin.im.entity.entity.data.AddressJsonRoot;
import plugin.im.entity.entity.data.AddressJsonSub;
import plugin.im.entity.entity.data.FragEvents;
import plugin.im.entity.entity.data.entity.UserEntity;
import plugin.im.entity.entity.data.struct.BaseResult;

/**
 * 功能：编辑个人资料
 */
public class UserDataFragment extends BaseEditFragment implements ImageResultCallback<Bitmap, String> {

    private CircleImageView photoView;
    private TextView idText, genderText, nameText;
    private TextView signText, cityText;

    /**
     * Read only in setupView, so setShowGender must be called before the view is created; when
     * false the gender row and icon keep the visibility the layout gives them.
     */
    private boolean showGender = false;

    private ImagePicker imagePicker;
    private QiniuUploader uploader;

    /**
     * Local path of an avatar picked on this screen, set in onResult; while it is empty, saving
     * skips the upload and submits the other edits directly.
     */
    private String avatarUrl;
    private UserEntity user;
    /**
     * Pending edits keyed by request parameter (name, interest, salary, city, work, height,
     * portrait); the whole map is posted on save and read back into the user on success. Editing a
     * field again overwrites its earlier entry, so only the last value is sent.
     */
    private HashMap<String, String> changes = new HashMap<>();

    //Pickers
    private OptionPicker optionPicker;
    private TextView workText, heightText, salaryText;
    /**
     * Built in initCityPicker; onBackPressed dismisses it when it is showing.
     */
    private OptionsPickerView cityPicker;

    @Override
    protected void setupView(View root, String title) {
        super.setupView(root, title);
        initTitle();
        // Drops edits left from an earlier view of this fragment, so a recreated view starts with
        // nothing pending.
        changes.clear();

        //进入点击事件
        root.findViewById(R.id.ll_data_photo).setOnClickListener(this);
        root.findViewById(R.id.ll_data_name).setOnClickListener(this);
        root.findViewById(R.id.ll_data_sign).setOnClickListener(this);

        root.findViewById(R.id.ll_data_salary).setOnClickListener(this);
        root.findViewById(R.id.ll_data_city).setOnClickListener(this);
        root.findViewById(R.id.ll_data_work).setOnClickListener(this);
        root.findViewById(R.id.ll_data_height).setOnClickListener(this);

        //ID 性别不可编辑
        idText = (TextView) root.findViewById(R.id.tv_data_id);
        nameText = (TextView) root.findViewById(R.id.tv_data_name);
        genderText = (TextView) root.findViewById(R.id.tv_data_gender);
        photoView = (CircleImageView) root.findViewById(R.id.civ_data_photo);

        signText = (TextView) root.findViewById(R.id.tv_data_sign);       //签名
        salaryText = (TextView) root.findViewById(R.id.tv_data_salary); //收入
        cityText = (TextView) root.findViewById(R.id.tv_data_city);     //城市
        workText = (TextView) root.findViewById(R.id.tv_data_work);     //职位
        heightText = (TextView) root.findViewById(R.id.tv_data_height);   //身高

        //显示Gender
        if(showGender) {
            root.findViewById(R.id.ll_data_gender).setVisibility(View.VISIBLE);
            root.findViewById(R.id.iv_data_gender).setVisibility(View.VISIBLE);
        }

        // Must run before initCityPicker, which preselects the province and city by parsing the
        // text bindUser puts into cityText.
        bindUser();

        //初始化城市选择器
        initCityPicker();

        //初始化选项选择器
        optionPicker = new OptionPicker(new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View view) {
                // The type is the code passed to optionPicker.show: 2 is work, 3 is salary and 4
                // is height; the picked item goes into changes and onto the matching text view.
                if (optionPicker.getType() == 2) {
                    changes.put("work", optionPicker.getItem(options1));
                    workText.setText(optionPicker.getItem(options1));
                }

                if (optionPicker.getType() == 3) {
                    changes.put("salary", optionPicker.getItem(options1));
                    salaryText.setText(optionPicker.getItem(options1));
                }

                if (optionPicker.getType() == 4) {
                    changes.put("height", optionPicker.getItem(options1));
                    // changes keeps the bare item so it can later be parsed with Integer.valueOf;
                    // only the label gets the cm suffix.
                    heightText.setText(optionPicker.getItem(options1) + "cm");
                }
            }
        }).setCancelColor(ContextCompat.getColor(getActivity(), R.color.color_B6B6B6)));
    }

    /**
     * Set before the view is created so bindUser can fill the fields. When it is null, an empty
     * user is edited, so the fields start empty.
     */
    public void setUser(UserEntity user) {
        this.user = user;
    }

    /**
     * Like setUser, this must be called before onCreateView, because setupView reads the flag only
     * once.
     */
    public void setShowGender(boolean showGender) {
        this.showGender = showGender;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes whichever picker is open and reports the press as handled; returning
        // false lets the host handle it.
        if (optionPicker.isShowing()) {
            optionPicker.dismiss(); return true;
        } else if (cityPicker.isShowing()) {
            cityPicker.dismiss(); return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results go to the image picker made in onCreateView; the null check
        // covers a result arriving before it exists.
        if (imagePicker != null) imagePicker.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_data_photo:
                //提示申请拍照权限
                boolean hasPermission = true;
                if (getActivity() instanceof CheckPermissionsActivity)
                    hasPermission = ((CheckPermissionsActivity) getActivity()).checkPermissions();

                //有拍照权限
                if (hasPermission) {
                    //照片选择器
                    PhotoPicker.show(getActivity(), photoView, new PhotoPickListener() {
                        @Override
                        public void onPick(View v, int pos) {
                            // Position 1 takes a photo and 2 opens the gallery; any other position
                            // does nothing.
                            switch (pos) {
                                case 1:
                                    imagePicker.takePhoto(); break;
                                case 2:
                                    imagePicker.pickFromGallery(); break;
                                default: break;
                            }
                        }
                    });
                }
                break;

            case R.id.ll_data_name:
                // The dialog starts from the shown text, so a second edit begins from the first
                // edit's value rather than the saved one.
                showInputDialog(nameText.getText().toString(), "设置昵称", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        nameText.setText(getInputText());
                        changes.put("name", getInputText());
                    }
                });
                break;

            case R.id.ll_data_sign:
                showInputDialog(signText.getText().toString(), "设置签名", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        signText.setText(getInputText());
                        // The signature is kept under the interest key, the same field bindUser
                        // reads it from.
                        changes.put("interest", getInputText());
                    }
                });
                break;

            //选择地区
            case R.id.ll_data_city:
                cityPicker.show();
                break;

            //选择收入
            case R.id.ll_data_salary:
                // A pending choice wins over the user's saved salary, so reopening the picker
                // shows what was last picked.
                if (changes.containsKey("salary")) {
                    optionPicker.show(3, changes.get("salary"));
                } else optionPicker.show(3, user.getSalary());

                break;

            case R.id.ll_data_work:
                if (changes.containsKey("work")) {
                    optionPicker.show(2, changes.get("work"));
                } else optionPicker.show(2, user.getWork());
                break;

            case R.id.ll_data_height:
                if (changes.containsKey("height")) {
                    optionPicker.show(4, changes.get("height"));
                } else optionPicker.show(4, user.getHeight() + "");
                break;

            //信息提交
            case R.id.tv_title_save:
                // Loading stays up until submitChanges closes it, either right away or after the
                // avatar upload finishes.
                showLoading("提交中…");

                //没有更改头像
                if (TextUtils.isEmpty(avatarUrl)) submitChanges();
                else uploadAvatar();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_user_data, null);

        //初始化变量
        imagePicker = new ImagePicker(getActivity(), this);
        uploader = QiniuUploader.getInstance();
        // Must come before setupView, which binds the user and reads from it in the picker paths.
        if (user == null) user = new UserEntity();

        setupView(root, "编辑资料");
        return root;
    }

    @Override
    public void onResult(Bitmap bitmap, String url) {
        // An empty path is ignored; otherwise it becomes avatarUrl, which the save step checks,
        // and the avatar preview is shown at once.
        if(!TextUtils.isEmpty(url)) {
            this.avatarUrl = url;
            loadImage(url, R.drawable.chat_head_img_default, 200, photoView);
        }
    }

    @Override
    public void onError(int code, String msg) { }

    /** 数据绑定 **/
    private void bindUser() {
        if (user != null) {
            idText.setText(user.getId());
            genderText.setText(user.getGenderString());
            nameText.setText(user.getName());
            loadImage(user.getPortrait(), R.drawable.chat_head_img_default, 200, photoView);

            //信息
            signText.setText(user.getInterest());
            salaryText.setText(user.getSalary());
            cityText.setText(user.getCity());
            workText.setText(user.getWork());
            // A height of zero or less leaves the height text as the layout has it, so no "0cm" is
            // shown.
            if(user.getHeight() > 0)
                heightText.setText(user.getHeight() + "cm");
        }
    }

    /** 上传头像**/
    private void uploadAvatar() {
        // The upload key is built from the user id; on success the stored file's URL is added to
        // changes under portrait.
        uploader.upload(avatarUrl, uploader.buildKey(user.getId()), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) changes.put("portrait", uploader.toUrl(key));
                else {
                    Toast.makeText(getActivity(), "头像上传失败,请稍后重试！", Toast.LENGTH_SHORT).show();
                    MobclickAgent.onEvent(getActivity(), "upAvatar", info.toString());
                }
                // Sent on success and failure alike, so the other edits still go out and loading
                // is closed even when the avatar upload fails.
                handler.sendEmptyMessage(10);
            }
        });
    }

    private void submitChanges() {
        // With no changes no request is made and only the loading view is closed; otherwise the
        // whole changes map is posted as the request parameters.
        if (!changes.isEmpty()) {
            //提交数据
            ApiClient.post("https://api.app.example/api/v1/user/info/modify", new ApiCallback<BaseResult>() {
                @Override
                public void onFailure(Exception e) {
                    // Only loading is closed, so the changes stay pending and the next save sends
                    // them again.
                    super.onFailure(e);
                    dismissLoading();
                }

                @Override
                public void onSuccess(BaseResult result) {
                    // The result's own status decides success; a failure shows its error text and
                    // keeps the screen open with the edits pending.
                    if (result.isRequestOk()) {
                        Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();

                        //关闭Loading Fragment
                        dismissLoading(); postEvent(FragEvents.Action_Data); getFragmentManager().popBackStack();
                        // The saved edits are copied into the user object this fragment holds;
                        // height is parsed with Integer.valueOf, which throws on text that isn't a
                        // number.
                        if (changes.containsKey("name"))     user.setName(changes.get("name"));
                        if (changes.containsKey("interest")) user.setInterest(changes.get("interest"));
                        if (changes.containsKey("salary"))   user.setSalary(changes.get("salary"));
                        if (changes.containsKey("city"))     user.setCity(changes.get("city"));
                        if (changes.containsKey("work"))     user.setWork(changes.get("work"));
                        if (changes.containsKey("height"))   user.setHeight(Integer.valueOf(changes.get("height")));
                        if (changes.containsKey("portrait")) user.setPortrait(changes.get("portrait"));

                    } else {
                        Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                }
            }, changes);
        } else dismissLoading();
    }

    /**
     * Message 10 runs submitChanges after the avatar upload; 11 only closes loading; other codes
     * are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: submitChanges(); break;
                case 11: dismissLoading(); break;
            }
        }
    };

    /** 初始化地址选择器 **/
    private void initCityPicker() {
        // The address JSON is read and parsed into provinces, each with an optional list of
        // cities.
        String cityData = AddressAssetReader.read(getActivity());
        final List<AddressJsonRoot> addressRoots = new Gson().fromJson(cityData, new TypeToken<List<AddressJsonRoot>>(){}.getType());
        cityPicker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Saved as "province-city". For example, options1 = 2 and options2 = 0 give root
                // 2's name, a hyphen, then the name of its first city. A province without cities
                // gives an empty city, as its picker column shows.
                AddressJsonRoot root = addressRoots.get(options1);
                cityText.setText(root.getName() + "-" + (root.getSub() == null ? "" : root.getSub().get(options2).getName()));
                changes.put("city", cityText.getText().toString());
            }
        }).setCancelColor(ContextCompat.getColor(getActivity(), R.color.color_B6B6B6)).build();

        final List<String> provinces = new ArrayList<>();
        final List<List<String>> districts = new ArrayList<>();
        // Builds parallel lists, so index i of provinces and of districts belong to the same root;
        // a root without cities gets one empty entry so that its column still has one item.
        for (AddressJsonRoot root : addressRoots) {
            provinces.add(root.getName());

            List<String> district = new ArrayList<>();
            if(root.getSub() != null) {
                for (AddressJsonSub sub : root.getSub())
                    district.add(sub.getName());

            } else district.add("");
            districts.add(district);
        }

        int province = 0;
        int city   = 0;

        //回显地址信息
        String value = cityText.getText().toString();
        if (!TextUtils.isEmpty(value)) {
            String[] values = value.split("-");
            // A province or city that isn't in the list preselects the first one.
            if (values.length > 0) province = Math.max(0, provinces.indexOf(values[0]));
            if (values.length > 1) city = Math.max(0, districts.get(province).indexOf(values[1]));
        }

        cityPicker.setSelectOptions(province, city);
        cityPicker.setPicker(provinces, districts);
    }
}
