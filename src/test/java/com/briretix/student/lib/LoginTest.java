package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briretix.student.lib.activity.AcceptPrivacyActivity;
import com.briretix.student.lib.activity.ChooseOrgActivity;
import com.briretix.student.lib.activity.Login;
import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.util.FileUtil;
import com.briretix.student.lib.view.RoundCornerDialog;
import com.briretix.util.MD5;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.TimeZone;

/** Logging in through Login against the stand-in, and what follows a login. */
public class LoginTest extends StandIn {
    @Before
    public void deviceNotAtUtc8() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private Login startLogin() throws Exception {
        return startLogin(null).get();
    }

    private void acceptPrivacy() {
        appLike.getShared().edit().putBoolean("acceptPrivacy", true).commit();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void studentLogsInToMain() throws Exception {
        acceptPrivacy();
        Login login = startLogin();
        ((CheckBox) login.findViewById(R.id.save_loginname)).setChecked(true);
        logIn(login, "stu01", "123456");

        assertEquals(-1, started(Main.class).getIntExtra("showDialogTip", 0));
        assertTrue(login.isFinishing());
        assertEquals("[stu01]", FileUtil.LoginAccountRecord.readLoginAccountRecord(app).toString());
        assertEquals("stu01", appLike.getLoginName());
        assertEquals(MD5.getMD5("123456"), appLike.getPwdMd5());
        assertEquals("示范学校", appLike.getStuLoginInfo().getObj().getMyOrg().getShortName());
        // after login: the eye reminder, the nine o'clock data and the server's time and time zone
        assertEquals(AppLike.EyeProtect.startDate.getTime() + AppLike.EyeProtect.INTERVAL,
                shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime);
        assertEquals("stu01", AppLike.NineClockRemind.getLoginName());
        waitFor(() -> app.getSharedPreferences("nineClock", 0).getLong("serverTime", 0) > 0
                && "Asia/Shanghai".equals(appLike.getShared().getString("timeZone", null)));
    }

    @Test
    public void teacherLogsInToMainAndTheEyeReminderIsCancelled() throws Exception {
        acceptPrivacy();
        Login login = startLogin();
        AppLike.EyeProtect.startDate = new Date();
        AppLike.EyeProtect.updateAlertTime();
        logIn(login, "tea01", "123456");

        started(Main.class);
        assertTrue(appLike.isTeacher());
        assertTrue(appLike.getTeaching());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertEquals("", AppLike.NineClockRemind.getLoginName());
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        Login login = startLogin();
        logIn(login, "stu01", "wrong");
        waitFor(() -> toasted("账号不存在或密码错误"));
        assertEquals("", ((EditText) login.findViewById(R.id.et_pwd)).getText().toString());

        logIn(login, "other01", "123456");
        waitFor(() -> toasted("账号不属于本机构"));

        logIn(login, "expired01", "123456");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RoundCornerDialog);
        assertEquals("400-800-1234", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.third_line)).getText().toString());

        app.sendBroadcast(new Intent("get_orgsetting").putExtra("orgSetting", "{\"code\":1}"));
        app.sendBroadcast(new Intent("get_orgsetting_fail"));
        waitFor(() -> toasted("网络错误，请稍后再试") && toasted("获取OEM设置失败"));
    }

    @Test
    public void accountInTwoOrgsChoosesOneWhichIsRemembered() throws Exception {
        acceptPrivacy();
        Login login = startLogin();
        logIn(login, "multi01", "123456");
        Intent choose = started(ChooseOrgActivity.class);
        ChooseOrgActivity chooser = Robolectric.buildActivity(ChooseOrgActivity.class, choose).setup().get();
        ListView orgs = chooser.findViewById(R.id.org_list);
        assertEquals(2, orgs.getCount());
        shadowOf(orgs).performItemClick(1);
        shadowOf(login).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        started(Main.class);
        assertEquals(102, appLike.getLastLoginOrgid());
        assertEquals(102, appLike.getStuLoginInfo().getObj().getOrg_id());

        // the next login takes the remembered organisation without asking
        logIn(startLogin(), "multi01", "123456");
        started(Main.class);
    }

    @Test
    public void startLogsInByItselfAndMainShowsUserTipAndUpgrade() throws Exception {
        acceptPrivacy();
        appLike.getShared().edit().putString("loginName", "stu01").putString("pwdMd5", MD5.getMD5("123456"))
                .putString("orgId", "100").putInt("formalFlag", Login.TEMPORARY_USER).putString("loginNameFlag", "学生一").commit();
        Robolectric.buildActivity(Login.class).setup();
        Intent toMain = started(Main.class);
        assertEquals(Login.DIALOG_TURN_FORMAL, toMain.getIntExtra("showDialogTip", -1));

        Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        assertEquals("当前用户：学生一", ((TextView) main.findViewById(R.id.tv_user)).getText().toString());
        assertEquals("您的账号已转为正式账号", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
        waitFor(() -> toasted("发现新版本 1.0.1"));
        int[] buttons = {R.id.bt_modify_pwd, R.id.bt_modify_phone, R.id.bt_modify_school, R.id.bt_credit_record};
        String[] pages = {"modify_pwd", "modify_phone", "modify_school", "user_score_record"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(pages[i], shadowOf(main).getNextStartedActivity().getStringExtra("fragment_content"));
        }
    }

    @Test
    public void privacyIsAcceptedOnceBeforeMain() throws Exception {
        Login login = startLogin();
        logIn(login, "stu01", "123456");
        Intent privacy = started(AcceptPrivacyActivity.class);
        Robolectric.buildActivity(AcceptPrivacyActivity.class, privacy).setup().get().findViewById(R.id.bt_agree).performClick();

        assertTrue(appLike.acceptPrivacy());
        started(Main.class);
    }

    @Test
    public void accountRecordDropDownPicksAndDeletes() throws Exception {
        FileUtil.LoginAccountRecord.saveLoginAccountRecord(app, "tea01");
        FileUtil.LoginAccountRecord.saveLoginAccountRecord(app, "stu01");
        Login login = startLogin();
        EditText name = login.findViewById(R.id.et_username);
        assertEquals("stu01", name.getText().toString());
        login.findViewById(R.id.clear_pw_tv).performClick();
        assertNull(shadowOf(app).getLatestPopupWindow());

        login.findViewById(R.id.show_more_account).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_account).performClick();
        assertEquals("tea01", name.getText().toString());

        login.findViewById(R.id.show_more_account).performClick();
        list = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertEquals("[tea01]", FileUtil.LoginAccountRecord.readLoginAccountRecord(app).toString());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void formalUserTips() throws Exception {
        Login login = startLogin();
        int[][] cases = {
                {Login.TEMPORARY_USER, Login.FORMAL_USER, Login.DIALOG_TURN_FORMAL},
                {Login.TEMPORARY_USER, Login.ACCOUNT_FULL, Login.DIALOG_ACCOUNT_FULL},
                {Login.ACCOUNT_FULL, Login.FORMAL_USER, Login.DIALOG_TURN_FORMAL},
                {Login.FORMAL_USER, Login.ACCOUNT_FULL, Login.DIALOG_ACCOUNT_FULL_TOP},
                {Login.FORMAL_USER, Login.FORMAL_USER, -1}};
        for (int[] c : cases) {
            appLike.getShared().edit().putInt("formalFlag", c[0]).putString("loginNameFlag", "a").commit();
            login.dialogType = -1;
            login.judegFormalUser(new JSONObject("{\"obj\":{\"name\":\"a\",\"formalFlag\":" + c[1] + "}}"));
            assertEquals(c[2], login.dialogType);
        }
        // another account's earlier flag gives no tip
        login.dialogType = -1;
        login.judegFormalUser(new JSONObject("{\"obj\":{\"name\":\"b\",\"formalFlag\":" + Login.FORMAL_USER + "}}"));
        assertEquals(-1, login.dialogType);
    }
}
