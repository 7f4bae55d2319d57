/*
 * Shared shell for the record playback screens: it builds a pager with trend, pie and list pages,
 * ties it to the tabs, and runs the select, select-all and delete menu. The subclass supplies the
 * three fragments and the data work through the abstract methods, and fills the dataList, pie
 * colours and labels that the pages read. Select mode lives here, and each change redraws the menu
 * through onPrepareOptionsMenu. Page changes go to at most one listener, set through
 * setViewPagerChangerListener.
 */
package com.fennolor.playback;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.fennolor.Health.BaseActivity;
import com.fennolor.Health.R;
import com.fennolor.database.SQLManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 记录回放页的基类：趋势、饼图（第1页）、列表三个标签页，菜单中选择、全选、删除。
 * 子类在 onCreate 中设置 dataMode、颜色和标签后调用 initData()，在后台线程把记录放入 dataList。
 */
public abstract class BasePlayBackActivity extends BaseActivity {

    /** 0 NIBP, 1 SPO2_S, 3 GLU, 6 WEIGHT, 8 CHOL */
    protected int dataMode;
    /** 每条记录：id, arg1..arg3, abnormal, RANK, TIME；后台线程读完后整表替换，不在原表上增删 */
    protected volatile List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    protected int[] pieChartColor;
    protected String[] pieChartLabel;
    /**
     * Shared database handle for the subclass's reads and deletes.
     */
    protected SQLManager mySqlManager;
    /**
     * Not cancellable by touching outside; the subclass shows and hides it around its background
     * work, and onDestroy closes it.
     */
    protected ProgressDialog progressDialog;

    private ViewPager viewPager;
    private IviewPagerChangeListener viewPagerChangeListener;
    private boolean isSelectMode = false;

    /** 标签页切换时通知（饼图在第1页） */
    public interface IviewPagerChangeListener {
        void onViewPagerChange(int changIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No page is restored after a configuration change: the pages are made below, with this
        // screen as their father, and read the records again.
        super.onCreate(null);
        mySqlManager = SQLManager.getSQLManger(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.updata_opering));

        // The order fixes the positions: 0 trend, 1 pie, 2 list. The menu relies on 2 being the
        // list.
        final Fragment[] pages = {getTrendsFragement(), getPieFragement(), getListFragement()};
        final int[] titles = {R.string.playback_tab_trend, R.string.playback_tab_pie, R.string.playback_tab_list};
        viewPager = (ViewPager) findViewById(R.id.playback_viewpager);
        // A limit of 2 keeps all three pages alive, so none loses its view when the user swipes
        // away.
        viewPager.setOffscreenPageLimit(pages.length - 1);
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        };
        // 先把三个页面加入，使其视图在 onStart 时就建好：后台读完数据时各页的 dataInit() 已可使用
        adapter.startUpdate(viewPager);
        for (int i = 0; i < pages.length; i++) {
            adapter.instantiateItem(viewPager, i);
        }
        adapter.finishUpdate(viewPager);
        // Set after the pages are added, so the adapter finds the fragments already in place.
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // No listener is set by default, so page changes are ignored until one is
                // registered.
                if (viewPagerChangeListener != null) {
                    viewPagerChangeListener.onViewPagerChange(position);
                }
            }
        });
        ((TabLayout) findViewById(R.id.playback_tabs)).setupWithViewPager(viewPager);
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_playback_base;
    }

    @Override
    protected Toolbar getToolBar() {
        return (Toolbar) findViewById(R.id.playback_toolbar);
    }

    /** 在后台线程读入记录，完成后刷新各页 */
    protected abstract void initData();

    protected abstract Fragment getTrendsFragement();

    protected abstract Fragment getListFragement();

    protected abstract Fragment getPieFragement();

    protected abstract void selectALL();

    /** 删除列表中选中的记录 */
    protected abstract void delData();

    /** 选择模式下列表显示勾选框，菜单显示全选和删除 */
    protected void setSelectMode(boolean isSelect) {
        isSelectMode = isSelect;
        // Makes the framework call onPrepareOptionsMenu again, so the menu follows the new mode.
        supportInvalidateOptionsMenu();
    }

    public void setViewPagerChangerListener(IviewPagerChangeListener listener) {
        viewPagerChangeListener = listener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playback_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Outside select mode only the select item shows; inside it, that item reads as done and
        // select-all and delete appear.
        menu.findItem(R.id.playback_menu_select).setTitle(isSelectMode ? R.string.playback_menu_done : R.string.playback_menu_select);
        menu.findItem(R.id.playback_menu_select_all).setVisible(isSelectMode);
        menu.findItem(R.id.playback_menu_delete).setVisible(isSelectMode);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.playback_menu_select:
                // 选择在列表页进行
                viewPager.setCurrentItem(2);
                // A second press leaves select mode.
                setSelectMode(!isSelectMode);
                return true;
            case R.id.playback_menu_select_all:
                selectALL();
                return true;
            case R.id.playback_menu_delete:
                delData();
                return true;
        }
        // Any other item goes to the parent class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
