package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.student.lib.activity.Login;
import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.activity.removeOJActivity;
import com.briretix.student.lib.fragment.webFragment;
import com.briretix.student.lib.service.DataService;
import com.briretix.util.BriretixProp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The trial class, forgotten password, registration, OEM settings, server switch and old app. */
public class LoginLinksTest extends StandIn {
    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String webPage(Intent intent) {
        fragmentContainer page = Robolectric.buildActivity(fragmentContainer.class, intent).setup().get();
        return shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.fl_container)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void deepLinkJoinsTheLiveClass() throws Exception {
        startLogin(new Intent(Intent.ACTION_VIEW, Uri.parse("briretix://join?code=100001")));
        assertEquals("100001", text(inDialog(R.id.et_code)));
        ((EditText) inDialog(R.id.et_nick)).setText("小明");
        inDialog(R.id.bt_join).performClick();

        Intent live = started(fragmentContainer.class);
        assertEquals(appLike.getLiveclassUrl() + "&classCode=100001&nick=%E5%B0%8F%E6%98%8E&uuid=" + appLike.getDeviceUUID(),
                webPage(live));
        assertEquals("小明", appLike.getNickName());
    }

    private static void join(Login login, String code) {
        login.findViewById(R.id.tv_visitor).performClick();
        ((EditText) inDialog(R.id.et_code)).setText(code);
        inDialog(R.id.bt_join).performClick();
    }

    @Test
    public void joinCodesAreAnsweredAndAtMostThreeAreUsed() throws Exception {
        Login login = startLogin(null).get();
        // refused codes use none of the three
        String[][] answers = {{"100002", "课堂已结束"}, {"100003", "课堂还没有开始"}, {"999999", "邀请码不存在"}};
        for (String[] answer : answers) {
            join(login, answer[0]);
            waitFor(() -> answer[1].equals(text(inDialog(R.id.code_tip))));
        }
        for (String code : new String[]{"100001", "100004", "100005"}) {
            join(login, code);
            started(fragmentContainer.class);
        }
        join(login, "100006");
        waitFor(() -> "本设备可用的体验码已用完".equals(text(inDialog(R.id.code_tip))));
        // a code used before still enters
        join(login, "100004");
        started(fragmentContainer.class);
    }

    @Test
    public void linkWithoutACodeLeavesTheJoinDialogEmpty() throws Exception {
        Intent noCode = new Intent(Intent.ACTION_VIEW, Uri.parse("briretix://join"));
        ActivityController<Login> login = startLogin(noCode);
        login.get().findViewById(R.id.tv_visitor).performClick();
        assertEquals("", text(inDialog(R.id.et_code)));
        login.newIntent(noCode);
        assertEquals("", text(inDialog(R.id.et_code)));
    }

