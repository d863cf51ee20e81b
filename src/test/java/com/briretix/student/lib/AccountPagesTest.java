/*
 * Robolectric tests that open the account pages inside fragmentContainer and drive them by typing
 * into fields and clicking. A page is opened either from Main through openFromMain or directly
 * through open, with a content key and a title. Server replies arrive asynchronously, so every
 * step that depends on one polls with waitFor. Some tests skip the server and inject replies by
 * sending the same broadcasts that DataService sends. Codes are taken from lines read with
 * consoleLine, after the label is cut off.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.fragment.ScoreRecordFragment;
import com.briretix.student.lib.view.ModifyPasswordDialog;
import com.briretix.student.lib.view.ScoreRuleDialog;
import com.briretix.util.MD5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The account pages and the page container, opened from Main against the stand-in. */
public class AccountPagesTest extends StandIn {
    /**
     * Replaces the field's text, which fires its text watchers the same way typing does.
     */
    private static void type(fragmentContainer page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Builds the container with the given content key and title and runs it through setup, which
     * creates, starts, resumes and shows it, so its views exist before the test uses them.
     */
    private fragmentContainer open(String key, String title) {
        Intent intent = new Intent(app, fragmentContainer.class).putExtra(fragmentContainer.EXTRA_CONTENT, key)
                .putExtra(fragmentContainer.EXTRA_TITLE, title);
        return Robolectric.buildActivity(fragmentContainer.class, intent).setup().get();
    }

    @Test
    public void passwordIsChangedAndLogsIn() throws Exception {
        // Opens the password page from Main as account pwd01 and changes 123456 to 654321.
        fragmentContainer page = openFromMain("pwd01", R.id.bt_modify_pwd);
        type(page, R.id.et_originpwd, "123456");
        type(page, R.id.et_newpwd, "654321");
        type(page, R.id.et_confirmpwd, "654321");
        page.findViewById(R.id.tv_save).performClick();
        // The save goes to the server first, so the test waits until the result dialog shows the
        // success text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ModifyPasswordDialog
                && "密码修改成功".equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content))));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // Pressing ok on the success dialog closes the page, and the stored hash becomes the MD5
        // of the new password.
        assertTrue(page.isFinishing());
        assertEquals(MD5.getMD5("654321"), appLike.getPwdMd5());

        // A new login with the new password must reach Main.
        logIn(startLogin(null).get(), "pwd01", "654321");
        started(Main.class);
    }

    @Test
    public void passwordChecksRefuseInOrder() throws Exception {
        // Seeds the stored hash, so each refusal below shows at once without waiting for the
        // server.
        appLike.setPwdMd5(MD5.getMD5("123456"));
        fragmentContainer page = open(fragmentContainer.FRAGMENT_MODIFY_PWD, "");
        // Each row holds the original password, the new one, the confirmation and the expected
        // message. Each row passes every earlier check and fails only the next one; for example,
        // row two has the right original but a new password of five characters.
        String[][] cases = {{"12345", "654321", "654321", "原密码错误"}, {"123456", "12345", "12345", "新密码至少6位"},
                {"123456", "123456", "123456", "新密码不能与原密码相同"}, {"123456", "888888", "888888", "新密码不能是默认密码"},
                {"123456", "654321", "654320", "两次输入的新密码不一致"}};
        for (String[] c : cases) {
            type(page, R.id.et_originpwd, c[0]);
            type(page, R.id.et_newpwd, c[1]);
            type(page, R.id.et_confirmpwd, c[2]);
            page.findViewById(R.id.tv_save).performClick();
            assertEquals(c[3], text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)));
            // Back must not close the result dialog. Only its ok button does, and save is
            // clickable again afterwards.
            ShadowDialog.getLatestDialog().onBackPressed();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
            assertTrue(page.findViewById(R.id.tv_save).isClickable());
        }
    }

    @Test
    public void phoneIsBoundWithImageAndSmsCodes() throws Exception {
        fragmentContainer page = openFromMain("phone01", R.id.bt_modify_phone);
        // Waits for the image-code picture to load before anything is typed.
        waitFor(() -> ((ImageView) page.findViewById(R.id.security_image_iv)).getDrawable() != null);
        type(page, R.id.phone_et, "13700000099");
        // substring(11) drops the "IMAGE CODE " label, leaving only the code; later, substring(21)
        // drops "SMS CODE 13700000099 " the same way.
        type(page, R.id.security_image_code_et, consoleLine("IMAGE CODE").substring(11));
        page.findViewById(R.id.security_code_tv).performClick();
        // Once the SMS code has been requested, the button shows a countdown ending in s and stays
        // unclickable.
        waitFor(() -> text(page.findViewById(R.id.security_code_tv)).endsWith("s"));
        assertFalse(page.findViewById(R.id.security_code_tv).isClickable());
        type(page, R.id.security_code_et, consoleLine("SMS CODE 13700000099").substring(21));
        page.findViewById(R.id.save).performClick();

        waitFor(() -> toasted("手机修改成功"));
        assertTrue(page.isFinishing());
        // The new mobile number is written back into the saved login info JSON.
        assertTrue(appLike.getShared().getString("loginInfo", "").contains("\"mobile\":\"13700000099\""));
    }

    @Test
    public void bindPhoneAnswers() throws Exception {
        // Injects bind_phone replies straight into the page. Codes 2 and 6 have their own
        // messages, while 9 gets the generic failure text.
        open(fragmentContainer.FRAGMENT_MODIFY_PHONE, "");
        String[][] answers = {{"2", "短信验证码错误"}, {"6", "该手机号已被使用"}, {"9", "手机修改失败"}};
        for (String[] answer : answers) {
            app.sendBroadcast(new Intent("bind_phone").putExtra("bindPhone", "{\"code\":" + answer[0] + "}"));
            waitFor(() -> toasted(answer[1]));
        }
    }

    @Test
    public void schoolIsChanged() throws Exception {
        fragmentContainer page = openFromMain("tea02", R.id.bt_modify_school);
        assertEquals("修改学校", text(page.findViewById(R.id.title)));
        // A school made of one space is refused on the device, so the toast is checked without
        // waiting.
        type(page, R.id.tv_school, " ");
        page.findViewById(R.id.save).performClick();
        assertTrue(toasted("学校不能为空"));
        type(page, R.id.tv_school, "第二中学");
        page.findViewById(R.id.save).performClick();

        waitFor(() -> toasted("修改成功"));
        // The teacher login info held by the app object now has the new school.
        assertEquals("第二中学", appLike.getTeaLoginInfo().getObj().getSchool());
    }

    @Test
    public void creditRulesAreShown() throws Exception {
        fragmentContainer page = openFromMain("stu01", R.id.bt_credit_record);
        assertEquals("积分记录", text(page.findViewById(R.id.title)));
        // The rule link becomes visible only after the rules reply has arrived.
        waitFor(() -> page.findViewById(R.id.tv_rule).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.tv_rule).performClick();

        ScoreRuleDialog rules = (ScoreRuleDialog) ShadowDialog.getLatestDialog();
        // The rule texts are built from the server's values; rule3 shows a rate per 30 minutes.
        assertEquals("提交作业：每次5分，每天最多20分", text(rules.findViewById(R.id.rule1)));
        assertEquals("观看视频课：每30分钟3分，每天最多15分", text(rules.findViewById(R.id.rule3)));
    }

    @Test
    public void ruleLinesWithZeroOrNoValueStayEmpty() throws Exception {
        fragmentContainer page = open(fragmentContainer.FRAGMENT_USER_SCORERECORD, "积分记录");
        // Rules 101 and 103 have value 0 and 102 has no value; their lines stay empty and the
        // dialog hides them. Rule 104, with value 1 and oneDayMax 5, fills the fourth line.
        String rules = "{\"obj\":{\"rules\":{\"101\":{\"value\":0},\"102\":{},\"103\":{\"value\":0},\"104\":{\"value\":1,\"oneDayMax\":5}}}}";
        app.sendBroadcast(new Intent("get_rule_success").putExtra("get_rule_success", rules));
        waitFor(() -> page.findViewById(R.id.tv_rule).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.tv_rule).performClick();

        ScoreRuleDialog dialog = (ScoreRuleDialog) ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.rule1, R.id.rule2, R.id.rule3}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        assertEquals("评价老师：每次1分，每天最多5分", text(dialog.findViewById(R.id.rule4)));
        // A get_rule_fail broadcast shows its own toast.
        app.sendBroadcast(new Intent("get_rule_fail"));
        waitFor(() -> toasted("获取积分规则失败"));
    }

    @Test
    public void containerOpensEveryPageUnderItsTitleBar() throws Exception {
        // Seeds minimal login info before any page is opened.
        appLike.saveLoginInfo("{\"obj\":{\"school\":\"实验中学\"}}");
        // Each entry is a content key, a space and the expected fragment class name. lastIndexOf
        // splits at the last space, so the key "my file" keeps its inner space.
        String[] pages = {"forget forgetPwdFragment", "reg regFragment", "privacy privacyFragment", "about aboutFragment",
                "pay payFragment", "user_info UserInfoFragment", "msg msgFragment", "qa_search qaSearchFragment",
                "teacher_share TeacherShareFragment", "user_score_record ScoreRecordFragment", "teacher_msg TeacherMsgFragment",
                "create_msg CreateMsgFragnent", "choose_class ChooseClassFragment", "modify_user_info ModifyUserInfoFragment",
                "my_week_paper WeekPaperFragment", "modify_pwd_student modifyPwdFragment", "setting_student SettingStuFragment",
                "my_schedule ScheduleFragment2", "student_list studentListFragment", "modify_pwd modifyPwdFragment",
                "modify_email modifyEmailFragment", "modify_phone modifyPhoneFragment", "modify_school modifySchoolFragment",
                "my_order MyOrderFragment", "my_collection MyCollectionFragment", "recent_browse RecentBrowseFragment",
                "order_detail OrderDetailFragment", "coupon CouponFragment", "search_collection CollectSearchFragment",
                "message_detail MsgDetailFragment", "collection_folder CollectionFolerFragment", "my file MyFileFolderFragment",
                "file_browse FileBrowseFragment", "create_group_date CreateGroupDateFragment", "eye_protect EyeProtectFragment",
                "forget_pwd ForgetPasswordFragment", "test_reporter TestReproterFragment", "my_class MyClassFragmentT"};
        for (String p : pages) {
            int space = p.lastIndexOf(' ');
            fragmentContainer page = open(p.substring(0, space), "");
            // The container adds its page under the tag fragmentContainer.
            assertEquals(p.substring(space + 1), page.getFragmentManager().findFragmentByTag("fragmentContainer").getClass().getSimpleName());
        }

        // the content class wins over the key, and no_title_bar hides the bar
        Intent intent = new Intent(app, fragmentContainer.class).putExtra(fragmentContainer.EXTRA_CONTENT, "about")
                .putExtra(fragmentContainer.EXTRA_CONTENT_CLASS, ScoreRecordFragment.class).putExtra(fragmentContainer.EXTRA_NO_TITLE_BAR, true);
        fragmentContainer page = Robolectric.buildActivity(fragmentContainer.class, intent).setup().get();
        assertTrue(page.getFragmentManager().findFragmentByTag("fragmentContainer") instanceof ScoreRecordFragment);
        assertEquals(View.GONE, page.findViewById(R.id.ll_title).getVisibility());

        // a tap outside the focused field hides the keyboard; back closes the page
        page = open(fragmentContainer.FRAGMENT_MODIFY_SCHOOL, "修改学校");
        EditText school = page.findViewById(R.id.tv_school);
        shadowOf(page).setCurrentFocus(school);
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(school, 0);
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 400, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        page.findViewById(R.id.bt_back).performClick();
        assertTrue(page.isFinishing());
        // so does the back key when the page's listener leaves the press to the container
        page = open(fragmentContainer.FRAGMENT_ABOUT, "");
        // myListener is static, so it is reset to null right after use to keep it out of the other
        // tests.
        fragmentContainer.myListener = () -> false;
        page.onBackPressed();
        fragmentContainer.myListener = null;
        assertTrue(page.isFinishing());
    }
}
