/*
 * Shows one screen inside a single activity that has a title bar and a back button, with the
 * screen chosen at launch. Callers get a builder from build, chain putExtra calls, then call start
 * or startForResult. onCreate reads the extras, makes the fragment either by reflection from a
 * Class extra or by string key through createFragmentContent, and places it in the container under
 * a fixed tag. When the title equals the credit record string, a broadcast receiver is registered
 * and DataService is asked for score rules; the receiver formats up to four rule lines into s1–s4
 * and reveals a link that opens a bottom dialog. Touches outside a focused EditText hide the soft
 * keyboard, and back presses go first to a static BackListener.
 */
package com.briretix.student.lib.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.ChooseClassFragment;
import com.briretix.student.lib.fragment.CollectSearchFragment;
import com.briretix.student.lib.fragment.CollectionFolerFragment;
import com.briretix.student.lib.fragment.CouponFragment;
import com.briretix.student.lib.fragment.CreateGroupDateFragment;
import com.briretix.student.lib.fragment.CreateMsgFragnent;
import com.briretix.student.lib.fragment.EyeProtectFragment;
import com.briretix.student.lib.fragment.FileBrowseFragment;
import com.briretix.student.lib.fragment.ForgetPasswordFragment;
import com.briretix.student.lib.fragment.ModifyUserInfoFragment;
import com.briretix.student.lib.fragment.MsgDetailFragment;
import com.briretix.student.lib.fragment.MyClassFragmentT;
import com.briretix.student.lib.fragment.MyCollectionFragment;
import com.briretix.student.lib.fragment.MyFileFolderFragment;
import com.briretix.student.lib.fragment.MyOrderFragment;
import com.briretix.student.lib.fragment.OrderDetailFragment;
import com.briretix.student.lib.fragment.RecentBrowseFragment;
import com.briretix.student.lib.fragment.ScheduleFragment2;
import com.briretix.student.lib.fragment.ScoreRecordFragment;
import com.briretix.student.lib.fragment.SettingStuFragment;
import com.briretix.student.lib.fragment.TeacherMsgFragment;
import com.briretix.student.lib.fragment.TeacherShareFragment;
import com.briretix.student.lib.fragment.TestReproterFragment;
import com.briretix.student.lib.fragment.UserInfoFragment;
import com.briretix.student.lib.fragment.WeekPaperFragment;
import com.briretix.student.lib.fragment.aboutFragment;
import com.briretix.student.lib.fragment.forgetPwdFragment;
import com.briretix.student.lib.fragment.modifyEmailFragment;
import com.briretix.student.lib.fragment.modifyPhoneFragment;
import com.briretix.student.lib.fragment.modifyPwdFragment;
import com.briretix.student.lib.fragment.modifySchoolFragment;
import com.briretix.student.lib.fragment.msgFragment;
import com.briretix.student.lib.fragment.payFragment;
import com.briretix.student.lib.fragment.privacyFragment;
import com.briretix.student.lib.fragment.qaSearchFragment;
import com.briretix.student.lib.fragment.regFragment;
import com.briretix.student.lib.fragment.studentListFragment;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.view.ScoreRuleDialog;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 说明:fragment容器，主要用来加载一些独立的fragment，例如注册，忘记密码，密码找回这些的fragment。
 */