    @Test
    public void invitationInTheClipboardAndANewLinkFillTheJoinDialog() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "briretixInvite100003"));
        ActivityController<Login> login = startLogin(null);
        login.get().findViewById(R.id.tv_visitor).performClick();
        assertEquals("100003", text(inDialog(R.id.et_code)));

        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("briretix://join?code=100002")));
        assertEquals("100002", text(inDialog(R.id.et_code)));
    }

    @Test
    public void forgottenPasswordOpensTheResetPage() throws Exception {
        Login login = startLogin(null).get();
        ((EditText) login.findViewById(R.id.et_username)).setText("stu01");
        login.findViewById(R.id.forget).performClick();
        fragmentContainer forget = Robolectric.buildActivity(fragmentContainer.class, started(fragmentContainer.class)).setup().get();
        forget.findViewById(R.id.bt_next).performClick();
        assertEquals("请输入账号", text(inDialog(R.id.dialog_content)));
        ((EditText) forget.findViewById(R.id.et_account)).setText("stu01");
        forget.findViewById(R.id.bt_next).performClick();

        assertEquals(BriretixProp.getOem_server() + "static/resetpwd/?oemName=briretix&realLoginName=stu01&os=android&username=13800000001",
                started(fragmentContainer.class).getStringExtra(webFragment.EXTRA_URL));
    }

    @Test
    public void forgottenPasswordForEmailOnlyAndForNeither() throws Exception {
        Login login = startLogin(null).get();
        ((EditText) login.findViewById(R.id.et_username)).setText("email01");
        DataService.getService().getMobile("email01");
        Intent email = started(fragmentContainer.class);
        fragmentContainer page = Robolectric.buildActivity(fragmentContainer.class, email).setup().get();
        assertEquals("email01", text(page.findViewById(R.id.tv_username)));
        assertEquals("请通过邮箱 email01@example.com 找回密码", text(page.findViewById(R.id.tv_email)));

        DataService.getService().getMobile("none01");
        waitFor(() -> toasted("账号没有绑定手机或邮箱"));

        appLike.getShared().edit().putString("login_switch_env", "u!").commit();
        DataService.getService().getMobile("email01");
        assertEquals("email01@example.com", started(fragmentContainer.class).getStringExtra("user_email"));
    }

    @Test
    public void registeredMobileFillsTheAccountAndLogsIn() throws Exception {
        appLike.getShared().edit().putBoolean("acceptPrivacy", true).commit();
        Login login = startLogin(null).get();
        login.findViewById(R.id.bt_regist).performClick();
        Intent reg = shadowOf(login).getNextStartedActivityForResult().intent;
        fragmentContainer page = Robolectric.buildActivity(fragmentContainer.class, reg).setup().get();
        ((EditText) page.findViewById(R.id.et_mobile)).setText("13700000001");
        ((EditText) page.findViewById(R.id.et_reg_pwd)).setText("abcdef");
        page.findViewById(R.id.bt_reg).performClick();
        waitFor(page::isFinishing);
        shadowOf(login).receiveResult(reg, Activity.RESULT_OK, shadowOf(page).getResultIntent());

        assertEquals("13700000001", text(login.findViewById(R.id.et_username)));
        ((EditText) login.findViewById(R.id.et_pwd)).setText("abcdef");
        login.findViewById(R.id.bt_login).performClick();
        started(Main.class);
    }

    @Test
    public void oemSettingsAreStoredAndShown() throws Exception {
        Login login = startLogin(null).get();
        assertEquals("100", appLike.getOrgId());
        assertEquals("http://localhost:8642/img/briretix", appLike.getImgUrlPre());
        waitFor(() -> ((ImageView) login.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, login.findViewById(R.id.pre_name).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_regist).getVisibility());

        appLike.getShared().edit().putInt("showPreName", 1).putBoolean("registerAble", false).putString("remoteLogin", "sso").commit();
        for (String action : new String[]{"show_pre_name", "action refresh registerAble", "action refresh remote login"}) {
            app.sendBroadcast(new Intent(action));
        }
        waitFor(() -> login.findViewById(R.id.forget).getVisibility() == View.GONE);
        assertEquals("briretix", text(login.findViewById(R.id.pre_name)));
        assertEquals(View.GONE, login.findViewById(R.id.bt_regist).getVisibility());
    }

    @Test
    public void environmentWordIsStoredAndUsedAtTheNextStart() throws Exception {
        Login login = startLogin(null).get();
        ((EditText) login.findViewById(R.id.et_username)).setText("t!");
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        };
        System.setSecurityManager(noExit);
        try {
            login.findViewById(R.id.bt_login).performClick();
            fail("the switch exits");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("t!", BriretixProp.getServer_env());
        Login next = startLogin(null).get();
        assertEquals("登录(测试)", ((Button) next.findViewById(R.id.bt_login)).getText().toString());
    }

    @Test
    public void oldAppIsOfferedForUninstall() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.briretix.student.old";
        shadowOf(app.getPackageManager()).installPackage(old);
        startLogin(null);
        removeOJActivity remove = Robolectric.buildActivity(removeOJActivity.class, started(removeOJActivity.class)).setup().get();
        remove.findViewById(R.id.bt_uninstall).performClick();

        Intent delete = shadowOf(remove).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.briretix.student.old", delete.getDataString());
        assertTrue(remove.isFinishing());
    }
}
