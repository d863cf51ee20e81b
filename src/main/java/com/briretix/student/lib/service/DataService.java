/*
 * Sends every server call through one shared OkHttpClient and hands each result back
 * asynchronously. Most endpoint methods call post, which puts the configured server address in
 * front of the path and goes through request. They pass a CallBack made by reply, which turns
 * success into a broadcast carrying the raw reply text under a fixed extra key. login instead
 * posts the JSON fields as a form and gives the raw Response to the listener set by
 * setiLoginSuccess. updataUserInfo and getIp parse their replies themselves, and getImageCode
 * fetches a bitmap from any URL.
 */
package com.briretix.student.lib.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briretix.student.lib.AppLike;
import com.briretix.util.BriretixProp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 说明:访问服务器。请求在OkHttp的线程里执行(不是UI线程)，结果用广播发给注册了的页面，
 * 广播的extra是服务器返回的原文；登录结果交给ILoginSuccess，图片和其他请求交给CallBack。
 */
public class DataService {
    /**
     * Created lazily on first use; getService is synchronized, so two threads cannot each create
     * one.
     */
    private static DataService service;
    /**
     * All calls share one client, so connections and worker threads are pooled and reused.
     */
    private final OkHttpClient client = new OkHttpClient();
    private ILoginSuccess iLoginSuccess;

    public interface ILoginSuccess {
        void success(Response response);
    }

    public interface CallBack {
        void onSuccess(Object data);

        void onFail(String msg);
    }

    public static synchronized DataService getService() {
        if (service == null) {
            service = new DataService();
        }
        return service;
    }

    public void setiLoginSuccess(ILoginSuccess iLoginSuccess) {
        this.iLoginSuccess = iLoginSuccess;
    }

