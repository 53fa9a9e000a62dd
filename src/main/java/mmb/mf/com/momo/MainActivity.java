/*
 * Hosts one page fragment, chosen by the launch intent, and finishes when the back stack empties,
 * so leaving that page closes the activity. User and real-name data arrive as JSON extras; a
 * missing extra yields an empty object rather than null. Back presses and activity results go to
 * the current page first, which is how the page receives camera and gallery results.
 */
package mmb.mf.com.momo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import blft.android.acts.Acts.CheckPermissionsActivity;

import com.google.gson.Gson;

import mmb.mf.com.ui.fragment.BaseTitleFragment;
import mmb.mf.com.user.profile.FeedbackFragment;
import mmb.mf.com.user.profile.UserDataFragment;
import mmb.mf.com.user.profile.UserInfoFragment;

import plugin.im.entity.entity.data.entity.UserEntity;
import plugin.im.entity.entity.data.struct.RealResult;

/**
 * 启动页：按 Intent 打开页面。extras：page（data 编辑资料，info 认证信息，feedback 吐槽），
 * user 和 real（JSON），gender（是否显示性别）。没有 extras 时打开空用户的编辑资料。
 */
public class MainActivity extends CheckPermissionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is registered before the saved-state check, so a recreated activity still finishes
        // once its restored stack empties.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) finish();
            }
        });
        // After recreation the fragment manager restores the page by itself; adding another page
        // here would stack a duplicate.
        if (savedInstanceState != null) return;

        Intent intent = getIntent();
        Gson gson = new Gson();
        // Gson returns null for a null string, hence the fallback to an empty user.
        UserEntity user = gson.fromJson(intent.getStringExtra("user"), UserEntity.class);
        if (user == null) user = new UserEntity();

        Fragment page;
        String name = intent.getStringExtra("page");
        if ("feedback".equals(name)) {
            page = new FeedbackFragment();

        } else if ("info".equals(name)) {
            RealResult.RealInfo realInfo = gson.fromJson(intent.getStringExtra("real"), RealResult.RealInfo.class);
            UserInfoFragment info = new UserInfoFragment();
            info.setUser(user);
            info.setRealInfo(realInfo == null ? new RealResult.RealInfo() : realInfo);
            page = info;

        } else {
            UserDataFragment data = new UserDataFragment();
            data.setUser(user);
            data.setShowGender(intent.getBooleanExtra("gender", false));
            page = data;
        }
        // addToBackStack makes the first back press pop this page. The stack is then empty and the
        // listener above finishes the activity.
        getFragmentManager().beginTransaction().add(android.R.id.content, page).addToBackStack(null).commit();
    }

    private Fragment page() {
        return getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        if (page() instanceof BaseTitleFragment && ((BaseTitleFragment) page()).onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (page() != null) page().onActivityResult(requestCode, resultCode, data);
    }
}
