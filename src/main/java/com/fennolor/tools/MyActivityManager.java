/*
 * Tracks open activities on a static stack shared by every instance, holding at most one activity
 * per class. It can finish activities from the top down or drop them by class.
 */
package com.fennolor.tools;

import android.app.Activity;

import java.util.Stack;

public class MyActivityManager {
	
	/**
	 * Created lazily by the first pushActivity call, so that call has to come before
	 * currentActivity or popActivity.
	 */
	private static Stack<Activity> activityStack;

	
	/**
	 * 销毁一个指定的Activity
	 * 
	 * @param activity
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			activityStack.remove(activity);
		}
	}

	/**
	 * 获取当前Activity（堆栈中最后一个压入的）
	 * 
	 * @return
	 */
	public Activity currentActivity() {
		return !activityStack.empty() ? activityStack.lastElement()
				: null;
	}

	/**
	 * 将当前Activity推入堆栈(压入)
	 * 
	 * @param activity
	 */
	public void pushActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		// A second activity of a class that is already on the stack is not added.
		if (!myequals(activity.getClass()))
			activityStack.add(activity);
	}

	/**
	 * 销毁除传入以外Activity
	 */
	public void popAllActivityExceptOne(Class cls) {
		// Pops from the top until it meets an activity of class cls or empties the stack;
		// activities below the first match stay.
		while (true) {
			Activity activity = currentActivity();
			if (activity == null || activity.getClass().equals(cls)) {
				break;
			}

			popActivity(activity);
		}
	}

	/**
	 * 清空堆栈
	 */
	public void removeAll() {
		if (activityStack != null)
			activityStack.removeAllElements();
	}

	/**
	 * 移除传入的activity
	 * 
	 * @param activity
	 */
	public void removeActivity(Activity activity) {
		// Removes only the first entry of the same class, without finishing it, and stops early at
		// a null entry.
		if (activityStack != null) {
			for (int i = 0; i < activityStack.size(); i++) {
				Activity a = activityStack.get(i);
				if (a == null)
					break;

				if (activity != null && a.getClass().equals(activity.getClass())) {
					activityStack.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * 判断堆栈中是否已有该类的Activity
	 * 
	 * @param
	 */
	public boolean myequals(java.lang.Class Class) {
		boolean equal = false;

		if (activityStack != null) {
			for (int i = 0; i < activityStack.size(); i++) {
				// Requires an exact class match, so a subclass instance does not count.
				if (activityStack.get(i).getClass().equals(Class)) {
					equal = true;
					break;
				}
			}
		}
		return equal;
	}

	public int getSize() {
		return activityStack != null ? activityStack.size() : 0;
	}

}
