/*
 * A dialog that logs in with a username or phone and a password, or opens FindPasswordActivity.
 * login trims and checks both fields, treats an all-digit name as a phone number, and calls
 * LoginTask. On success it stores the user in MyApplication, broadcasts "login_success" and
 * closes; any error is shown as a toast.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.FindPasswordActivity;
import com.dordavex.gameintro.model.User;
import com.dordavex.gameintro.task.LoginTask;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 登录对话框：用户名（或手机号）和密码登录，可进入找回密码
 */
public class LoginDialog extends BaseDialog {

    private EditText mUsernameEt;
    private EditText mPasswordEt;

    public LoginDialog(Context context) {
        super(context);
    }

    @Override
    public View getCustomView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.dialog_login, null);
    }

    @Override
    public void initCustomView() {
        setTitle("登录");
        mUsernameEt = (EditText) findViewById(R.id.et_login_username);
        mPasswordEt = (EditText) findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.tv_find_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), FindPasswordActivity.class));
            }
        });
    }

    private void login() {
        String username = mUsernameEt.getText().toString().trim();
        String password = mPasswordEt.getText().toString().trim();
        // The username is checked before the password, so when both are empty only the username
        // prompt shows.
        if (TextUtils.isEmpty(username)) {
            MyToast.show("请输入用户名或手机号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            MyToast.show("请输入密码");
            return;
        }
        String phone = null;
        // 纯数字的用户名视为手机号
        try {
            Long.parseLong(username);
            phone = username;
            username = null;
        } catch (NumberFormatException e) {
            // 不是手机号，按用户名登录
        }
        LoginTask.getHttpData(username, password, phone)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(User user) {
                        // The user is stored before the broadcast, so receivers of "login_success"
                        // can read it.
                        MyApplication.getContext().setUser(user);
                        MyApplication.getContext().sendLocalBroadcast(new Intent("login_success"));
                        dismiss();
                    }
                });
    }
}
