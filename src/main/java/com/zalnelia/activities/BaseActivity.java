package com.zalnelia.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnelia.ui.IBaseActivity;

/**
 * Root of the app's own activities; IBaseActivity tells them apart from third-party screens
 * (an ad's activity on top is finished, one of these is not).
 */
public abstract class BaseActivity extends AppCompatActivity implements IBaseActivity {
}
