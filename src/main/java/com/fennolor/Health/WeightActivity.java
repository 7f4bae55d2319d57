package com.fennolor.Health;

import android.support.v7.widget.Toolbar;

/**
 * 体重页面（体重秤经BLE上传体重，显示体重及BMI并保存）
 */
public class WeightActivity extends BaseActivity {

    @Override
    protected int getLayoutView() {
        return R.layout.activity_weight;
    }

    @Override
    protected Toolbar getToolBar() {
        return (Toolbar) findViewById(R.id.maintoolbar);
    }
}
