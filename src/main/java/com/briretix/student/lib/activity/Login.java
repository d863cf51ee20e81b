/*
 * Drives the sign-in screen: it normalizes the typed account name, hashes the password with
 * MD5.getMD5 and posts the login request from a worker thread, whose callback stores the user data
 * and asks for the organization settings. The later steps are driven by broadcasts handled in the
 * receiver built by initReceiver: "get_orgsetting" leads to setOrgSettingInfo, teachers then go
 * through "get_teachergroupnum" and setTeacherGroupNum, and the chain ends in goToMain, which
 * opens Main unless the privacy policy still needs accepting. When more than one organization
 * matches, ChooseOrgActivity picks one and onActivityResult repeats the login with that orgId. A
 * second path lets a visitor join a trial class with a code taken from a deep link, the clipboard
 * or AppLike.expericent_code, and saveExpTimeAndCode limits how many distinct codes the device may
 * use. State shared across these steps lives in fields such as orgId, savePwd, joinCode, sentCode
 * and dialogType, and in appLike and its preferences.
 */
package com.briretix.student.lib.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.briretix.student.lib.AppLike;
import com.briretix.student.lib.R;
import com.briretix.student.lib.adapter.LoginAccountRecordAdapter;
import com.briretix.student.lib.fragment.regFragment;
import com.briretix.student.lib.fragment.webFragment;
import com.briretix.student.lib.model.TErrorCode;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.FileUtil;
import com.briretix.student.lib.util.Res;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.student.lib.view.LoadingDialog;
import com.briretix.student.lib.view.MyToast;
import com.briretix.student.lib.view.RoundCornerDialog;
import com.briretix.student.lib.view.alertDialog;
import com.briretix.student.lib.view.confirmDialog;
import com.briretix.student.lib.view.progressDialog;
import com.briretix.util.MD5;
import com.briretix.util.BriretixProp;
import com.briretix.util.Version;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, LoginAccountRecordAdapter.Listener {

    Logger logger = Logger.getLogger(Login.class);

    EditText et_username;
    EditText et_pwd;
    EditText etPreName;
    Button btLogin;
    TextView tv_version;
    ImageView iv_logo;
    ImageView clearNameIv;
    ImageView clearPwIv;
    ImageView showMoreAccountIV;
    PopupWindow popupWindow;

    Context context;

    View main_view;
    String savePwd;
    LoadingDialog myDialog;
    /**
     * Tip type handed to Main as "showDialogTip"; stays -1 unless judegFormalUser matches one of
     * its cases during a successful login.
     */
    public int dialogType = -1;
    /**
     * Account states read from obj.formalFlag in the login response; judegFormalUser compares the
     * previous login's stored state with the new one.
     */
    public static final int FORMAL_USER = 1;
    public static final int TEMPORARY_USER = 0;
    public static final int ACCOUNT_FULL = 2;
    /**
     * Tip codes stored in dialogType for Main to show: DIALOG_TURN_FORMAL for a change to
     * FORMAL_USER, DIALOG_ACCOUNT_FULL for a temporary account that became full, and
     * DIALOG_ACCOUNT_FULL_TOP for a full account in any other case.
     */
    public static final int DIALOG_ACCOUNT_FULL = 10;
    public static final int DIALOG_TURN_FORMAL = 11;
    public static final int DIALOG_ACCOUNT_FULL_TOP = 12;
    public static final String CHECK_OLD = "check";
    /**
     * Organization picked in ChooseOrgActivity; -1 means none has been picked, and login only
     * sends "orgId" when it is not -1. It is reset to -1 after the expired-account dialog is
     * acknowledged.
     */
    private int orgId = -1;
    /**
     * Set when onCreate has already called AppLike.checkUpgrade itself, and passed to Main as
     * "checkUpgraded".
     */
    boolean checkUpgraded = false;

    View contentView;
    /**
     * Top padding of main_view as laid out, kept so the layout listener in onCreate can restore it
     * after it has been reduced for the soft keyboard.
     */
    int paddingtop = 0;
    int offset = 80;
    private BroadcastReceiver recv;

    //加入体验课
    private Button btn_join;
    private ImageView iv_delete_code;
    private ImageView iv_delete_nick;
    private Dialog joinDialog;
    private TextView code_tip;
    private SharedPreferences expClass;
    private RelativeLayout ll_code;
    private EditText et_code;
    private EditText et_nick;
    /**
     * Trial-class code from the launching URI's "code" query parameter. Empty means no URI was
     * read; null means a URI was present but had no "code" parameter, and onCreate then neither
     * logs in nor opens the join dialog.
     */
    private String joinCode = "";
    public static final int ORG_INTENT_CODE = 1000;

    /**
     * Code the user last submitted from the join dialog, kept until the "join_exp_class_success"
     * broadcast so that saveExpTimeAndCode records the code that was actually sent.
     */
    private String sentCode = "";

    /**
     * Order matters here: the orientation is locked first, then a second instance that is not the
     * task root finishes, then the views, receiver and keyboard listener are set up, and only then
     * does the method choose among auto-login, the join dialog and the upgrade check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLike.setIsPad(getResources().getBoolean(R.bool.isTab));
        if (appLike.isPad()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //不是任务栈根时直接结束
        if (!isTaskRoot()) {
            // When another Login already heads the task, a plain launcher start just finishes. Any
            // other intent, such as a deep link, first copies its code into
            // AppLike.expericent_code through getJoinCode, so the instance that keeps running can
            // still find that code.
            if (getIntent() != null) {
                String action = getIntent().getAction();
                if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }else {
                    getJoinCode();
                    finish();
                    return;
                }
            }
        }

        Log.e("体验课堂","onCreate");

        setContentView(R.layout.activity_login);
        init();
        initReceiver();

        //获取activity布局
        contentView = this.findViewById(android.R.id.content);
        // Must run before the joinCode checks below, because joinCode is only filled from the
        // launching intent here.
        getJoinCode();

        offset = Res.dp2px(this, offset * 1f);
        paddingtop = main_view.getPaddingTop();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                //获取View可见区域的bottom
                Rect rect = new Rect();
                // The visible frame shrinks when the soft keyboard opens, so visiableBottom is the
                // height that is still visible.
                contentView.getWindowVisibleDisplayFrame(rect);
                int visiableBottom = rect.bottom - rect.top;

                int buttomHeight = findViewById(R.id.bt_login).getBottom();
                int btBottom = main_view.getHeight() - buttomHeight;

                // The expression reduces to the login button's bottom minus the visible height,
                // which is how far the button lies under the keyboard. Example: with a button
                // bottom of 1500 px and 1200 px visible, offset is 300 and the top padding is cut
                // by 300 so the button comes back into view; once main_view fits again, the saved
                // paddingtop is restored.
                offset = main_view.getHeight() - visiableBottom - btBottom;

                if (main_view.getHeight() <= visiableBottom && main_view.getPaddingTop() != paddingtop) {
                    main_view.setPadding(main_view.getPaddingLeft(), paddingtop, main_view.getPaddingRight(), main_view.getPaddingBottom());
                }else if (main_view.getHeight() > visiableBottom && offset > 0){
                    main_view.setPadding(main_view.getPaddingLeft(), main_view.getPaddingTop() - offset, main_view.getPaddingRight(), main_view.getPaddingBottom());
                }
            }
        });

        // An empty joinCode with a saved name, MD5 password and org id logs in again at once,
        // clearing the cached user info first. Without saved credentials only the upgrade check
        // runs. A non-empty code opens the join dialog instead.
        if (joinCode != null) {
            Log.e("体验课堂","not null--"+joinCode);
            if (joinCode.equals("")) {
                if (!TextUtils.isEmpty(appLike.getLoginName()) && !TextUtils.isEmpty(appLike.getPwdMd5()) && !TextUtils.isEmpty(appLike.getOrgId())) {
                    appLike.setUserInfo(null);
                    login(appLike.getLoginName(), appLike.getPwdMd5());
                } else {
                    checkUpgraded = true;
                    AppLike.checkUpgrade();
                }
            } else {
                join_exp_class();
            }
        }else {
            Log.e("体验课堂","null");
        }

        // The removeOJActivity screen opens only when the check_old resource equals CHECK_OLD and
        // Version.isOldAppInstalled reports the other app; in every other case the eye-protection
        // reminder timer is closed.
        if (getResources().getString(R.string.check_old).equals(CHECK_OLD) && Version.isOldAppInstalled(this)) {
            startActivity(new Intent(this, removeOJActivity.class));
        } else {
            AppLike.EyeProtect.closeAlertTime();
        }


    }

    //如果已经有一个Login的activity,则走这个
    @Override
    protected void onNewIntent(Intent intent) {
        // getJoinCode2, unlike getJoinCode, clears joinCode and AppLike.expericent_code when the
        // new intent has no URI, so an earlier code is not reused; the join dialog opens only when
        // a non-empty code arrived.
        super.onNewIntent(intent);
        getJoinCode2(intent);
        Log.e("体验课堂","onNew--"+joinCode);
        if (!TextUtils.isEmpty(joinCode)) {
            join_exp_class();
        }
        Log.e("体验课堂","onNew");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("体验课堂","onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("体验课堂","onPause");
    }

    /**
     * Every later step of login and of trial-class joining arrives here as a broadcast. Because
     * the receiver is registered with the permission string, only senders holding that permission
     * are delivered to it, and onDestroy unregisters it.
     */
    private void initReceiver() {
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each action maps to one handler; "img_url_update" also needs iv_logo to be set,
                // and "get_orgsetting" passes the current normalized name together with savePwd,
                // the MD5 from the last login call.
                if ("show_pre_name".equals(action)) {
                    refreshPreName();
                } else if ("action refresh remote login".equals(action)) {
                    remoteLogin();
                } else if ("action refresh registerAble".equals(action)) {
                    registerAble();
                } else if (iv_logo != null && "img_url_update".equals(intent.getAction())) {
                    UrlImageViewHelper.setUrlDrawable(iv_logo, appLike.getImgUrlPre() + "/login_logo.png");
                    Log.d("xx", appLike.getImgUrlPre() + "/login_logo.png");
                } else if ("get mobile".equals(action)){
                    String mobileInfo = intent.getStringExtra("mobileInfo");
                    dealMobileResp(mobileInfo);
                }else if ("get_orgsetting".equals(action)){
                    String orgSetting = intent.getStringExtra("orgSetting");
                    setOrgSettingInfo(orgSetting, getLoginName(), savePwd);
                }else if ("get_orgsetting_fail".equals(action)){
                    ToastUtil.showShort(mContext, "获取OEM设置失败");
                }else if ("get_teachergroupnum".equals(action)){
                    String resp = intent.getStringExtra("get_teachergroupnum");
                    setTeacherGroupNum(resp);
                }else if ("get_teachergroupnum_fail".equals(action)){
                    ToastUtil.showShort(mContext, getString(R.string.dialog_content_network_err));
                }else if ("join_exp_class_failed".equals(action)){
                    toast(getResources().getString(R.string.fail_exp));
                }else if ("join_exp_class_success".equals(action)){

                    //服务器接受的体验码才记录，超出可用数量时不能进入
                    String resp = intent.getStringExtra("joinExpClass");
                    // A reply whose code is not 0 always goes on to joinExpClass so that it can
                    // show the error tip. A reply with code 0 goes on only if saveExpTimeAndCode
                    // accepts sentCode. If the reply cannot be parsed, enter_go keeps its value of
                    // true.
                    boolean enter_go = true;
                    try {
                        enter_go = new JSONObject(resp).optInt("code") != 0 || saveExpTimeAndCode(sentCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (enter_go){
                        joinExpClass(resp);
                    }else {
                        code_tip.setVisibility(View.VISIBLE);
                        code_tip.setText(getResources().getString(R.string.no_number));
                        code_tip.setTextColor(Color.RED);
                    }
                }else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
                    Log.e("HOME", "HOME");
                }else if ("accept_privacy_policy".equals(action)){
                    goToMain();
                }
            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction("img_url_update");
        filter.addAction("show_pre_name");
        filter.addAction("get mobile");
        filter.addAction("action refresh remote login");
        filter.addAction("action refresh registerAble");
        filter.addAction("get_orgsetting");
        filter.addAction("get_orgsetting_fail");
        filter.addAction("get_teachergroupnum");
        filter.addAction("join_exp_class_failed");
        filter.addAction("join_exp_class_success");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("accept_privacy_policy");
        filter.addAction("get_teachergroupnum_fail");
        // The third argument is the permission a sender must hold; the null scheduler makes
        // onReceive run on the main thread.
        registerReceiver(recv, filter, "com.briretix.P_lmsjy", null);
    }

    /**
     * Chooses a password-reset route from the account's contact data. In the "u!" environment only
     * an email is accepted. In other environments a mobile number opens the web reset page, an
     * email alone opens the "forget" fragment, and having neither shows account_error.
     */
    private void dealMobileResp(String mobileInfo){

        try {
            JSONObject jo = new JSONObject(mobileInfo);
            JSONObject obj = jo.optJSONObject("obj");

            String mobile = obj.optString("mobile");
            String userEmail = obj.optString("email");

            // getServer_env is compared with equals here, so a null environment value would throw
            // NullPointerException.
            if (BriretixProp.getServer_env().equals("u!")) {
                if (TextUtils.isEmpty(userEmail)) {
                    ToastUtil.showShort(this, R.string.account_error);
                } else {
                    Intent intent = new Intent(context, fragmentContainer.class);
                    intent.putExtra("fragment_content", "forget");
                    intent.putExtra("username", et_username.getText().toString());
                    intent.putExtra("user_email", userEmail);
                    intent.putExtra("user_type", jo.optInt("userType", -1));
                    startActivity(intent);
                }
            }else {
                if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(userEmail)) {
                    ToastUtil.showShort(this, R.string.account_error);
                }else if (TextUtils.isEmpty(mobile)){
                    Intent intent = new Intent(context, fragmentContainer.class);
                    intent.putExtra("fragment_content", "forget");
                    intent.putExtra("username", et_username.getText().toString());
                    intent.putExtra("user_email", userEmail);
                    intent.putExtra("user_type", jo.optInt("userType", -1));
                    startActivity(intent);
                } else {
                    // The reset URL is assembled by plain concatenation; getLoginName and the
                    // mobile number are added without URL encoding.
                    fragmentContainer.build(this)
                            .putExtra("no_title_bar", true)
                            .putExtra("fragment_content_class", webFragment.class)
                            .putExtra("title", getString(R.string.forget_pwd))
                            .putExtra(webFragment.EXTRA_URL, BriretixProp.getOem_server() + "static/resetpwd/?oemName=" + BriretixProp.getOem() + "&realLoginName=" + getLoginName() + "&os=android" + "&username=" + mobile).start();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loading dialog is dismissed before the window goes away, and the receiver is
     * unregistered so that broadcasts stop reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (myDialog != null) {
            myDialog.dismiss();
            myDialog = null;
        }

        if (recv != null)
            unregisterReceiver(recv);

        super.onDestroy();
    }

    /**
     * A non-empty remote-login value hides the forget-password link. Nothing here shows it again,
     * so the link stays hidden once hidden.
     */
    private void remoteLogin() {

        //远程登录隐藏忘记密码按钮
        if (!TextUtils.isEmpty(appLike.getRemoteLogin()) && findViewById(R.id.forget) != null) {
            findViewById(R.id.forget).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the register button when registration is disabled. This runs after init has set its
     * visibility from R.bool.show_reg, so either rule can hide it.
     */
    private void registerAble(){
        if (!appLike.getRegisterAble() && findViewById(R.id.bt_regist) != null) {
            findViewById(R.id.bt_regist).setVisibility(View.GONE);
        }
    }

    /**
     * When the "showPreName" preference is 1, the OEM name appears as a fixed prefix field and the
     * username hint is cleared. Any other value, including a missing one (-1), hides the prefix.
     * The login button state is then recomputed.
     */
    public void refreshPreName() {
        int showPreName = appLike.getShared().getInt("showPreName", -1);

        if (showPreName == 1) {
            et_username.setHint("");
            etPreName.setVisibility(View.VISIBLE);
            etPreName.setText(BriretixProp.getOem());
        } else {
            etPreName.setVisibility(View.GONE);
        }
        resetLoginBtnStatus();
    }

    /**
     * Binds the views and listeners, applies remote-login, registration and environment settings,
     * fills the username from the saved account list or appLike, and wires the text watchers that
     * keep the clear icons and login button in step with the fields.
     */
    private void init() {
        context = this;
        et_username = findViewById(R.id.et_username);
        tv_version = findViewById(R.id.tv_info_version);
        et_pwd = findViewById(R.id.et_pwd);
        iv_logo = findViewById(R.id.logo);
        main_view = findViewById(R.id.main);
        etPreName = findViewById(R.id.pre_name);
        clearNameIv = findViewById(R.id.clear_name_tv);
        clearPwIv = findViewById(R.id.clear_pw_tv);
        showMoreAccountIV = findViewById(R.id.show_more_account);
        et_username.setOnFocusChangeListener(this);
        et_pwd.setOnFocusChangeListener(this);
        clearNameIv.setOnClickListener(this);
        clearPwIv.setOnClickListener(this);
        showMoreAccountIV.setOnClickListener(this);

        // Setting the typeface before the transformation keeps the password field in the default
        // font instead of the monospace font a password input type can bring.
        et_pwd.setTypeface(Typeface.DEFAULT);
        et_pwd.setTransformationMethod(new PasswordTransformationMethod());
        btLogin = findViewById(R.id.bt_login);
        btLogin.setOnClickListener(this);

        findViewById(R.id.forget).setOnClickListener(this);
        findViewById(R.id.bt_regist).setOnClickListener(this);
        findViewById(R.id.bt_regist).setVisibility(getResources().getBoolean(R.bool.show_reg) ? View.VISIBLE : View.GONE);

        //如果是预定义的前缀，则显示前缀
        refreshPreName();

        //远程登录屏蔽忘记密码按钮
        remoteLogin();

        registerAble();

        // 如果不是线上服务器则显示是那个服务器
        String server = BriretixProp.getServer_env();
        // Each recognized environment code picks its own login-button label resource; an empty
        // code shares the label of "p!", and an unknown code leaves the layout's text unchanged.
        if (server.equals("p!") || TextUtils.isEmpty(server)) {
            btLogin.setText(R.string.login);
        } else if (server.equals("d!")) {
            btLogin.setText(R.string.login_dev);
        } else if (server.equals("t!")) {
            btLogin.setText(R.string.login_test);
        } else if (server.equals("u!")) {
            btLogin.setText(R.string.login_usa);
        } else if (server.equals("b!")){
            btLogin.setText(R.string.login_gray);
        } else if (server.equals("y!")){
            btLogin.setText(R.string.login_yangguan);
        }

        // The save-name checkbox is pre-checked only when the feature is on and a name was saved
        // before; setOrgSettingInfo later reads this box to decide whether the name is kept.
        if (getResources().getBoolean(R.bool.show_save_login) && !TextUtils.isEmpty(appLike.getLoginName())) {
            CheckBox saveLoginName = findViewById(R.id.save_loginname);
            saveLoginName.setChecked(true);
        }

        /*loginRecordList 记录不为空: 显示最近一次登陆账号,并显示下拉图标
        * 记录为空: 使用appLike.getLoginName() 显示账号, 隐藏下拉图标*/
        loginRecordList = FileUtil.LoginAccountRecord.readLoginAccountRecord(this);
        // The saved records come from FileUtil.LoginAccountRecord, and index 0 is put in the field
        // as the most recent account.
        if (loginRecordList.size() > 0) {
            showMoreAccountIV.setVisibility(View.VISIBLE);
            et_username.setText(loginRecordList.get(0));
        } else {
            showMoreAccountIV.setVisibility(View.GONE);
            if (appLike.getLoginName() != null){
                et_username.setText(appLike.getLoginName());
            }else {
                et_username.setText("");
            }
        }
        if (!TextUtils.isEmpty(et_username.getText().toString().trim())) {
            clearNameIv.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(appLike.getImgUrlPre())) {
            UrlImageViewHelper.setUrlDrawable(iv_logo, appLike.getImgUrlPre() + "/login_logo.png");
        }

        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(et_username.getText().toString())) {
                    clearNameIv.setVisibility(View.VISIBLE);
                } else {
                    clearNameIv.setVisibility(View.GONE);
                }
                resetLoginBtnStatus();
            }
        });

        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(et_pwd.getText().toString())) {
                    clearPwIv.setVisibility(View.VISIBLE);
                } else {
                    clearPwIv.setVisibility(View.GONE);
                }
                resetLoginBtnStatus();
            }
        });

        //软键盘回车直接触发登录
        et_pwd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the ACTION_DOWN half of the Enter key starts a login, so one press does not
                // log in twice. The name goes through the same replacements as getLoginName except
                // newline removal.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN ){
                        login(et_username.getText().toString()
                                .replaceAll("-", "_")
                                .replaceAll(" ", "")
                                .replaceAll("－", "_")
                                .replaceAll("＿", "_"), MD5.getMD5(et_pwd.getText().toString()));
                    }
                }
                // Returning false lets the EditText handle the key as well.
                return false;
            }
        });

        tv_version.setText(tv_version.getText().toString() + Version.getVersion(this));
        final TextView accept_tourists = findViewById(R.id.tv_visitor);

        accept_tourists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                join_exp_class();
            }
        });

        // For the "yangguan" OEM the visitor entry is made INVISIBLE rather than GONE, so it still
        // takes its space in the layout.
        if (BriretixProp.getOem().equals("yangguan")){
            accept_tourists.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Builds and shows the trial-class dialog from scratch each time, dismissing any dialog still
     * open. Its fields are stored in members that joinExpClass and showTip use later. The code
     * field is prefilled from joinCode first, then from the clipboard, then from
     * AppLike.expericent_code.
     */
    private void join_exp_class(){

        if (joinDialog!=null && joinDialog.isShowing()){
            joinDialog.dismiss();
        }

        AlertDialog.Builder joinExpClass = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.layout_join_code, null);

        RelativeLayout rl_close = view.findViewById(R.id.rl_close);

        code_tip = view.findViewById(R.id.code_tip);

        btn_join = view.findViewById(R.id.bt_join);

        et_code = view.findViewById(R.id.et_code);

        et_nick = view.findViewById(R.id.et_nick);
        //目前课堂使用账号昵称
        et_nick.setText(AppLike.getAppLike().getNickName());

        ll_code = view.findViewById(R.id.ll_code);

        iv_delete_code = view.findViewById(R.id.iv_delete_code);
        iv_delete_nick = view.findViewById(R.id.iv_delete_nick);

        // A prefilled code makes the join button clickable at once, even before the text watcher
        // below, which is added later, has checked its length.
        if (TextUtils.isEmpty(joinCode)){
            String code = clipboardContent();
            if (!code.equals("")){
                et_code.setText(code);
                et_code.setSelection(et_code.getText().length());
                btn_join.setClickable(true);
                btn_join.setAlpha(1.0f);
            }else {
                if (!TextUtils.isEmpty(AppLike.expericent_code)){
                    et_code.setText(AppLike.expericent_code);
                    et_code.setSelection(et_code.getText().length());
                    btn_join.setClickable(true);
                    btn_join.setAlpha(1.0f);
                }
            }
        }else {
            //有邀请码先直接使用
            et_code.setText(joinCode);
            et_code.setSelection(et_code.getText().length());
            btn_join.setClickable(true);
            btn_join.setAlpha(1.0f);
        }

        // The AlertDialog is created without content and shown first, and only then is the custom
        // view set on its window and the window resized to 340 by 296 dp, centred, with y set to
        // 100.
        joinDialog = joinExpClass.create();
        joinDialog.setCanceledOnTouchOutside(false);
        joinDialog.show();
        Window window = joinDialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.y = 100;
        layoutParams.width = Res.dp2px(this,340);
        layoutParams.height = Res.dp2px(this,296);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM by default when it has no text fields of its own;
        // clearing it lets the soft keyboard open for the code and nickname fields in the custom
        // view.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        rl_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinDialog.dismiss();
            }
        });

        iv_delete_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_code.setText("");
                iv_delete_code.setVisibility(View.GONE);
            }
        });

        iv_delete_nick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_nick.setText("");
                iv_delete_nick.setVisibility(View.GONE);
            }
        });

        btn_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // sentCode is stored before the request so that the success broadcast can record
                // exactly this code. The clipboard is cleared right after sending, so the same
                // invitation is not offered again the next time the dialog opens.
                sentCode = et_code.getText().toString();
                DataService.getService().getExpClass(et_code.getText().toString(),getDeviceUUID(),et_nick.getText().toString());

                clearClipboard();

            }
        });

        // Typing hides a visible error tip and restores the normal background. The join button is
        // enabled only from 6 characters on; for example "12345" leaves it at alpha 0.4 and
        // unclickable.
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (code_tip.getVisibility() == View.VISIBLE){
                    code_tip.setVisibility(View.INVISIBLE);
                    ll_code.setBackgroundResource(R.drawable.join_code_middle_bg);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (iv_delete_code.getVisibility() == View.GONE){
                    iv_delete_code.setVisibility(View.VISIBLE);
                    iv_delete_nick.setVisibility(View.GONE);
                }
                if (editable.length() >= 6){
                    btn_join.setAlpha(1.0f);
                    btn_join.setClickable(true);
                }else {
                    btn_join.setAlpha(0.4f);
                    btn_join.setClickable(false);
                }

                if (editable.toString().length() == 0){
                    iv_delete_code.setVisibility(View.GONE);
                }

            }
        });

        // The two delete icons are kept exclusive: focusing the code field hides the nickname's
        // icon and shows its own icon when the field has text; the nickname field does the mirror
        // of this.
        et_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus && iv_delete_nick.getVisibility() == View.VISIBLE){
                    iv_delete_nick.setVisibility(View.GONE);
                }

                if (hasFocus && !et_code.getText().toString().equals("")){
                    iv_delete_code.setVisibility(View.VISIBLE);
                }

            }
        });

        //设置昵称长度
        et_nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        et_nick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus && iv_delete_code.getVisibility() == View.VISIBLE){
                    iv_delete_code.setVisibility(View.GONE);
                }

                if (hasFocus && !et_nick.getText().toString().equals("")){
                    iv_delete_nick.setVisibility(View.VISIBLE);
                }

            }
        });

        //昵称输入过滤特殊字符
        et_nick.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Replacing the text runs this watcher again, but the filtered text is then
                // unchanged, so the recursion stops after one pass. Example: "a b$c" has its space
                // removed, giving "ab$c". The 10-character LengthFilter set above still applies.
                String charSequence1 = et_nick.getText().toString();
                String str = stringFilter(charSequence1);
                if (!charSequence1.equals(str)) {
                    et_nick.setText(str);
                    et_nick.setSelection(str.length());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (iv_delete_nick.getVisibility() == View.GONE){
                    iv_delete_nick.setVisibility(View.VISIBLE);
                    iv_delete_code.setVisibility(View.GONE);
                }
                if (editable.toString().length() == 0){
                    iv_delete_nick.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Removes each character outside the allowed set (ASCII letters and digits, CJK ideographs
     * from U+4E00 to U+9FA5, and the listed punctuation) and then trims. Spaces are not in the
     * set, so "Tom Lee" becomes "TomLee".
     */
    public static String stringFilter(String str) throws PatternSyntaxException {
        String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5_\\.\\+=!@#%&\\*\\(\\)\\[\\]\\\\<>\\?/'\";\\{\\}\\|~`\\$]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Returns an invitation code only when the first clip item's text starts with the 14-character
     * prefix "briretixInvite"; substring(14, 20) takes the six characters right after it. Any
     * other or missing clip gives "".
     */
    private String clipboardContent(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData = clipboard.getPrimaryClip();

        if (clipData!=null){
            ClipData.Item item = clipData.getItemAt(0);

            if (null != item.getText()){
                String str = item.getText().toString();

                // Text that has the prefix but fewer than 20 characters makes substring throw
                // StringIndexOutOfBoundsException.
                if (str.startsWith("briretixInvite")){
                    return str.substring(14, 20);
                }else {
                    return "";
                }
            }else {
                return "";
            }
        }else {
            return "";
        }
    }

    /**
     * Reads the "code" query parameter of the launching URI into joinCode and mirrors it into
     * AppLike.expericent_code. Without a URI both keep their current values.
     */
    private void getJoinCode(){

        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData(); //Activity被调用时的uri
            if (uri != null) {
                // getQueryParameter returns null when the parameter is absent, which is how
                // joinCode can become null.
                joinCode = uri.getQueryParameter("code");
                AppLike.expericent_code = joinCode;
            }
        }

    }

    /**
     * Variant for onNewIntent that also resets both values to "" when the new intent carries no
     * URI.
     */
    private void getJoinCode2(Intent intent){

        if (intent != null) {
            Uri uri = intent.getData(); //Activity被调用时的uri
            if (uri != null) {
                joinCode = uri.getQueryParameter("code");
                AppLike.expericent_code = joinCode;
            }else {
                joinCode = "";
                AppLike.expericent_code = "";
            }
        }

    }

    /**
     * The login button is enabled only when both fields are non-blank after trimming; a password
     * made only of spaces keeps it grey and unclickable.
     */
    private void resetLoginBtnStatus() {
        if (!TextUtils.isEmpty(et_username.getText().toString().trim()) && !TextUtils.isEmpty(et_pwd.getText().toString().trim())) {
            btLogin.setBackground(getResources().getDrawable(R.drawable.login_bt_login));
            btLogin.setClickable(true);
        } else {
            btLogin.setBackground(getResources().getDrawable(R.drawable.login_bt_grey));
            btLogin.setClickable(false);
        }
    }

    /**
     * Handles clicks for the listeners registered in init; the visitor entry has its own listener
     * there.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                // A username equal to one of the environment codes does not log in: switchDev
                // stores it and ends the process.
                if (switchDev(et_username.getText().toString()) == true) {
                    break;
                }
                login(getLoginName(), MD5.getMD5(et_pwd.getText().toString()));
                break;
            case R.id.bt_regist:
                fragmentContainer.build(this).putExtra("no_title_bar", true)
                        .putExtra("title", getString(R.string.regist))
                        .putExtra("fragment_content_class", regFragment.class).startForResult(0);
                break;
            case R.id.clear_name_tv:
                et_username.setText("");
                break;
            case R.id.clear_pw_tv:
                et_pwd.setText("");
                break;
            case R.id.show_more_account:
                showMoreAccount();
                // The arrow is turned to 180 degrees while the list is open; the popup's dismiss
                // listener turns it back to 0.
                showMoreAccountIV.setRotation(180);
                break;
            case R.id.forget:
                Intent intent = new Intent(this, fragmentContainer.class);
                // 是否需要标题栏
                intent.putExtra("no_title_bar", true);
                intent.putExtra("fragment_content", "forget_pwd");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Saved account names read in init; the dropdown adapter gets this list, and removeItem checks
     * its size after a deletion.
     */
    ArrayList<String> loginRecordList;
    /**
     * Shows the saved accounts in a focusable popup placed at the vertical window position of the
     * username underline, centred horizontally; tapping outside dismisses it.
     */
    private void showMoreAccount() {
        View view = LayoutInflater.from(context).inflate(R.layout.login_account_record_layout, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        LoginAccountRecordAdapter adapter = new LoginAccountRecordAdapter(loginRecordList, this);
        recyclerView.setAdapter(adapter);

        popupWindow = new PopupWindow();

        View anchorView = findViewById(R.id.line_usernmae);
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);

        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showMoreAccountIV.setRotation(0);
            }
        });
        /* 超过3个账号时, 高度限制为三个账号的高度 */
        if (loginRecordList.size() > 3) {
            // More than three records cap the height at three 64 dp rows; for example five records
            // give 192 dp, and the list scrolls for the rest.
            popupWindow.setHeight(3 * Res.dp2px(context, 64));
        } else {
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.showAtLocation(anchorView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, location[1]);
    }

    /**
     * Requests the account's contact data for the normalized name; an empty name shows an alert
     * instead.
     */
    private void checkIsEmptyName(){

        if (!TextUtils.isEmpty(getLoginName())){
            DataService.getService().getMobile(getLoginName());
        }else {
            new alertDialog(this, R.string.dialog_default_title, R.string.dialog_content_input_user, R.string.ok).show();
        }
    }

    // 环境切换标记
    @SuppressLint("ApplySharedPref")
    public boolean switchDev(String env) {
        // commit is synchronous, so the chosen environment is on disk before System.exit ends the
        // process at once; apply writes in the background and the value could be lost. The return
        // statements after exit are never reached.
        if (env.equals("p!")) {
            appLike.getShared().edit().putString("login_switch_env", "p!").commit();
            System.exit(0);
            return true;
        } else if (env.equals("d!")) {
            appLike.getShared().edit().putString("login_switch_env", "d!").commit();
            System.exit(0);
            return true;
        } else if (env.equals("t!")) {
            appLike.getShared().edit().putString("login_switch_env", "t!").commit();
            System.exit(0);
            return true;
        } else if (env.equals("u!")) {
            appLike.getShared().edit().putString("login_switch_env", "u!").commit();
            System.exit(0);
            return true;
        } else if (env.equals("b!")){
            appLike.getShared().edit().putString("login_switch_env", "b!").commit();
            System.exit(0);
            return true;
        } else if (env.equals("y!")){
            appLike.getShared().edit().putString("login_switch_env", "y!").commit();
            System.exit(0);
            return true;
        }
        return false;
    }

    /**
     * Normalizes the typed name before it is sent: ASCII and full-width hyphens and the full-width
     * underscore become "_", and spaces and newlines are removed. Example: "ab-c d＿e" becomes
     * "ab_cd_e".
     */
    private String getLoginName() {
        return et_username.getText().toString()
                // 普通减号处理
                .replaceAll("-", "_")
                // 空格处理
                .replaceAll(" ", "")
                // 减号特殊符号处理
                .replaceAll("－", "_")
                // 下划线特殊符号处理
                .replaceAll("＿", "_")
                //换行符
                .replaceAll("\n","");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the registration screen started from onClick; a returned "mobile"
        // extra is put into the username field.
        if (requestCode == 0) {
            // 注册返回的手机号填入账号输入框
            String mobile = data != null ? data.getStringExtra("mobile") : null;
            if (!TextUtils.isEmpty(mobile))
                et_username.setText(mobile);

        } else if(requestCode == ORG_INTENT_CODE){
            // Coming back from ChooseOrgActivity logs in again with the chosen org. The typed
            // password is hashed if present; otherwise the saved MD5 from appLike is used. With no
            // data, for example when the user backs out, nothing happens.
            if (data != null){
                orgId = data.getIntExtra("select_org",-1);
                String md5Pwd = "";
                if (!TextUtils.isEmpty(et_pwd.getText().toString().trim())){
                    md5Pwd = MD5.getMD5(et_pwd.getText().toString().trim());
                }else {
                    md5Pwd = appLike.getPwdMd5();
                }
                login(getLoginName(), md5Pwd);
            }
        }
    }

    /**
     * Maps a server error code to a message: an unknown user also clears the password field, an
     * org mismatch gets its own message, and any other code gets the network-error text. An
     * expired account gets a dialog instead of a toast.
     */
    private void loginErr(final int code, final String dealResp) {
        if (myDialog != null && myDialog.isShowing())
            myDialog.dismiss();
        // runOnUiThread lets this be called from the network callback, since the dialog, toast and
        // field changes need the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int msgId;
                if (code == TErrorCode.TUSERSERVICE_NO_SUCH_USER.getValue()) {
                    msgId = R.string.dialog_content_no_user;
                    et_pwd.setText("");
                } else if (code == TErrorCode.TUSERSERVICE_ORG_MISMATCH.getValue()) {
                    msgId = R.string.dialog_content_org_mismatch;
                } else {
                    msgId = R.string.dialog_content_network_err;
                }
                if (code == TErrorCode.TUSERSERVICE_USER_EXPIRED.getValue()){
                    final RoundCornerDialog roundCornerDialog = new RoundCornerDialog(Login.this, R.style.MyDialogStyle);
                    roundCornerDialog.setCanceledOnTouchOutside(true);
                    roundCornerDialog.dismissCnacleBt();
                    roundCornerDialog.setFirstLine(getString(R.string.account_login_first));
                    roundCornerDialog.setSecondLine(getString(R.string.account_login_second));
                    // The service phone comes first from the failure response. If it is missing,
                    // the cached student login info is used, but only when its org_id equals the
                    // org chosen in this session.
                    String servicePhone = parsePhone(dealResp);
                    if (!TextUtils.isEmpty(servicePhone)){
                        roundCornerDialog.setThirdLine(servicePhone);
                    }else if (appLike.getStuLoginInfo() != null && !TextUtils.isEmpty(appLike.getStuLoginInfo().getObj().getMyOrg().getService_phone()) && appLike.getStuLoginInfo().getObj().getOrg_id() == orgId){
                        roundCornerDialog.setThirdLine(appLike.getStuLoginInfo().getObj().getMyOrg().getService_phone());
                    }
                    roundCornerDialog.show();
                    roundCornerDialog.setListener(new RoundCornerDialog.DialogClickListener() {
                        @Override
                        public void clickOk() {
                            roundCornerDialog.dismiss();
                            myDialog.dismiss();
                            // Clearing orgId lets the next login attempt send no org choice.
                            orgId = -1;
                        }

                        @Override
                        public void clickCancle() {

                        }
                    });
                }else {
                    MyToast.makeText(mContext, mContext.getString(msgId), MyToast.InfoType.Error).show();
                }
            }
        });
    }

    /**
     * Reads obj.service_phone from the response; an empty input, missing keys or invalid JSON all
     * give "".
     */
    private String parsePhone(String dealResp){
        String phone = "";
        if (TextUtils.isEmpty(dealResp)){
            return phone;
        }
        try {
            JSONObject jsonObject = new JSONObject(dealResp);
            JSONObject objJson = jsonObject.getJSONObject("obj");
            phone = objJson.getString("service_phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phone;
    }

    /**
     * Builds the request on a new thread and hands it to the DataService singleton, whose callback
     * finishes on 200 with code 0, switches to organization selection when needed, and otherwise
     * reports through loginErr. savePwd is stored so that setOrgSettingInfo can later save this
     * MD5.
     */
    private void login(final String username, final String pwdmd5) {
        // 获取手机操作系统信息
        final String device_message = "Android" + "," + Build.MANUFACTURER + "," + Build.PRODUCT + "," + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE;

        savePwd = pwdmd5;
        myDialog = progressDialog.getMyDialog(this, R.string.loading_login, true);
        myDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // lastOrgId is sent only when positive, and orgId only once chosen, so the server
                // can pick the organization without asking again.
                final int lastOrgId = AppLike.getAppLike().getLastLoginOrgid();
                final JSONObject user = new JSONObject();
                try {
                    user.put("name", username);
                    user.put("version", BriretixProp.getApp_ver());
                    user.put("passwd", pwdmd5);
                    user.put("role", appLike.getRole());
                    user.put("oemId", appLike.getOrgId());
                    user.put("ostype", "android");
                    user.put("osInfo",device_message);
                    // The field is read on the worker thread when the request is built, so the
                    // value set by onActivityResult is the one sent on the repeated login.
                    if (orgId != -1){
                        user.put("orgId", orgId);
                    }
                    if (lastOrgId > 0){
                        user.put("lastOrgId", lastOrgId);
                    }

                } catch (Exception e) {
                }

                final DataService ds = DataService.getService();
                // The callback is registered on the shared DataService instance just before
                // ds.login.
                ds.setiLoginSuccess(new DataService.ILoginSuccess() {
                    @Override
                    public void success(Response response) {
                        if (response.code() == 200) {
                            try {
                                String dealRes = response.body().string();
                                final JSONObject jo = new JSONObject(dealRes);
                                if (jo.getInt("code") == 0) {
                                    // The account is added to the saved list as soon as the server
                                    // accepts the credentials, before any organization choice.
                                    FileUtil.LoginAccountRecord.saveLoginAccountRecord(context, username);
                                    // The user data is stored only when no choice is needed or one
                                    // has already been made (orgId is not -1). Otherwise the
                                    // progress dialog closes and the matched organizations go to
                                    // ChooseOrgActivity.
                                    if (!needChooseOrg(jo) || orgId != -1 ){
                                        int loginType = jo.getInt("mytype");
                                        appLike.setRole(loginType);
                                        appLike.setUserInfo(jo);
                                        appLike.saveLoginInfo(dealRes);
                                        long cataLogFormalId = jo.getJSONObject("obj").getJSONObject("myOrg").optLong("code", 0);
                                        appLike.saveCataId(cataLogFormalId);
                                        // judegFormalUser must run before saveFormalFlag, because
                                        // it compares the new flag with the one the previous login
                                        // saved.
                                        judegFormalUser(jo);
                                        saveFormalFlag(jo);
                                        // The login is not finished here: the reply to this
                                        // request arrives as the "get_orgsetting" broadcast and
                                        // continues in setOrgSettingInfo.
                                        getOrgSetting();//获取机构设置
                                    }else {
                                        myDialog.dismiss();
                                        try {
                                            String data = jo.getJSONObject("obj").getJSONArray("matchedOrgs").toString();
                                            chooseOrg(data);
                                        } catch (Exception e) { }
                                    }
                                } else {
                                    loginErr(jo.getInt("code"),dealRes);
                                }
                            } catch (Exception e) {
                                // Any exception while reading or parsing the response ends up
                                // here.
                                loginErr(R.string.dialog_content_network_err, "");
                            }
                        } else {
                            loginErr(R.string.dialog_content_network_err, "");
                        }
                    }
                });
                ds.login(user);
            }
        }).start();
    }

    //检测是否需要多机构匹配
    private boolean needChooseOrg(JSONObject jo){
        // A choice is needed only when more than one organization matched and the remembered org
        // id is missing (0 or less) or differs from obj.org_id. Example: two matches with a
        // remembered id of 0 gives true. Missing keys give false.
        boolean need = false;
        try {
            int lastLoginOrgid = AppLike.getAppLike().getLastLoginOrgid();
            JSONObject obj = jo.getJSONObject("obj");
            JSONArray matchedOrgs = obj.getJSONArray("matchedOrgs");
            if (matchedOrgs.length() > 1){
                if (lastLoginOrgid <= 0 || lastLoginOrgid != obj.getInt("org_id")){
                    need = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return need;
    }

    /**
     * The matched organizations are passed on as JSON text, and the result comes back to
     * onActivityResult under ORG_INTENT_CODE.
     */
    private void chooseOrg(String data){
        Intent intent = new Intent(this, ChooseOrgActivity.class);
        intent.putExtra("orgInfo",data);
        startActivityForResult(intent,ORG_INTENT_CODE);
    }

    public void getOrgSetting(){//获取机构设置
        DataService.getService().getOrgSetting(appLike.getToken(), appLike.getUserOrgId());
    }

    public void getTeacherGroupNum(){//获取老师的班级数量
        DataService.getService().getTeahcerGroupNum(appLike.getToken());
    }

    /**
     * Stores the raw settings, then on code 0 copies each feature flag with a default used when
     * the key is missing. It then saves the name, which becomes "" when the save checkbox is shown
     * and unchecked, and the MD5 password. Teachers go on to the class-count request; everyone
     * else goes to goToMain. Any other code reports a network error.
     */
    public void setOrgSettingInfo(String orgSetting,String loginName,String pwdMd5){
        appLike.setOs(orgSetting);
        try {
            JSONObject jsonObject = new JSONObject(orgSetting);
            int code = jsonObject.optInt("code", -1);
            if (0 == code) {
                JSONObject obj = jsonObject.getJSONObject("obj");
                appLike.setDisableTeacherCreateClass(obj.optBoolean("disableteacher_create_class", false));
                appLike.setDisableQa(obj.optBoolean("disable_qa_m", false));
                appLike.setDisableWkT(obj.optBoolean("disable_weike_teacher",false));
                appLike.setDisableWk(obj.optBoolean("disable_weike_student",false));
                appLike.setDisableMall(obj.optBoolean("disable_mall_m",false));
                appLike.setShowSS(obj.optBoolean("s_show_susuan",false));
                appLike.setShowPhone(obj.optBoolean("s_show_user_phone", false));
                appLike.setShowPhoneT(obj.optBoolean("t_show_user_phone", false));
                appLike.setShowZY(obj.optBoolean("enable_zuoye_m", false));
                appLike.setShowZYJ(obj.optBoolean("supportzyj", false));
                appLike.setShowZW(obj.optBoolean("enable_zhuiwen", false));
                appLike.setDisableLiveclass(obj.optBoolean("disable_liveclass_m", false));
                appLike.setDisableRecordS(obj.optBoolean("disable_liveclassrecord_m_s", false));
                appLike.setDisableRecordT(obj.optBoolean("disable_liveclassrecord_m_t", false));
                appLike.setEnableZyVideo(obj.optBoolean("enableZyVideo", false));
                appLike.setEnableStudentEditName(obj.optBoolean("enableStudentEditName", false));
                // When the key is missing, the upload mode defaults to "POLYV".
                appLike.setUploadMode(obj.optString("videoISP", "POLYV"));
                appLike.setEnableClassIconTag(obj.optBoolean("enableClassIconTag", false));
                appLike.setTeaching(obj.optBoolean("teaching",false));
                appLike.setSupportCast(obj.optBoolean("supportCast",false));
                appLike.setSupportZyPigaiOcr(obj.optBoolean("supportZyPigaiOcr", false));
                // payProvider is stored as the array's JSON text, or "" when the key is missing or
                // is not an array.
                if(obj.optJSONArray("payProvider") != null){
                    appLike.setPayProvider(obj.optJSONArray("payProvider").toString());
                }else {
                    appLike.setPayProvider("");
                }
                if (getResources().getBoolean(R.bool.show_save_login) && !((CheckBox) findViewById(R.id.save_loginname)).isChecked()) {
                    appLike.setLoginName("");
                } else {
                    appLike.setLoginName(loginName);
                }
                appLike.setPwdMd5(pwdMd5);

                // The class-count reply arrives as the "get_teachergroupnum" broadcast and
                // continues in setTeacherGroupNum.
                if (appLike.isTeacher()){
                    getTeacherGroupNum();
                }else {
                    goToMain();
                }
            } else {
                loginErr(R.string.dialog_content_network_err,"");
            }
        } catch (JSONException e) {
            logger.error(e);
            e.printStackTrace();
        }
    }

    /**
     * With code 0 and a class count of 0 or less, teaching mode is switched off. goToMain runs
     * afterwards in every case, even when the reply cannot be parsed.
     */
    void setTeacherGroupNum(String resp){
        try {
            JSONObject jsonObject = new JSONObject(resp);
            int code = jsonObject.optInt("code",-1);
            if (code == 0){
                int num = jsonObject.getInt("obj");
                if (num <= 0 && appLike.getTeaching()){//没有班级时关闭授课
                    appLike.setTeaching(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        goToMain();
    }

    /**
     * Handles the join reply. Codes 3001, 3002 and 3003 show their matching tips in the dialog,
     * and any other non-zero code is ignored. On code 0 the dialog closes, obj.query is appended
     * to the live-class URL, cached user info is cleared, the class is started and the nickname is
     * saved.
     */
    void joinExpClass(String resp){

        try {
            JSONObject jsonObject = new JSONObject(resp);
            int code = jsonObject.optInt("code");
            if (code != 0){
                switch (code){
                    case 3001:
                        showTip(getResources().getString(R.string.class_finish));
                        break;
                    case 3002:
                        showTip(getResources().getString(R.string.class_not_start));
                        break;
                    case 3003:
                        showTip(getResources().getString(R.string.code_not_exist));
                        break;
                    default:
                        break;
                }
            }else {

                joinDialog.dismiss();
                JSONObject obj = jsonObject.optJSONObject("obj");
                String query = obj.optString("query");
                // Example: with a live-class URL of "…?a=1" and a query of "b=2", the result is
                // "…?a=1&b=2".
                String url = appLike.getLiveclassUrl()+"&"+query;
                appLike.setUserInfo(null);
                appLike.startUpime(this,url);

                //保存登录昵称
                appLike.setNickName(et_nick.getText().toString());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows an error text under the code field with the orange background; the code field's
     * watcher hides it again on the next edit.
     */
    private void showTip(String text){
        code_tip.setVisibility(View.VISIBLE);
        code_tip.setText(text);
        ll_code.setBackgroundResource(R.drawable.join_code_middle_bg_orange);
    }

    /**
     * Without accepted privacy terms, AcceptPrivacyActivity opens and this activity stays; the
     * "accept_privacy_policy" broadcast then calls goToMain again. With them accepted, reminders,
     * the org id and time zone are handled and Main starts.
     */
    void goToMain() {
        if (myDialog != null) {
            myDialog.dismiss();
        }
        if(appLike.acceptPrivacy()){
            // Teachers have the eye-exercise reminder closed; students restart it from now.
            if (appLike.isTeacher()){
                //教师登录
                AppLike.EyeProtect.closeAlertTime();
            }else {
                //学生app登录,处理眼保健操提醒
                AppLike.EyeProtect.startDate = new Date();
                AppLike.EyeProtect.updateAlertTime();
            }


            // Only students with a saved login name reset the nine o'clock reminder data and fetch
            // the server time. Because setOrgSettingInfo stores "" when the name is not kept, that
            // empty name still passes the null check.
            if (!(appLike.isTeacher())) {
                String loginName = appLike.getLoginName();
                if (loginName != null) {
                    compareLoginName(loginName);
                    AppLike.NineClockRemind.getServerTime();
                }
            }
            // 保存机构位置
            if (orgId>0){
                // Only a positive orgId is remembered, so needChooseOrg can skip the choice next
                // time.
                appLike.setLastLoginOrgid(orgId);
            }
            getTimeZone();
            // 清除已写入的token
            AppLike.writetoken = null;
            // The launching URI is passed on to Main before this activity finishes.
            Intent intent = new Intent(this, Main.class);
            intent.putExtra("checkUpgraded", checkUpgraded);
            intent.putExtra("showDialogTip", dialogType);
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        }else {
            startActivity(new Intent(this, AcceptPrivacyActivity.class));
        }
    }

    /**
     * 根据当前设备的时间设置获取系统时区，判断是否需要请求服务器获取已设置时区信息
     */
    private void getTimeZone(){
        // Subtracting ZONE_OFFSET and then measuring the gap to the current time leaves the zone
        // offset in milliseconds; integer division turns it into whole hours. Daylight saving is
        // not in ZONE_OFFSET.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET));
        Long diff = System.currentTimeMillis() - cal.getTimeInMillis();
        Long diffHour = diff / (60 * 60 * 1000);
        Log.e("xxxx","当前时区"+diffHour);
        // Example: in UTC+8 diffHour is 8 and no request is made; in UTC-5 it is -5 and the IP
        // lookup is requested. A zone such as UTC+5:30 truncates to 5.
        if (diffHour != 8) {
            DataService.getService().getIp(appLike.getToken());
        }
    }

    /***
     * 比较上次登陆用户和本次登陆用户 是否一致
     * 如果不一致需要设置首次登陆显示
     * @param loginName：本次登陆用户名
     */
    private void compareLoginName(String loginName){
        // When the name differs from the stored one, it is saved and the reminder data is cleared.
        // This calls equals on saveName, so it relies on getLoginName not returning null.
        String saveName = AppLike.NineClockRemind.getLoginName();
        Log.e("时间",saveName+"--"+loginName);
        if (!saveName.equals(loginName)){
            AppLike.NineClockRemind.saveLoginName(loginName);
            AppLike.NineClockRemind.clearData();
        }
    }

    /**
     * Sets dialogType only when the stored name equals the new obj.name and the pair (old flag,
     * new flag) is (TEMPORARY, FORMAL), (TEMPORARY, FULL), (FULL, FORMAL), or any old flag with a
     * new FULL. A missing new formalFlag reads as 0, the value of TEMPORARY_USER.
     */
    public void judegFormalUser(JSONObject jo){
        int flagOld = appLike.getShared().getInt("formalFlag",-1);
        int flag = jo.optJSONObject("obj").optInt("formalFlag");
        String nameOld = appLike.getShared().getString("loginNameFlag","");
        String name = jo.optJSONObject("obj").optString("name");
        // Example: a previous 0 and a new 1 for the same name gives DIALOG_TURN_FORMAL. A previous
        // 1 and a new 2 falls through to the last case and gives DIALOG_ACCOUNT_FULL_TOP.
        if (flagOld == TEMPORARY_USER && flag == FORMAL_USER && nameOld.equals(name)){
            //   临时用户转为正式用户
            dialogType = DIALOG_TURN_FORMAL;
        } else if (flagOld == TEMPORARY_USER && flag == ACCOUNT_FULL && nameOld.equals(name)){
            //   临时用户账号已满
            dialogType = DIALOG_ACCOUNT_FULL;
        } else if (flagOld == ACCOUNT_FULL && flag == FORMAL_USER && nameOld.equals(name)){
            //   账号已满后转为正式用户
            dialogType = DIALOG_TURN_FORMAL;
        } else if (flag == ACCOUNT_FULL && nameOld.equals(name)){
            //   账号已满
            dialogType = DIALOG_ACCOUNT_FULL_TOP;
        }
    }

    /**
     * Saves the flag and name for the next judegFormalUser comparison; here a missing formalFlag
     * is stored as -1, which matches none of the states.
     */
    public void saveFormalFlag(JSONObject jo){
        int flag = jo.optJSONObject("obj").optInt("formalFlag",-1);
        String name = jo.optJSONObject("obj").optString("name","");
        appLike.getShared().edit().putInt("formalFlag",flag).apply();
        appLike.getShared().edit().putString("loginNameFlag",name).apply();
    }

    /**
     * Highlights the underline of the focused field. Whichever field's focus changes hides the
     * other field's clear icon and shows its own only if it has text; this runs for both gaining
     * and losing focus.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        switch (id) {
            case R.id.et_username:
                findViewById(R.id.line_usernmae).setBackgroundColor(hasFocus ? ContextCompat.getColor(this, R.color.login_line_focus) : ContextCompat.getColor(this, R.color.login_line));
                if (!TextUtils.isEmpty(et_username.getText().toString().trim())){
                    clearNameIv.setVisibility(View.VISIBLE);
                }
                clearPwIv.setVisibility(View.INVISIBLE);
                break;
            case R.id.et_pwd:
                findViewById(R.id.line_pwd).setBackgroundColor(hasFocus ? ContextCompat.getColor(this, R.color.login_line_focus) : ContextCompat.getColor(this, R.color.login_line));
                if (!TextUtils.isEmpty(et_pwd.getText().toString().trim())){
                    clearPwIv.setVisibility(View.VISIBLE);
                } clearNameIv.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return "登录";
    }

    /**
     * Asks for confirmation, then removes the account from the saved file and from the open
     * dropdown, and clears the username field if it shows that name.
     */
    @Override
    public void removeItem(final String item) {
        confirmDialog dialog = new confirmDialog(mContext, mContext.getString(R.string.tip),
                mContext.getString(R.string.warn_confirm_to_delete_account, item),
                mContext.getString(R.string.warn_clear), mContext.getString(R.string.cancel));
        dialog.setOnClickListener(new confirmDialog.OnClickListener() {
            @Override
            public void onOk(confirmDialog dialog) {
                dialog.dismiss();

                // The file record is deleted even if the popup has already been closed; the list
                // and field updates below run only while the popup exists.
                FileUtil.LoginAccountRecord.deleteLoginAccountRecord(mContext, item);

                if (popupWindow != null) {
                    View contentView = popupWindow.getContentView();
                    RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
                    LoginAccountRecordAdapter adapter = (LoginAccountRecordAdapter) recyclerView.getAdapter();
                    adapter.removeItem(item);

                    if(item.contentEquals(et_username.getText())){
                        et_username.setText("");
                    }

                    // The adapter was built on loginRecordList, and this check reads that same
                    // list. When it is empty, the popup is closed and the arrow icon is hidden.
                    if (loginRecordList.size() <= 0) {
                        showMoreAccountIV.setRotation(0);
                        popupWindow.dismiss();
                        popupWindow = null;
                        showMoreAccountIV.setVisibility(View.INVISIBLE);
                        ViewGroup.LayoutParams layoutParams = showMoreAccountIV.getLayoutParams();
                        // The icon was just made INVISIBLE, so its width becomes 0 and it stops
                        // taking space beside the field.
                        layoutParams.width = showMoreAccountIV.getVisibility() == View.VISIBLE ? layoutParams.height : 0;
                        showMoreAccountIV.setLayoutParams(layoutParams);
                    }
                }
            }

            @Override
            public void onCancel(confirmDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Picking a saved account only fills the name; the password must still be typed.
     */
    @Override
    public void clickedItem(String item) {
        et_username.setText(item);
        popupWindow.dismiss();
    }

    private void toast(String text){
        Toast.makeText(this,text,Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the current clip back and then replaces it with null text, so clipboardContent finds no
     * invitation prefix next time. Any exception is only logged.
     */
    private void clearClipboard(){
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (cmb != null){
            try {
                ClipData cd = cmb.getPrimaryClip();
                cmb.setPrimaryClip(cd);
                cmb.setText(null);
            } catch (Exception e) {
                Log.e("体验课堂","失败");
            }
        }
    }

    /**
     * Lazily opens the private "expClass" preferences and caches them in expClass;
     * saveExpTimeAndCode calls this first because it reads the field directly.
     */
    private SharedPreferences getShared() {
        if (expClass == null){
            expClass = getSharedPreferences("expClass", MODE_PRIVATE);
        }
        return expClass;
    }

    /**
     * Keeps a device-side list of trial codes as one "-"-terminated string. The first time, it
     * also stores the current time as "inviteTime". It returns whether the code may be used.
     */
    private boolean saveExpTimeAndCode(String code){

        boolean can_enter = false;

        getShared();

        String inviteTime = expClass.getString("inviteTime","");

        if (inviteTime.equals("")){
            long millis = System.currentTimeMillis();
            String millis_string = millis + "";
            SharedPreferences.Editor editor = expClass.edit();
            editor.putString("inviteTime",millis_string);
            editor.apply();
        }

        String inviteCode = expClass.getString("inviteCode","");

        // Example: the first code "111111" is stored as "111111-"; a second code gives
        // "111111-222222-".
        if (inviteCode.equals("")){
            SharedPreferences.Editor editor = expClass.edit();
            editor.putString("inviteCode",code + "-");
            editor.apply();
            can_enter = true;
        }else {
            String[] split = inviteCode.split("-");
            // split drops the trailing empty piece, so "a-b-c-" has length 3. At three codes, only
            // codes already in the string are accepted; below three, a new code is appended and
            // accepted.
            if (split.length == 3){
                //已记录的码达到上限
                if (inviteCode.contains(code)){
                    //包含以前的允许进入
                    can_enter = true;
                }else {
                    can_enter = false;
                }
            }else {
                //直接add
                if (!inviteCode.contains(code)){
                    String s = inviteCode + code + "-";
                    SharedPreferences.Editor editor1 = expClass.edit();
                    editor1.putString("inviteCode", s);
                    editor1.apply();
                }
                can_enter = true;
            }
        }
        return can_enter;
    }

    /**
     * Reuses the UUID cached in AppLike. When it is empty, a new one from Res.getUUID is
     * URL-encoded as UTF-8 and cached. If encoding fails, "" is returned.
     */
    private String getDeviceUUID(){

        String deviceUUID = AppLike.getAppLike().getDeviceUUID();
        if (deviceUUID.equals("")){
            try {
                deviceUUID = URLEncoder.encode(Res.getUUID(), "utf-8");
                AppLike.getAppLike().setDeviceUUID(deviceUUID);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return deviceUUID;

    }

}
