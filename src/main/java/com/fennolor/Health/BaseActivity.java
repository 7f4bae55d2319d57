/*
 * Gives subclasses a common start: onCreate inflates the layout from getLayoutView, takes the
 * Toolbar from getToolBar and, when it is not null, installs it as the action bar, whose
 * navigation icon finishes the activity. A subclass's onCreate code runs after super.onCreate, so
 * mToolbar is already set by then, and onPostCreate puts back any title set there.
 */
package com.fennolor.Health;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * 带Toolbar的Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before getToolBar runs, because subclasses find the toolbar
        // with findViewById.
        setContentView(getLayoutView());
        mToolbar = getToolBar();
        initToolBar();
    }

    /** 页面布局 */
    protected abstract int getLayoutView();

    /** 页面中的Toolbar */
    protected abstract Toolbar getToolBar();

    /** 将Toolbar设为ActionBar，左侧返回键关闭页面 */
    protected void initToolBar() {
        if (mToolbar == null) {
            return;
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // 保留子类在onCreate中设置的标题，不被Activity的标签覆盖
        CharSequence title = mToolbar == null ? null : mToolbar.getTitle();
        super.onPostCreate(savedInstanceState);
        if (title != null) {
            mToolbar.setTitle(title);
        }
    }
}
