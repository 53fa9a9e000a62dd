/*
 * Drives MainActivity end to end under Robolectric, the way a user would, against a local HTTP
 * stub that each test starts fresh. Each test launches the activity with intent extras, clicks
 * views, answers dialogs and camera or gallery results, and then checks the screen, the latest
 * toast, the EventBus events and what the stub recorded for each API path. Network replies arrive
 * on background threads, so the helpers alternate real sleeps with running the main looper until a
 * condition holds.
 */
package mmb.mf.com.momo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import plugin.im.entity.entity.data.FragEvents;

/** Starts MainActivity as a user would, against stubs/server.py on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Fixture user whose salary, work and height all appear in the option lists, so each picker
     * can open on them; gender 2 shows as female.
     */
    static final String USER = "{\"id\":\"42\",\"name\":\"小明\",\"interest\":\"爱运动\",\"salary\":\"5000-8000\","
            + "\"city\":\"广东-深圳\",\"work\":\"教师\",\"height\":170,\"gender\":2}";
    static final String REAL = "{\"real_name\":\"王小明\",\"age\":\"25\",\"pic\":\"http://127.0.0.1:1/old.jpg\"}";
    /**
     * API paths. stored fetches from the stub what was last posted to each path, and an empty
     * object is expected when nothing was sent.
     */
    static final String PROFILE = "/api/v1/user/info/modify", INFO = "/api/v1/user/real/info";

    Process server;
    String base;
    Activity activity;
    final List<FragEvents> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the stub pick a free port, which it prints as its first output line. Its
        // error output is discarded, so that pipe cannot fill up.
        server = new ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        base = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Points both the API client and the uploader at the stub for this test.
        System.setProperty("app.server", base);
        // Registering lets onEvent collect every FragEvents value a page posts during the test.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        EventBus.getDefault().unregister(this);
        // Stopping the stub means the next test starts its own on a fresh port.
        server.destroy();
    }

    @Subscribe
    public void onEvent(FragEvents event) {
        events.add(event);
    }

    // One test for each job the pages do.

    @Test
    public void startOpensTheAskedPageAndFinishesWithItsLastPage() {
        // With no extras the edit-profile page opens with an empty user, so name and height show
        // nothing.
        start(null, null, null, false);
        assertEquals("编辑资料", text(R.id.tv_title));
        assertEquals("", text(R.id.tv_data_name) + text(R.id.tv_data_height));
        // Back pops the only page, the stack empties, and the activity finishes.
        back();
        assertTrue(activity.isFinishing());
        // A second start in the same test launches a new activity, and start replaces the activity
        // field.
        start("info", USER, REAL, false);
        assertEquals("认证信息", text(R.id.tv_title));
    }

    @Test
    public void feedbackSubmitsAndCloses() {
        start("feedback", null, null, false);
        assertEquals("吐槽", text(R.id.tv_title));
        ((EditText) activity.findViewById(R.id.et_feedback)).setText("太好用了");
        click(R.id.tv_feedback_submit);
        // Submitting shows a toast and closes the page, which finishes the activity.
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorShowsTheUser() {
        // gender=true shows the gender row, and the default avatar placeholder is expected to be
        // 48 px wide.
        start("data", USER, null, true);
        assertEquals("42 小明 爱运动 5000-8000 广东-深圳 教师 170cm 女", text(R.id.tv_data_id) + " " + text(R.id.tv_data_name) + " "
                + text(R.id.tv_data_sign) + " " + text(R.id.tv_data_salary) + " " + text(R.id.tv_data_city) + " "
                + text(R.id.tv_data_work) + " " + text(R.id.tv_data_height) + " " + text(R.id.tv_data_gender));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_data_gender).getVisibility());
        assertEquals(48, ((ImageView) activity.findViewById(R.id.civ_data_photo)).getDrawable().getIntrinsicWidth());
        // The same user without the flag hides the gender row.
        start("data", USER, null, false);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_data_gender).getVisibility());
    }

    @Test
    public void nameAndSignatureAreEditedByDialog() throws Exception {
        start("data", USER, null, false);
        click(R.id.ll_data_name);
        input("设置昵称", "小明", "大明");
        click(R.id.ll_data_sign);
        input("设置签名", "爱运动", "爱读书");
        assertEquals("大明爱读书", text(R.id.tv_data_name) + text(R.id.tv_data_sign));
        save("修改成功");
        // Only the two changed fields reach the server; unchanged ones such as city are left out.
        assertEquals("{\"interest\":\"爱读书\",\"name\":\"大明\"}", stored(PROFILE).toString());
    }

    @Test
    public void heightIsPickedFromTheListAndBackClosesThePicker() throws Exception {
        start("data", USER, null, false);
        click(R.id.ll_data_height);
        // The picker opens on the user's current height.
        assertEquals("170", selected(0));
        // The row is chosen by its shown value rather than by a fixed index.
        column(0).setValue(Arrays.asList(column(0).getDisplayedValues()).indexOf("182"));
        confirm();
        assertEquals("182cm", text(R.id.tv_data_height));
        click(R.id.ll_data_height);
        assertEquals("182", selected(0));
        // With the picker open, back closes only the picker: the dialog is gone and the activity
        // keeps running.
        back();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || activity.isFinishing());
        save("修改成功");
        // Height is posted as the bare number, without the unit.
        assertEquals("182", stored(PROFILE).getString("height"));
    }

    @Test
    public void cityIsPreselectedAndPickedByProvinceAndCity() throws Exception {
        start("data", USER, null, false);
        click(R.id.ll_data_city);
        // Two columns, province then city, open on the user's saved province and city.
        assertEquals("广东深圳", selected(0) + selected(1));
        // Third province and its first city. The asserted text shows that the page joins the two
        // names with a dash.
        column(0).setValue(2);
        column(1).setValue(0);
        confirm();
        assertEquals("浙江-杭州", text(R.id.tv_data_city));
        click(R.id.ll_data_city);
        back();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || activity.isFinishing());
        save("修改成功");
        assertEquals("浙江-杭州", stored(PROFILE).getString("city"));
        // A city that is not in the address asset falls back to the first province and its first
        // city.
        start("data", "{\"city\":\"火星-某地\"}", null, false);
        click(R.id.ll_data_city);
        assertEquals("北京东城区", selected(0) + selected(1));
    }

    @Test
    public void photoIsPickedAfterPermissionOnBothPages() throws Exception {
        start("data", USER, null, false);
        click(R.id.ll_data_photo);
        // Without permission, the tap asks for it instead of opening the source menu.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // takePhoto grants the permissions first, so this tap opens the menu. The 40x30 camera
        // bitmap is expected to show resized to 200 px.
        takePhoto(R.id.ll_data_photo);
        waitFor(R.id.civ_data_photo, 200);

        start("info", USER, REAL, false);
        // Granted before the tap, so the menu opens at once.
        grant();
        click(R.id.iv_info_photo);
        // Item 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Writes a 50x50 PNG to the cache and returns its file URI as the gallery result. The info
        // page is expected to show it at 300 px.
        File picture = new File(activity.getCacheDir(), "gallery.png");
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(R.id.iv_info_photo, 300);
    }

    @Test
    public void savingSendsOnlyTheChangesWithTheUploadedAvatar() throws Exception {
        start("data", USER, null, false);
        click(R.id.tv_title_save);
        // Saving with nothing changed sends nothing, and no loading dialog stays open.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(0, stored(PROFILE).length());

        takePhoto(R.id.ll_data_photo);
        click(R.id.ll_data_work);
        // Index 0 is the first occupation in the list.
        column(0).setValue(0);
        confirm();
        save("修改成功");
        JSONObject sent = stored(PROFILE);
        // The request holds exactly the new work and the avatar URL. toUrl builds that URL on the
        // stub's address, under the user's id.
        assertEquals(2, sent.length());
        assertEquals("学生", sent.getString("work"));
        assertTrue(sent.getString("portrait").startsWith(base + "/avatar/42/"));
        // One Action_Data event is posted and the page closes.
        assertEquals(Arrays.asList(FragEvents.Action_Data), events);
        assertTrue(activity.isFinishing());
        // Opening a user whose portrait is that URL loads the uploaded file back from the stub.
        start("data", "{\"portrait\":\"" + sent.getString("portrait") + "\"}", null, false);
        waitFor(R.id.civ_data_photo, 200);
    }

    @Test
    public void realNamePageShowsTheInfoAndEditsNameAndAge() {
        start("info", USER, REAL, false);
        // Gender comes from the user JSON; name and age come from the real-name JSON.
        assertEquals("王小明 女 25", text(R.id.tv_info_name) + " " + text(R.id.tv_info_gender) + " " + text(R.id.tv_info_age));
        click(R.id.ll_info_name);
        input("填写姓名", "王小明", "李雷");
        click(R.id.ll_info_age);
        assertEquals("25", selected(0));
        // The age list starts at 18, so index 12 is 30.
        column(0).setValue(12);
        confirm();
        assertEquals("李雷 30", text(R.id.tv_info_name) + " " + text(R.id.tv_info_age));
    }

    @Test
    public void realNameInfoSavesAfterOnlyANewPhoto() throws Exception {
        start("info", USER, REAL, false);
        // Only the photo changes; the stored name and age are still accepted for submission.
        takePhoto(R.id.iv_info_photo);
        save("设置成功");
        JSONObject sent = stored(INFO);
        // Besides the page's own fields, the request carries gender 2 and an empty photo0, and pic
        // holds the uploaded URL.
        assertEquals("王小明 25 2 ", sent.getString("real_name") + " " + sent.getString("age") + " "
                + sent.getString("gender") + " " + sent.getString("photo0"));
        assertTrue(sent.getString("pic").startsWith(base + "/avatar/42/"));
        assertEquals(Arrays.asList(FragEvents.Action_Info), events);
        assertTrue(activity.isFinishing());
    }

    // The rules and error paths the jobs rest on.

    @Test
    public void aRefusedSaveShowsTheServersErrorAndAFailedUploadStillSendsTheRest() throws Exception {
        start("data", USER, null, false);
        click(R.id.ll_data_name);
        // A blank name is still sent. The server's refusal message is shown as the toast, and the
        // page stays open.
        input("设置昵称", "小明", " ");
        save("昵称不能为空");
        assertFalse(activity.isFinishing());
        // The loading dialog must close after a refusal too.
        waitForLoading();
        // With the servers pointed at port 1 the request fails, and the loading dialog must still
        // close.
        System.setProperty("app.server", "http://127.0.0.1:1");
        click(R.id.tv_title_save);
        waitForLoading();
        System.setProperty("app.server", base);

        click(R.id.ll_data_name);
        input("设置昵称", " ", "大明");
        takePhoto(R.id.ll_data_photo);
        // Deleting the picked file makes the avatar upload fail. The page reports that and still
        // sends the name.
        for (File picked : activity.getCacheDir().listFiles()) picked.delete();
        save("头像上传失败,请稍后重试！");
        waitForToast("修改成功");
        // The portrait is absent from what was stored, since its upload failed.
        assertEquals("{\"name\":\"大明\"}", stored(PROFILE).toString());
    }

    @Test
    public void realNameChecksRunInOrder() throws Exception {
        // With empty real-name JSON, each save is expected to complain about the photo, then the
        // name, then the age, one at a time.
        start("info", USER, "{}", false);
        click(R.id.tv_title_save);
        assertEquals("请您上传照片", ShadowToast.getTextOfLatestToast());
        takePhoto(R.id.iv_info_photo);
        save("请您填写姓名");
        click(R.id.ll_info_name);
        input("填写姓名", "", "李雷");
        save("请您选择年龄");
        // None of the failed checks reached the server.
        assertEquals(0, stored(INFO).length());

        // With a non-numeric age, the submission is expected to fail with a general message.
        start("info", USER, "{\"real_name\":\"李雷\",\"age\":\"二十\"}", false);
        takePhoto(R.id.iv_info_photo);
        save("认证提交失败");
        // With the picked file gone the upload fails, which gives a different message.
        for (File picked : activity.getCacheDir().listFiles()) picked.delete();
        save("提交失败，请确认网络连接或选择其他图片上传");
        takePhoto(R.id.iv_info_photo);
        // Clicked directly, without running the main looper, so the save starts but its replies
        // are not yet handled.
        activity.findViewById(R.id.tv_title_save).performClick();
        Thread.sleep(1000);
        // After a second, further requests go to port 1. The submission is then expected to fail,
        // and its loading dialog to close.
        System.setProperty("app.server", "http://127.0.0.1:1");
        waitForToast("认证提交失败");
        waitForLoading();
    }

    private void start(String page, String user, String real, boolean gender) {
        // Null values are put as null extras, which MainActivity treats the same as absent ones.
        Intent intent = new Intent().putExtra("page", page).putExtra("user", user).putExtra("real", real).putExtra("gender", gender);
        // setup takes the activity through create, start and resume, so the page is on screen.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs what is due on the main thread, letting the clock on by 50 ms for delayed work. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets posted work and dialogs appear before the next step.
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Checks the open input dialog's title and prefill, types and taps OK. */
    private void input(String title, String shown, String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals(title + shown, shadowOf(dialog).getTitle() + field.getText().toString());
        field.setText(typed);
        confirm();
    }

    private NumberPicker column(int index) {
        // The picker dialog's content is a LinearLayout that holds one NumberPicker per column.
        return (NumberPicker) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(index);
    }

    private String selected(int index) {
        // Returns the shown text of the current row, not its index.
        return column(index).getDisplayedValues()[column(index).getValue()];
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void grant() {
        // Matches the pair that checkPermissions asks for from API 33 on.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Taps the photo view, picks "take photo" and returns a picture from the camera. */
    private void takePhoto(int photoView) {
        grant();
        click(photoView);
        // Menu item 0 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The result carries the bitmap in the "data" extra, where ImagePicker reads it.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, data);
        idle();
    }

    private void save(String toast) throws InterruptedException {
        click(R.id.tv_title_save);
        waitForToast(toast);
    }

    /** Lets replies from background threads reach the main thread until done, for at most 5 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round is a 50 ms sleep followed by a 50 ms idle. The sleep lets HTTP threads
        // finish, and the idle delivers their callbacks.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private void waitForToast(String toast) throws InterruptedException {
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Asserting after the wait makes a timeout fail with both the expected and the actual
        // toast.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the loading view closes. */
    private void waitForLoading() throws InterruptedException {
        // Checks the latest dialog of any kind, which after a save is the loading dialog.
        await(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /** Waits until the picture shows in the view, resized to size pixels. */
    private void waitFor(int id, int size) throws InterruptedException {
        ImageView view = (ImageView) activity.findViewById(id);
        // The placeholder has a different width, so reaching size means the picture has loaded and
        // been resized.
        await(() -> view.getDrawable().getIntrinsicWidth() == size);
        assertEquals(size, view.getDrawable().getIntrinsicWidth());
    }

    private JSONObject stored(String path) throws Exception {
        // Reads the stub's whole reply for the path as one JSON object.
        return new JSONObject(new Scanner(new URL(base + path).openStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
