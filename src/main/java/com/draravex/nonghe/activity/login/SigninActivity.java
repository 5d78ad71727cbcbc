/*
 * Drives the SMS code step of login for the number passed in the "mobile" extra: it requests a
 * code ticket, waits for the typed code, then signs in and opens MainActivity. A code request
 * needs a device id and seckey stored AES-encrypted under "seckey" in preferences. When they are
 * missing, registry fetches them, stores them and calls getTicket again. The ticket saved in
 * mTickit is required by onComplete and is sent with the code by signin. On success, signin stores
 * the token and user id and records the user as a contact. Network replies arrive on an RxJava io
 * thread, so view changes inside them are posted with runOnUiThread, and a 60-second
 * CountDownTimer keeps the resend label disabled between requests.
 */
package com.draravex.nonghe.activity.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.draravex.nonghe.R;
import com.draravex.nonghe.activity.BaseActivity;
import com.draravex.nonghe.activity.MainActivity;
import com.draravex.nonghe.bean.login.Failed;
import com.draravex.nonghe.bean.login.Registry;
import com.draravex.nonghe.bean.login.SeckeyBean;
import com.draravex.nonghe.bean.login.SigninBean;
import com.draravex.nonghe.bean.login.Ticket;
import com.draravex.nonghe.http.AESEncrypt;
import com.draravex.nonghe.http.NetCheckerSubscriber;
import com.draravex.nonghe.http.RestApi;
import com.draravex.nonghe.util.PackageUtil;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.draravex.nonghe.widget.VerificationCodeView;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.utils.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.OkHttpClient;

import retrofit2.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

public class SigninActivity extends BaseActivity implements VerificationCodeView.OnCodeFinishListener, View.OnClickListener {
    /**
     * 本地保存seckey时使用的AES密钥
     */
    private static final String AES_KEY = "YOUR_AES_KEY_16B";