public class fragmentContainer extends BaseActivity implements
        View.OnClickListener {
    /**
     * String keys a caller puts under EXTRA_CONTENT. createFragmentContent compares them with
     * equals, so the value must match the constant exactly, including case and spaces.
     */
    public static final String FRAGMENT_FORGET = "forget";
    /********* 忘记密码 */
    public static final String FRAGMENT_REG = "reg";
    /********* 注册 */
    public static final String FRAGMENT_PRIVACY = "privacy";
    /********* 隐私 */
    public static final String FRAGMENT_INFO = "fragment_info";
    public static final String FRAGMENT_ABOUT = "about";
    public static final String FRAGMENT_PAY = "pay";
    public static final String FRAGMENT_WECHAT_PAY = "wechat_pay";
    /********** 微信支付**/
    public static final String FRAGMENT_USER_INFO = "user_info";
    public static final String FRAGMENT_MSG = "msg";
    public static final String FRAGMENT_QA_SEARCH = "qa_search";
    public static final String FRAGMENT_TEACHER_SHARE = "teacher_share";
    public static final String FRAGMENT_USER_SCORERECORD = "user_score_record";/********* 积分记录 */
    public static final String FRAGMENT_MSG_TEACHER = "teacher_msg";
    public static final String FRAGMENT_CREATE_MSG = "create_msg";
    public static final String FRAGMENT_CHOOSE_CLASS = "choose_class";
    public static final String FRAGMENT_MODIFY_USER_INFO = "modify_user_info";
    public static final String FRAGMENT_MY_WEEK = "my_week_paper";
    public static final String FRAGMENT_MODIFY_PWD_STU = "modify_pwd_student";
    public static final String FRAGMENT_SETTING_STU = "setting_student";
    public static final String FRAGMENT_MY_SCHEDULE = "my_schedule";
    public static final String FRAGMENT_STUDENT_LIST = "student_list";

    public static final String FRAGMENT_MODIFY_PWD = "modify_pwd";
    public static final String FRAGMENT_MODIFY_EMAIL = "modify_email";
    public static final String FRAGMENT_MODIFY_PHONE = "modify_phone";
    public static final String FRAGMENT_MODIFY_SCHOOL = "modify_school";
    public static final String FRAGMENT_MY_ORDER = "my_order";
    public static final String FRAGMENT_MY_COLLECTION = "my_collection";
    public static final String FRAGMENT_RECENT_BROWSE = "recent_browse";
    public static final String FRAGMENT_ORDER_DETAIL = "order_detail";
    public static final String FRAGMENT_COUPON = "coupon";
    public static final String FRAGMENT_SEARCH_COLLECTION = "search_collection";
    public static final String FRAGMENT_MSG_DETAIL = "message_detail";
    public static final String FRAGMENT_COLLECTION_FOLDER = "collection_folder";
    /**
     * This value contains a space rather than an underscore, so callers should pass the constant
     * instead of retyping the text.
     */
    public static final String FRAGMENT_MY_FILE = "my file";
    public static final String FRAGMENT_FILE_BROWSE = "file_browse";
    public static final String FRAGMENT_CREATE_GROUP_DATE = "create_group_date";
    public static final String FRAGMENT_EYE_PROTECT = "eye_protect";
    public static final String FRAGMENT_FORGET_PWD = "forget_pwd";

    /**
     * Holds a Class object passed as a Serializable. When present it takes priority over
     * EXTRA_CONTENT, and the fragment is built through the class's no-argument constructor.
     */
    public final static String EXTRA_CONTENT_CLASS = "fragment_content_class";
    /**
     * Read in onCreate into paramsInfo as a raw string.
     */
    public final static String EXTRA_PARAM_INFO = "fragment_param_info";
    public final static String EXTRA_CONTENT = "fragment_content";
    /**
     * Shown in the title bar. It is also compared with the credit_record string resource to decide
     * whether the score-rule receiver is set up.
     */
    public final static String EXTRA_TITLE = "title";
    /**
     * Boolean extra, false when absent. When true, the whole ll_title bar is hidden.
     */
    public final static String EXTRA_NO_TITLE_BAR = "no_title_bar";

    Logger logger = Logger.getLogger(fragmentContainer.class);
    /**
     * Set in onCreate and also written inside createFragmentContent. When no key matches there,
     * the field's current value is what comes back.
     */
    Fragment fragment = null;
    /**
     * All extras of the launching intent. Many factory branches hand this same bundle to their
     * fragment as arguments.
     */
    Bundle bundleParams;
    public final static String FRAGMENT_TEST_REPORTER = "test_reporter";
    public final static String FRAGMENT_MY_CLASS = "my_class";

    /**
     * Only the builder object returned by build fills intent and intentContext. The instance
     * Android creates when the activity starts leaves both null.
     */
    Intent intent;
    Context intentContext;
    String paramsInfo;//页面间跳转带的参数，无默认

    /**
     * Creates a plain object with new that never becomes a running activity; it only carries the
     * context and an explicit intent aimed at this class. Example:
     * build(ctx).putExtra(EXTRA_CONTENT, FRAGMENT_ABOUT).putExtra(EXTRA_TITLE, t).start().
     */
    public static fragmentContainer build(Context context) {
        fragmentContainer fragmentContainer = new fragmentContainer();
        fragmentContainer.intentContext = context;
        fragmentContainer.intent = new Intent(context, fragmentContainer.class);
        return fragmentContainer;
    }

    /**
     * Each overload stores into the builder's intent and returns this for chaining. This one also
     * carries a Class value for EXTRA_CONTENT_CLASS.
     */
    public fragmentContainer putExtra(String key, Serializable value) {
        intent.putExtra(key, value);
        return this;
    }

    public fragmentContainer putExtra(String key, int value) {
        intent.putExtra(key, value);
        return this;
    }

    public fragmentContainer putExtra(String key, String value) {
        intent.putExtra(key, value);
        return this;
    }

    public void start() {
        intentContext.startActivity(intent);
    }
    /**
     * Casts the builder's context to Activity, so build must have been given an Activity or this
     * throws ClassCastException. The result returns to that activity with the given request code.
     */
    public void startForResult(int code){
        ((Activity) intentContext).startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested right after super.onCreate and before the layout is set.
        // Devices for which appLike.isPad() is true are locked to landscape, all others to
        // portrait.
        super.onCreate(savedInstanceState);
        //只有平板可以横屏显示
        if (appLike.isPad()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏显示
        }
        // Every view looked up later (title, tv_rule, bt_back, ll_title, divider, fl_container)
        // must exist in this layout, including those touched inside createFragmentContent.
        setContentView(R.layout.activity_fragment_container);

        /*********** 找到子fragment并且添加 */
        tv_rule = findViewById(R.id.tv_rule);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);
        // The title doubles as the switch: only the credit record screen fetches score rules and
        // registers the receiver. That is why receiver can be null in onDestroy. The receiver is
        // registered first, since the answer comes on another thread and may come at once.
        if (title != null && title.equals(getString(R.string.credit_record))){
            initReceiver();
            DataService.getService().getScoreRule(appLike.getToken());
        }

        // The back button is routed through onClick, which finishes the activity.
        findViewById(R.id.bt_back).setOnClickListener(this);
        boolean noTitleBar = getIntent().getBooleanExtra(EXTRA_NO_TITLE_BAR, false);
        if (noTitleBar) {//隐藏顶部bar
            findViewById(R.id.ll_title).setVisibility(View.GONE);
        }

        // Kept as a field holding the raw EXTRA_PARAM_INFO string, or null when the extra is
        // absent.
        paramsInfo = getIntent().getStringExtra(EXTRA_PARAM_INFO);
        bundleParams = getIntent().getExtras();
        Class fragmentContentClass = (Class) getIntent().getSerializableExtra(EXTRA_CONTENT_CLASS);
        // After the activity is recreated, the FragmentManager still holds the earlier fragment
        // under tag. Reusing it here avoids stacking a second copy. tag is a field initializer, so
        // it is already set when onCreate runs.
        fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragmentContentClass != null) {
            // Reflection failures, such as a class with no public no-argument constructor or one
            // that is not a Fragment, are caught and printed. fragment then keeps whatever value
            // it had.
            try {
                if (fragment == null) {
                    fragment = (Fragment) fragmentContentClass.newInstance();
                }
                fragment.setArguments(getIntent().getExtras());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The string route only builds a new fragment when nothing was restored. A restored
            // fragment keeps the arguments it already had.
            if (fragment == null) {
                /*** 这个字符串对应一个fragment类 ***/
                String fragmentContent = getIntent().getStringExtra(EXTRA_CONTENT);
                fragment = createFragmentContent(fragmentContent);
            }
        }

        // replace uses the same tag that findFragmentByTag searches, which is what lets a later
        // recreation find this fragment again.
        getFragmentManager().beginTransaction().replace(R.id.fl_container, fragment, tag).commit();

        // Runs after the transaction is queued, as the hook for extra title or footer styling. It
        // is empty here.
        initStyle();
    }
    /**
     * Stays null unless the credit record branch in onCreate ran. onDestroy relies on that to skip
     * unregistering.
     */
    BroadcastReceiver receiver;
    /**
     * All four start empty. The receiver fills only the lines whose rule value is neither 0 nor
     * -1, and the empty ones decide whether tv_rule appears.
     */
    String s1="",s2="",s3="",s4="";
    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The action strings are compared literally and must match the two actions added
                // to the filter in this method.
                if ("get_rule_fail".equals(action)) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.get_rule_fail),
                            Toast.LENGTH_SHORT).show();
                } else if ("get_rule_success".equals(action)) {
                    // The JSON payload is carried under an extra whose key equals the action name.
                    String json = intent.getStringExtra("get_rule_success");
                    try {
                        JSONObject object = new JSONObject(json);
                        // The path must be obj → rules. A missing object at any step throws
                        // JSONException, which is caught at the bottom.
                        JSONObject rules = object.getJSONObject("obj").getJSONObject("rules");
                        //提交作业
                        JSONObject cloudTask = rules.getJSONObject("101");
                        // optInt falls back to -1 when the key is absent or not a number. That -1,
                        // like 0, later suppresses the line.
                        int sbhw_value = cloudTask.optInt("value", -1);//提交作业单次学分
                        int sbhw_max_day = cloudTask.optInt("oneDayMax", -1);//提交作业每天学分
                        //辅导答疑
                        JSONObject tutorAsk = rules.getJSONObject("102");
                        int tutorAsk_value = tutorAsk.optInt("value", -1);//辅导答疑单次学分
                        int tutorAsk_max_day = tutorAsk.optInt("oneDayMax", -1);//辅导答疑每天学分
                        //观看视频课
                        JSONObject screnCourse = rules.getJSONObject("103");
                        int screnCourse_value = screnCourse.optInt("value", -1);//观看视频课单位时长学分
                        int screnCourse_time = screnCourse.optInt("time", -1);//观看视频课累计观看时间
                        int screnCourse_max_day = screnCourse.optInt("oneDayMax", -1);//累计观看视频课每天学分
                        //评价老师
                        JSONObject evaluateTeacher = rules.getJSONObject("104");
                        int evaluateTeacher_value = evaluateTeacher.optInt("value", -1);//评价老师单次学分
                        int evaluateTeacher_max_day = evaluateTeacher.optInt("oneDayMax", -1);//评价老师每天学分
                        Log.e("xxxxxxx", sbhw_max_day + "--" + tutorAsk_max_day + "--"
                                + screnCourse_max_day + "--" + evaluateTeacher_max_day);
                        // Example: value 2 and oneDayMax 10 produce s1 from submit_homework_rule
                        // formatted with 2 and 10. A value of 0 or -1 leaves s1 empty. oneDayMax
                        // is formatted as received, even when it is -1.
                        if (sbhw_value != 0 && sbhw_value != -1) {//服务器如果返回0就不显示
                            s1 = String.format(getResources().getString(R.string.submit_homework_rule),sbhw_value,sbhw_max_day);
                        }
                        if (tutorAsk_value != 0 && tutorAsk_value != -1) {//服务器如果返回0就不显示
                            s2 = String.format(getResources().getString(R.string.tutor_ask_rule),tutorAsk_value,tutorAsk_max_day);
                        }
                        if (screnCourse_value != 0 && screnCourse_value != -1) {//服务器如果返回0就不显示
                            // Unlike the other three lines, this format takes three arguments,
                            // starting with time divided by 60 in integer division. For example,
                            // 1800 becomes 30 and 90 becomes 1.
                            s3 = String.format(getResources().getString(R.string.watch_course_rule),screnCourse_time/60,screnCourse_value,screnCourse_max_day);
                        }
                        if (evaluateTeacher_value != 0 && evaluateTeacher_value != -1) {//服务器如果返回0就不显示
                            s4 = String.format(getResources().getString(R.string.evaluate_teacher),evaluateTeacher_value,evaluateTeacher_max_day);
                        }

                        // The link is shown when at least one line is non-empty. Nothing in this
                        // class hides it again.
                        if (!s1.equals("")||!s2.equals("")||!s3.equals("")||!s4.equals("")){
                            tv_rule.setVisibility(View.VISIBLE);
                            // The listener reads the fields s1–s4 at click time, not copies taken
                            // now, so the dialog shows the latest values.
                            tv_rule.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDialog(s1,s2,s3,s4);
                                }
                            });
                        }
                        Log.e("xxx", sbhw_value + "-" + tutorAsk_value
                                + "-" + screnCourse_value + "-" + evaluateTeacher_value);
                    } catch (Exception e) {
                        // Any parsing or formatting failure is only logged. No toast is shown and
                        // tv_rule keeps its state.
                        Log.e("xxx", e.toString());
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_rule_fail");
        intentFilter.addAction("get_rule_success");
        // Registered on mContext with a broadcast permission, so only senders holding that
        // permission are delivered. The null handler means onReceive runs on the main thread,
        // which is what allows the toast and view changes inside it. onDestroy unregisters from
        // the same mContext.
        mContext.registerReceiver(receiver, intentFilter, "com.briretix.P_lmsjy", null);
    }
    /**
     * Looked up in onCreate before initReceiver runs, so it is ready when a broadcast arrives.
     */
    TextView tv_rule;
    /**
     *@WHAT: 如果对其他子元素(如：title,footerview)有样式要求，在这里按照，例如：findviewbyid(R.id.title).setXX(xx);
     */
    public void initStyle() {

    }

    /**
     * Fixed tag shared by findFragmentByTag and replace in onCreate.
     */
    String tag="fragmentContainer";

    @Override
    public String getName() {
        return null;
    }

    /**
     * 描述:fragment工厂类
     */
    private Fragment createFragmentContent(String fragmentContent) {
        // This branch touches views directly: it sets a white title bar, hides the divider and
        // darkens the title text. It therefore depends on being called after setContentView, as it
        // is from onCreate.
        if (FRAGMENT_STUDENT_LIST.equals(fragmentContent)) {
            /******* 设置背景色跟标题栏颜色 */
            findViewById(R.id.ll_title).setBackgroundColor(Color.parseColor("#ffffff"));
            findViewById(R.id.divider).setVisibility(View.GONE);
            TextView title = findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#2B343B"));

            studentListFragment studentList = new studentListFragment();
            studentList.setArguments(getIntent().getExtras());
            fragment = studentList;
            /***** 学生列表页面***/
        } else if (FRAGMENT_STUDENT_LIST.equals(fragmentContent)) {
        } else if (FRAGMENT_MODIFY_PWD.equals(fragmentContent)) {
            /*********** 修改密码页面 */
            fragment = new modifyPwdFragment();
        } else if (FRAGMENT_MODIFY_EMAIL.equals(fragmentContent)) {
            /*********** 修改邮箱页面 */
            fragment = new modifyEmailFragment();
        } else if (FRAGMENT_MODIFY_PHONE.equals(fragmentContent)) {
            /*********** 修改手机页面 */
            fragment = new modifyPhoneFragment();
        } else if (FRAGMENT_MODIFY_SCHOOL.equals(fragmentContent)) {
            /*********** 修改学校页面 */
            fragment = new modifySchoolFragment();
        } else if (FRAGMENT_PRIVACY.equals(fragmentContent)) {
            /******* 隐私页面 */
            fragment = new privacyFragment();
        } else if (FRAGMENT_REG.equals(fragmentContent)) {
            /******** 注册页面 ***/
            fragment = new regFragment();
        } else if (FRAGMENT_ABOUT.equals(fragmentContent)) {
			/******* 关于微课页面 */
            fragment = new aboutFragment();
        } else if (FRAGMENT_PAY.equals(fragmentContent)) {
            /******* 支付宝支付 */
            payFragment pay = new payFragment();
            // The payment screen receives every extra of the launching intent as its arguments.
            pay.setArguments(getIntent().getExtras());
            fragment = pay;
        } else if (FRAGMENT_USER_INFO.equals(fragmentContent)) {
            /******* 个人信息 */
            fragment = new UserInfoFragment();
        } else if (FRAGMENT_MSG.equals(fragmentContent)) {
            /*********** 站内信界面 */
            fragment = new msgFragment();
        } else if (FRAGMENT_FORGET.equals(fragmentContent)) {
            /******** 设置密码页面 */
            forgetPwdFragment forget = new forgetPwdFragment();
            forget.setArguments(getIntent().getExtras());
            fragment = forget;
        } else if (FRAGMENT_QA_SEARCH.equals(fragmentContent)) {
            /***** 问答检索页面 */
            fragment = new qaSearchFragment();
        } else if (FRAGMENT_MSG_TEACHER.equals(fragmentContent)) {
            /******* 发站内信提问列表页面 */
            fragment = new TeacherMsgFragment();
        } else if (FRAGMENT_CREATE_MSG.equals(fragmentContent)) {
            /********发起答疑 **/
            fragment = new CreateMsgFragnent();
        } else if(FRAGMENT_CHOOSE_CLASS.equals(fragmentContent)){
            // Unlike most branches, this builds a new Bundle with only one value: the
            // choose_class_id extra, renamed to classId. No other extras reach this fragment.
            ChooseClassFragment chooseClassFragment = new ChooseClassFragment();
            Bundle bundle = new Bundle();
            String classid = getIntent().getStringExtra("choose_class_id");
            bundle.putString("classId",classid);
            chooseClassFragment.setArguments(bundle);
            fragment = chooseClassFragment;
        }else if(FRAGMENT_MY_WEEK.equals(fragmentContent)){
            /*****学生周练列表****/
            fragment = new WeekPaperFragment();
        }else if(FRAGMENT_MODIFY_USER_INFO.equals(fragmentContent)){
            /****修改个人信息*****/
            ModifyUserInfoFragment modify = new ModifyUserInfoFragment();
            // bundleParams is the same extras bundle taken in onCreate, so this and the later
            // branches that use it receive everything the caller put.
            modify.setArguments(bundleParams);
            fragment = modify;
        }else if(FRAGMENT_MODIFY_PWD_STU.equals(fragmentContent)){
            /****修改个人密码*****/
            fragment = new modifyPwdFragment();
        }else if(FRAGMENT_SETTING_STU.equals(fragmentContent)){
            /****个人设置*****/
            fragment = new SettingStuFragment();
        }else if(FRAGMENT_MY_SCHEDULE.equals(fragmentContent)){
            /****我的课程表*****/
            fragment = new ScheduleFragment2();
        }else if(FRAGMENT_MY_ORDER.equals(fragmentContent)){
            /*****我的订单*****/
            fragment = new MyOrderFragment();
        }else if(FRAGMENT_MY_COLLECTION.equals(fragmentContent)){
            /****我的收藏****/
            fragment = new MyCollectionFragment();
        }else if(FRAGMENT_RECENT_BROWSE.equals(fragmentContent)){
            /****最近浏览*****/
            fragment = new RecentBrowseFragment();
        }else if(FRAGMENT_ORDER_DETAIL.equals(fragmentContent)){
            /*****订单详情***/
            OrderDetailFragment orderDetail = new OrderDetailFragment();
            orderDetail.setArguments(bundleParams);
            fragment = orderDetail;
        }else if(FRAGMENT_COLLECTION_FOLDER.equals(fragmentContent)){
            /****收藏夹****/
            CollectionFolerFragment folder = new CollectionFolerFragment();
            folder.setArguments(bundleParams);
            fragment = folder;
        }else if(FRAGMENT_MY_FILE.equals(fragmentContent)){
            /****我的文件夹****/
            MyFileFolderFragment folder = new MyFileFolderFragment();
            folder.setArguments(bundleParams);
            fragment = folder;
        }else if(FRAGMENT_SEARCH_COLLECTION.equals(fragmentContent)){
            CollectSearchFragment search = new CollectSearchFragment();
            search.setArguments(bundleParams);
            fragment = search;
        }else if (FRAGMENT_MSG_DETAIL.equals(fragmentContent)){
            //消息详情页面
            MsgDetailFragment msg = new MsgDetailFragment();
            msg.setArguments(bundleParams);
            fragment = msg;
        }else if(FRAGMENT_TEST_REPORTER.equals(fragmentContent)){
            /****添加测试和错题报告的详情页面******/
            TestReproterFragment test = new TestReproterFragment();
            test.setArguments(bundleParams);
            fragment = test;
        }else if(FRAGMENT_TEACHER_SHARE.equals(fragmentContent)){
            /***查看老师分享的试题
             */
            fragment = new TeacherShareFragment();
        }else if (FRAGMENT_USER_SCORERECORD.equals(fragmentContent)){
            // The score record screen receives the full extras. It is the screen the credit record
            // title in onCreate pairs with for fetching rules.
            ScoreRecordFragment sc = new ScoreRecordFragment();
            sc.setArguments(bundleParams);
            fragment = sc;
        } else if(FRAGMENT_FILE_BROWSE.equals(fragmentContent)){
            FileBrowseFragment fileBrowse = new FileBrowseFragment();
            fileBrowse.setArguments(bundleParams);
            fragment = fileBrowse;
        } else if(FRAGMENT_COUPON.equals(fragmentContent)){
            /*** 添加优惠券页面*/
            CouponFragment coupon = new CouponFragment();
            coupon.setArguments(bundleParams);
            fragment = coupon;
        } else if (FRAGMENT_MY_CLASS.equals(fragmentContent)){
            MyClassFragmentT myclass = new MyClassFragmentT();
            myclass.setArguments(bundleParams);
            fragment = myclass;
        } else if (FRAGMENT_CREATE_GROUP_DATE.equals(fragmentContent)){
            // Here the new fragment is assigned to the field first and its arguments are set
            // afterwards. The effect is the same as in the branches that use a local variable.
            fragment = new CreateGroupDateFragment();
            fragment.setArguments(bundleParams);
        } else if (FRAGMENT_EYE_PROTECT.equals(fragmentContent)){
            fragment = new EyeProtectFragment();
            fragment.setArguments(bundleParams);
        } else if (FRAGMENT_FORGET_PWD.equals(fragmentContent)){
            fragment = new ForgetPasswordFragment();
        }
        // Returns the field, so an unmatched or null key yields whatever fragment already held.
        return fragment;
    }

    /**
     * Only bt_back is handled; clicks from any other view id are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_back) {
            /***** 返回按钮 */
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN the keyboard check runs before the normal dispatch, so the tap still
        // reaches its target after the focus is cleared.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (this.isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // isShouldHideInput returns true only for a non-null EditText, so v is
                    // non-null here. The 0 flag hides the keyboard without extra conditions.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Tests whether a touch falls outside the focused EditText by comparing the event position
     * with the view's window bounds. Example: an EditText at (40,200) sized 300×60 spans x 40–340
     * and y 200–260. A tap at (100,230) returns false; a tap at (100,300) clears focus and returns
     * true. The comparisons are strict, so a touch exactly on an edge counts as outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                // Focus is cleared as a side effect before the caller hides the keyboard.
                v.clearFocus();
                return true;
            }
        }
        return false;
    }

    /********* fragment 回退监听类 */
    public static BackListener myListener;

    public interface BackListener {
        /**
         * Return true to consume the back press. Return false to let the activity finish.
         */
        boolean onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // A null listener, or one that returns false, leads straight to finish();
        // super.onBackPressed() is never called.
        if (myListener != null) {
            if (myListener.onBackPressed()) {
                return;
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only the credit record screen registered a receiver, and unregistering one that was
        // never registered would throw.
        if (receiver!=null){
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
    private void showDialog(String s1,String s2,String s3,String s4){
        // The dialog's window is stretched to the display width and anchored to the bottom before
        // show(). All four lines are passed, empty ones included.
        ScoreRuleDialog dialog = new ScoreRuleDialog(this);
        Display display = getWindowManager().getDefaultDisplay();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp=  window.getAttributes();
        lp.width = display.getWidth();
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        dialog.set(s1,s2,s3,s4);
        dialog.show();
    }
}
