package com.dalmeto.account.login.ui;

import com.dalmeto.ui.BaseActivity;

/**
 * 用户账号相关Activity的基类
 * 
 */
public class BaseLoginActivity extends BaseActivity {

}
