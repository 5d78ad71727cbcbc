/*
 * Collects a phone number, checks it against an 11-digit mobile pattern and, if it passes, opens
 * SigninActivity with the number as the "mobile" extra. The login button and the keyboard's done
 * action both call startLogin. startLogin also keeps a per-number attempt count in a map that
 * lives only as long as this activity instance. The button's look follows the input length through
 * afterTextChanged. A reflection helper tints the input label with a ColorStateList built by
 * createColorStateList. The protocol link opens ProtocolActivity, and resume and pause report page
 * start and end to the analytics agent.
 */
package com.draravex.nonghe.activity.login;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravex.nonghe.R;
import com.draravex.nonghe.activity.BaseActivity;
import com.draravex.nonghe.widget.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Phone number input; startLogin reads its text, and this activity watches it to restyle the
     * button.
     */
    private ClearEditText et_login_number;
    private Button bt_login;
    private TextView tv_login_protocol, actionbar_tv_title;
    /**
     * Attempt count per phone number, created empty in initData; a recreated screen gets a new,
     * empty map.
     */
    private HashMap<String, Integer> loginTime;

    private ImageView actionbar_iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTranslucentStatus(false);
        // initView must run before configViews, which uses the views it looks up; initData creates
        // the map that startLogin relies on.
        initView();
        initData();
        configViews();
    }

    /**
     * 初始化view
     */
    private void initView() {
        et_login_number = (ClearEditText) findViewById(R.id.et_login_number);
        bt_login = (Button) findViewById(R.id.bt_login);
        tv_login_protocol = (TextView) findViewById(R.id.tv_login_protocol);
        actionbar_tv_title = (TextView) findViewById(R.id.actionbar_tv_title);
        actionbar_iv_back = (ImageView) findViewById(R.id.actionbar_iv_back);
        TextInputLayout usernameWrapper = (TextInputLayout) findViewById(R.id.usernameWrapper);
        // Grey 153,153,153 for the label; the helper does nothing when the wrapper is null.
        changeTextInputLayoutLabelColor(usernameWrapper, Color.rgb(153, 153, 153));
        assert bt_login != null;
        bt_login.setOnClickListener(this);
        tv_login_protocol.setOnClickListener(this);
        // The activity itself is the text watcher and editor-action listener, so typing restyles
        // the button and the done key submits.
        et_login_number.addTextChangedListener(this);
        et_login_number.setOnEditorActionListener(this);
    }

    private void initData() {
        loginTime = new HashMap<>();
    }

    private void configViews() {
        actionbar_iv_back.setVisibility(View.GONE);
        tv_login_protocol.setText(
                Html.fromHtml("<font color=\"#666666\">&nbsp;&nbsp;示例平台用户服务协议</font>"));
        actionbar_tv_title.setText(getResources().getString(R.string.account));
    }


    /**
     * 判断手机号码是否合理
     *
     * @param str_mobile 需要验证的字符串
     */
    public boolean isMobile(String str_mobile) {
        // A 1, then one of 3, 5, 7, 8 or 9, then nine digits, for exactly 11 digits; matches needs
        // the whole string to fit, so "13812345678" passes while "12812345678" fails.
        String mobile = "[1][35789]\\d{9}";             //中华人民共和国手机号码
        // Null or empty text is rejected before matching, so matches is never called on null.
        return !TextUtils.isEmpty(str_mobile) && str_mobile.matches(mobile);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bt_login:
                startLogin();
                break;
            case R.id.tv_login_protocol:
                Intent intent = new Intent(this, ProtocolActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * 开始登录
     * 手机号码验证通过
     */
    public void startLogin() {
        // The analytics event fires on every attempt, including ones that are then rejected.
        MobclickAgent.onEvent(this, "test_step");
        String number = et_login_number.getText().toString();
        if (isMobile(number)) {
            // First attempt stores 1 and proceeds, second raises it to 2 and proceeds, third
            // raises it to 3 and is blocked; every later attempt keeps raising the count and stays
            // blocked.
            if (loginTime.containsKey(number)) {
                int timer = loginTime.get(number);
                timer++;
                loginTime.put(number, timer);
                if (timer >= 3) {
                    ToastTop("该账号登录频繁，请稍后重试");
                    return;
                }
            } else {
                loginTime.put(number, 1);
            }
            gotoCodeActivity(number);
        } else {
            ToastTop("请输入正确的手机号码");
        }
    }

    private void gotoCodeActivity(String number) {
        Intent intent = new Intent(this, SigninActivity.class);
        intent.putExtra("mobile", number);
        startActivity(intent);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only the background and label change once exactly 11 characters are present; the button
     * stays clickable either way, and the real check is still isMobile in startLogin.
     */
    @Override
    public void afterTextChanged(Editable s) {
                /*
                 * 当文本变化时,下一步按钮状态随之改变
                 */
        if (s.length() == 11) {
            bt_login.setBackgroundResource(R.drawable.button_green_selector_bg);
            bt_login.setText("下一步");
        } else {
            bt_login.setBackgroundResource(R.drawable.button_unclickable_bg);
            bt_login.setText("登录");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Submits on the keyboard done action; returning false leaves the event unconsumed, so the
        // default handling for the action still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            startLogin();
        }
        return false;
    }

    /**
     * 反射修改输入框label的颜色
     *
     * @param wrapper TextInputLayout
     * @param colorInt 颜色
     */
    public static void changeTextInputLayoutLabelColor(TextInputLayout wrapper, int colorInt) {
        try {
            if (wrapper != null) {
                // Writes the private focused-colour field of TextInputLayout by name; if that
                // field is absent, getDeclaredField throws, the catch only prints the stack trace,
                // and the label keeps its default colour.
                Field mFocusedTextColor = wrapper.getClass().getDeclaredField("mFocusedTextColor");
                mFocusedTextColor.setAccessible(true);
                mFocusedTextColor.set(wrapper,createColorStateList(colorInt,0,0,0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 生成ColorStateList对象
     *
     * @param nomal 普通状态
     * @param pressed 点击状态
     * @param select 选中状态
     * @param un 灰色状态/不可选
     * @return ColorStateList对象
     */
    public static ColorStateList createColorStateList(int nomal, int pressed, int select, int un) {
        // A zero for pressed, select or un falls back to nomal, so
        // createColorStateList(grey,0,0,0) gives grey in all four states; a fully transparent
        // colour therefore cannot be chosen for those states.
        int[] colors = new int[]{pressed == 0 ? nomal : pressed, select == 0 ? nomal : select, un == 0 ? nomal : un, nomal};
        int[][]states = new int[4][];
        int pr[] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        int se[] = new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected};
        int un_[] = new int[]{-android.R.attr.state_enabled};
        int nom[] = new int[]{ android.R.attr.state_enabled};
        // Order matters because ColorStateList uses the colour of the first state set that
        // matches. Pressed-and-enabled is checked first, then selected, then disabled, and plain
        // enabled last.
        states[0] = pr;
        states[1] = se;
        states[2] = un_;
        states[3] = nom;
        return new ColorStateList(states, colors);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics agent can time the page visit.
        MobclickAgent.onPageStart("账号登录");
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("账号登录");
    }
}