    /**
     * Shared generator for the six-digit nonce sent with each code request.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    private TextView actionbar_tv_title, tv_login_countdown, tv_code_sent;
    private ImageView actionbar_iv_back;
    private VerificationCodeView verificationcodeview;
    private CountDownTimer downTimer;
    /**
     * mMobile comes from the launching intent; mTickit stays null until a code request returns
     * 200.
     */
    private String mMobile, mTickit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        setTranslucentStatus(false);
        initView();
        initData();
        configViews();
    }

    /**
     * view相关操作
     */
    private void initView() {
        tv_login_countdown = (TextView) findViewById(R.id.tv_login_countdown);
        actionbar_tv_title = (TextView) findViewById(R.id.actionbar_tv_title);
        actionbar_iv_back = (ImageView) findViewById(R.id.actionbar_iv_back);
        actionbar_iv_back.setImageResource(R.drawable.back_green);
        tv_code_sent = (TextView) findViewById(R.id.tv_code_sent);
        verificationcodeview = (VerificationCodeView) findViewById(R.id.verificationcodeview);
        verificationcodeview.setOnCodeFinishListener(this);
        tv_login_countdown.setOnClickListener(this);
        actionbar_iv_back.setOnClickListener(this);
    }


    /**
     * 数据相关操作
     */
    private void initData() {
        Intent intent = getIntent();
        mMobile = intent.getStringExtra("mobile");
        LogUtils.tag("main").i(mMobile);
        downTimer = getDownTimer();
        // The first code request goes out as soon as the screen opens; getTicket also creates the
        // timer if it is still null.
        getTicket();
    }

    /**
     * View相关逻辑操作
     */
    @SuppressLint("SetTextI18n")
    private void configViews() {
        actionbar_tv_title.setText("短信验证码");
        tv_code_sent.setText(Html.fromHtml("<font color=\"#666666\">已发送短信验证码至" + mMobile + "</font>"));
    }

    /**
     * 验证码输入完成时回调
     *
     * @param content String
     */
    @Override
    public void onComplete(String content) {
        MobclickAgent.onEvent(this,"test_code");
        // Signing in needs the number, a ticket and the typed code; if the ticket request has not
        // succeeded yet, the boxes are cleared so the user can enter the code again.
        if (TextUtils.isEmpty(mMobile) || TextUtils.isEmpty(mTickit) || TextUtils.isEmpty(content)) {
            ToastTop("登录失败，请稍后重试");
            verificationcodeview.cleanEditText();
            LogUtils.tag("main").i("mMobile:" + mMobile + "\n" + "mTickit:" + mTickit);
        }else {
            signin(content);
        }
    }

    public void getTicket() {
        if (downTimer == null) {
            downTimer = getDownTimer();
        }
        // The countdown starts before either branch, so the resend label is disabled for 60
        // seconds whether a request or a registration follows.
        downTimer.start();
        String seckeybean = AESEncrypt.decrypt(AES_KEY, SPUtils.getString(this, "seckey", ""));
        if (TextUtils.isEmpty(seckeybean)) {
            registry();
        } else {
            SeckeyBean seckeyBean = SeckeyBean.getSeckeyBean(seckeybean);
            String devId = seckeyBean.getDevId();
            String seckey = seckeyBean.getSeckey();
            // nextInt(900000) gives 0 to 899999, and adding 100000 gives 100000 to 999999, so the
            // nonce always has six digits; for example, 0 becomes "100000".
            String nonce = (NONCE_RANDOM.nextInt(900000) + 100000)+"";
            long timestamp = System.currentTimeMillis();
            // Stored data missing either the device id or the seckey is treated like no data and
            // replaced by a fresh registration.
            if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(seckey)) {
                registry();
            } else {
                // The same nonce and timestamp that go into the signature are passed to the
                // request below, so the signed values and the sent values match.
                String signature = SeckeyBean.getAESEncrypt(seckey, devId, nonce, timestamp);
                LogUtils.tag("main").i("signature:" + signature);
                Observable<Response<Ticket>> ticketOb = RestApi.getInstance(new OkHttpClient()).getVerifycode(mMobile, devId, nonce, timestamp + "", signature);
                // With no observeOn, the callbacks run on an io thread, which is why timer and
                // view calls below go through runOnUiThread.
                ticketOb.subscribeOn(Schedulers.io()).subscribe(new NetCheckerSubscriber<Response<Ticket>>(this) {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTop("获取验证码失败，请重新获取");
                    }

                    @Override
                    public void onNext(Response<Ticket> ticket) {
                        LogUtils.tag("main").i(ticket);
                        int code = ticket.code();
                        LogUtils.tag("main").i("code:" + code);
                        if (code == 200) {
                            Ticket iTicket = ticket.body();
                            LogUtils.tag("main").i(iTicket);
                            // Stores the ticket that onComplete checks and signin sends.
                            mTickit = iTicket.getTickit();
                        } else {
                            // On a non-200 reply, onFinish restores the clickable resend label at
                            // once and cancel stops pending ticks, so the user can ask again
                            // without waiting out the minute.
                            SigninActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downTimer.onFinish();
                                    downTimer.cancel();
                                }
                            });
                            try {
                                // The raw error body is parsed for a reason, and a generic message
                                // is shown when that reason is empty.
                                String errResponse = new String(ticket.errorBody().bytes());
                                Failed failed = Failed.getFailed(errResponse);
                                LogUtils.tag("main").i("errorBody:" + errResponse);
                                String reason = failed.getReason();
                                if (TextUtils.isEmpty(reason)){
                                    ToastTop("获取验证码失败，请稍后重试");
                                }else {
                                    ToastTop(reason);
                                }
                                // This server error code triggers a new registration, which stores
                                // fresh credentials and then calls getTicket again.
                                if (failed.getErrorCode().equals("NSIO911")) {
                                    registry();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    private void signin(String content) {
        // Sends the number, the typed code and the ticket from getTicket together.
        Observable<Response<SigninBean>> signinOb = RestApi.getInstance(new OkHttpClient()).getSignin(mMobile, content, mTickit);
        signinOb.subscribeOn(Schedulers.io()).subscribe(new NetCheckerSubscriber<Response<SigninBean>>(this) {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ToastTop("登录失败，请稍后重试。");
            }

            @Override
            public void onNext(Response<SigninBean> signin) {
                LogUtils.tag("main").i(signin);
                int code = signin.code();
                if (code == 200) {
                    SigninBean body = signin.body();
                    gotoMainActivity(body);
                } else {
                    // A rejected code is cleared on the UI thread so it can be typed again, and
                    // the server's reason is shown.
                    SigninActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            verificationcodeview.cleanEditText();
                        }
                    });
                    try {
                        String errResponse = new String(signin.errorBody().bytes());

                        Failed failed = Failed.getFailed(errResponse);
                        ToastTop(failed.getReason());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void gotoMainActivity(SigninBean signin) {
        SigninBean.UserBean user = signin.getUser();
        String id = user.get_id();
        // Token and user id are saved before MainActivity starts, and the id also tags the
        // analytics session.
        SPUtils.putString(this,"ssoToken",signin.getSsoToken());
        SPUtils.putString(this,"_id",id);
        MobclickAgent.onProfileSignIn(id);
        Contacts_bean contacts_bean = new Contacts_bean(id,
                user.getRealname(),
                user.getNickname(),
                user.getHeadImageUrl(),
                TimeUtil.getNowTransformDateTime());
        // Adds the signed-in user, stamped with the current time, through the contacts DAO
        // obtained for this user id.
        ContactsDao contactsDao = ContactsDao.getContactsDao(this, id);
        contactsDao.addContect(contacts_bean);
        Intent intent = new Intent(this,MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the login screens from the task, so going back
        // from MainActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void registry() {
        // Final so the anonymous subscriber can store the same id that was sent for registration.
        final String devId = PackageUtil.getDevId(this);
        LogUtils.tag("main").i("registry devId:" + devId);
        Observable<Registry> registryOb = RestApi.getInstance(new OkHttpClient()).getRegistry(devId);
        registryOb.subscribeOn(Schedulers.io()).subscribe(new NetCheckerSubscriber<Registry>(this) {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Registry registry) {
                // Only an OK result stores credentials and retries getTicket; any other result
                // stores nothing and requests no code.
                if (registry.getResult().equals("OK")) {
                    SeckeyBean seckeyBean = new SeckeyBean(devId, registry.getSeckey(), registry.getTimestamp());
                    // Encrypted JSON goes under the same "seckey" key that getTicket reads and
                    // decrypts.
                    String registryEn = AESEncrypt.encrypt(AES_KEY, SeckeyBean.getSeckeyJson(seckeyBean));
                    SPUtils.putString(SigninActivity.this, "seckey", registryEn);
                    getTicket();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reachable only after the countdown ends, because onTick disables the label.
            case R.id.tv_login_countdown:
                getTicket();
                break;
            case R.id.actionbar_iv_back:
                finish();
                break;
        }
    }

    /**
     * Counts down 60 seconds in 1-second ticks. Each tick shows whole seconds left (59400 ms shows
     * 59) and keeps the label disabled, and onFinish restores the orange, clickable prompt.
     */
    public CountDownTimer getDownTimer() {
        return new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                tv_login_countdown.setTextColor(Color.rgb(153, 153, 153));
                tv_login_countdown.setText(String.format("%s秒后重新获取", millisUntilFinished / 1000));
                tv_login_countdown.setEnabled(false);
            }

            @Override
            public void onFinish() {
                tv_login_countdown.setTextColor(Color.rgb(255, 113, 47));
                tv_login_countdown.setText("点击获取验证码");
                tv_login_countdown.setEnabled(true);
            }
        };
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("短信验证码");
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("短信验证码");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick touches views after the activity is destroyed; initData
        // always sets downTimer, so it is not null here.
        downTimer.cancel();
    }
}
