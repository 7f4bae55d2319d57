package com.fennolor.playback;

import android.support.v4.app.Fragment;

/**
 * 回放页中的标签页，数据读完后由活动调用 dataInit()
 */
public class BaseTabFragment extends Fragment {

    /** 按父活动的 dataList 刷新显示 */
    public void dataInit() {
    }
}