    /**
     * Each key of the JSON object becomes one form field, with optString turning non-string values
     * into text; for example {"name":"a","org":3} posts name=a&org=3.
     */
    public void login(JSONObject user) {
        FormBody.Builder form = new FormBody.Builder();
        Iterator<String> keys = user.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            form.add(key, user.optString(key));
        }
        // The listener is copied when the call is queued, so a later setiLoginSuccess call affects
        // only later logins, not this reply.
        final ILoginSuccess listener = iLoginSuccess;
        client.newCall(new Request.Builder().url(BriretixProp.getThrift_server() + "api/login").post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The listener gets the Response for any HTTP status, error codes included, and
                // must itself read and close the body.
                listener.success(response);
            }
        });
    }

    /**
     * orgId is sent as decimal text, because every form value is a string.
     */
    public void getOrgSetting(String token, int orgId) {
        post("api/orgSetting", reply("get_orgsetting", "orgSetting", "get_orgsetting_fail"), "token", token, "orgId", String.valueOf(orgId));
    }

    public void getTeahcerGroupNum(String token) {
        // Here the extra key is the same as the action name, as it is in getScoreRule.
        post("api/teacherGroupNum", reply("get_teachergroupnum", "get_teachergroupnum", "get_teachergroupnum_fail"), "token", token);
    }

    /**
     * No fail action is given, so a failed lookup sends no broadcast. The success action name
     * contains a space, and receivers must match it exactly.
     */
    public void getMobile(String loginName) {
        post("api/getMobile", reply("get mobile", "mobileInfo", null), "loginName", loginName);
    }

    public void getExpClass(String code, String uuid, String nick) {
        post("api/expClass", reply("join_exp_class_success", "joinExpClass", "join_exp_class_failed"), "code", code, "uuid", uuid, "nick", nick);
    }

    public void getScoreRule(String token) {
        post("api/scoreRule", reply("get_rule_success", "get_rule_success", "get_rule_fail"), "token", token);
    }

    public void getRandomCode(String token, String phone, String shortName, String imageCode) {
        post("api/randomCode", reply("get_random_code", "randomCode", "get_random_code_fail"), "token", token, "phone", phone, "shortName", shortName, "imageCode", imageCode);
    }

    public void bindPhone(String token, String phone, String smsCode) {
        post("api/bindPhone", reply("bind_phone", "bindPhone", "bind_phone_fail"), "token", token, "phone", phone, "smsCode", smsCode);
    }

    /**
     * 修改用户信息(type 5 密码MD5, 2 学校)，服务器接受后广播修改的类型和内容
     */
    public void updataUserInfo(String token, final String value, final int type) {
        // A 2xx reply still counts as a failure unless its JSON code is 0. A non-JSON body or any
        // other code falls through to onFail, which broadcasts the fail action without details.
        post("api/updateUserInfo", new CallBack() {
            @Override
            public void onSuccess(Object data) {
                try {
                    // A missing code reads as -1, which is treated as failure.
                    if (new JSONObject((String) data).optInt("code", -1) == 0) {
                        broadcast(new Intent("updata_user_info").putExtra("modifyType", type).putExtra("modifyInfo", value));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onFail((String) data);
            }

            @Override
            public void onFail(String msg) {
                broadcast(new Intent("updata_user_info_fail"));
            }
        }, "token", token, "value", value, "type", String.valueOf(type));
    }

    /**
     * 设备不在东八区时向服务器要设置的时区并保存
     */
    public void getIp(String token) {
        // Stores the reply's obj string under timeZone in the app's shared preferences. Failed
        // calls and replies that cannot be parsed leave the saved value as it was.
        post("api/timeZone", new CallBack() {
            @Override
            public void onSuccess(Object data) {
                try {
                    String timeZone = new JSONObject((String) data).getString("obj");
                    AppLike.getAppLike().getShared().edit().putString("timeZone", timeZone).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String msg) {
            }
        }, "token", token);
    }

    /**
     * Fetches the URL with a GET and decodes the body as a bitmap. onFail gets the IOException
     * message, or text such as "no image: 404" when the status is not 2xx or the bytes are not an
     * image.
     */
    public void getImageCode(String url, final CallBack callBack) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if (response.isSuccessful() && bitmap != null) {
                    callBack.onSuccess(bitmap);
                } else {
                    callBack.onFail("no image: " + response.code());
                }
            }
        });
    }

    /**
     * 没有表单字段时GET，有时POST表单(字段名和值交替)，成功时回调服务器返回的原文
     */
    public void request(String url, final CallBack callBack, String... fields) {
        // Fields alternate name and value, so their count must be even, and a null value is sent
        // as an empty string. For example, {"token","t","type","5"} posts token=t&type=5.
        Request.Builder builder = new Request.Builder().url(url);
        if (fields.length > 0) {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < fields.length; i += 2) {
                form.add(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
            }
            builder.post(form.build());
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status is checked, so both paths can report
                // it; a failure message looks like "500 " followed by the body text.
                String body = response.body().string();
                if (response.isSuccessful()) {
                    callBack.onSuccess(body);
                } else {
                    callBack.onFail(response.code() + " " + body);
                }
            }
        });
    }

    /**
     * The base address is looked up again on every call, so a change of environment applies from
     * the next request. It is joined to the path with no separator.
     */
    private void post(String path, CallBack callBack, String... fields) {
        request(BriretixProp.getThrift_server() + path, callBack, fields);
    }

    /** 成功时广播okAction(extra为返回原文)，失败时广播failAction */
    private CallBack reply(final String okAction, final String extra, final String failAction) {
        return new CallBack() {
            @Override
            public void onSuccess(Object data) {
                broadcast(new Intent(okAction).putExtra(extra, (String) data));
            }

            @Override
            public void onFail(String msg) {
                // With a null failAction, the failure is dropped without a broadcast.
                if (failAction != null) {
                    broadcast(new Intent(failAction));
                }
            }
        };
    }

    /**
     * Sends through the application object, so receivers registered by any page can get the result
     * whichever thread makes the call.
     */
    private static void broadcast(Intent intent) {
        AppLike.getAppLike().sendBroadcast(intent);
    }
}
