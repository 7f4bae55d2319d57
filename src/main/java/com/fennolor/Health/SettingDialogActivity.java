/*
 * Lets the user view and change an oximeter's alarm limits, alarm and pulse-beep switches, time
 * sync and backlight level. The preference screen is built from XML and trimmed by the isSP20
 * extra, which removes either the backlight category or the pulse-beep switch. At start a receiver
 * is registered and queries go out through ApSpSendCMDThread, and the device's broadcast replies
 * fill in summaries and switch states. User edits go back out as set commands, using the same
 * alarm type codes that the receiver decodes.
 */
package com.fennolor.Health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.fennolor.ap_sp_oximeter.ApSpSendCMDThread;

import java.util.Calendar;
import java.util.Date;

public class SettingDialogActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	/**
	 * Preference handles looked up in initView; the receiver and onPreferenceChange write to them,
	 * so initView must run before any query is sent.
	 */
	private EditTextPreference etPRHigh, etPRLow, etSpO2Low;
	private SwitchPreference switchAlarm, switchPulseBeep, switchTime;
	private ListPreference listPreference;
	private boolean isSP20;
	public static final String TAG = "frf";

	/**
	 * Receives device replies for the three actions registered in initData; the device-time action
	 * is accepted but ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.apsp20_alert_info".equals(action)) {
				int alertType = intent.getIntExtra("alertType", 0);
				int alertParam = intent.getIntExtra("alertParam", 0);
				// 1: alarm switch, 2: SpO2 low limit, 3: PR low limit,
				// 4: PR high limit, 5: pulse beep
				switch (alertType) {
				case 1:
					// Any non-zero parameter counts as on.
					if (alertParam == 0)
						switchAlarm.setChecked(false);
					else
						switchAlarm.setChecked(true);
					break;
				case 2:
					etSpO2Low.setSummary("" + alertParam);
					break;
				case 3:
					etPRLow.setSummary("" + alertParam);
					break;
				case 4:
					etPRHigh.setSummary("" + alertParam);
					break;
				case 5:
					if (alertParam == 0)
						switchPulseBeep.setChecked(false);
					else
						switchPulseBeep.setChecked(true);
					break;
				default:
					break;
				}
			} else if ("com.example.get_apsp20_device_time".equals(action)) {

			} else if ("com.example.query_apsp20_backlight".equals(action)) {
				// A backlight reply is expected only in the non-SP20 case, the only case in which
				// initData queries it; the level is shown as the list summary.
				int backLight = intent.getIntExtra("backLight", 0);
				listPreference.setSummary("" + backLight);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_dialog);
		initView();
		initData();
	}

	private void initView() {
		etPRHigh = (EditTextPreference) findPreference(getString(R.string.pr_high_key));
		etPRLow = (EditTextPreference) findPreference(getString(R.string.pr_low_key));
		etSpO2Low = (EditTextPreference) findPreference(getString(R.string.spo2_low_key));
		switchAlarm = (SwitchPreference) findPreference(getString(R.string.alarm_switch_key));
		switchPulseBeep = (SwitchPreference) findPreference(getString(R.string.pulse_beep_key));
		switchTime = (SwitchPreference) findPreference(getString(R.string.syn_time_key));
		listPreference = (ListPreference) findPreference(getString(R.string.backlight_lvl_key));

		Intent intent = getIntent();
		// With no extra present the default is false, so the screen is treated as non-SP20: the
		// backlight category stays and the pulse-beep switch is removed.
		isSP20 = intent.getBooleanExtra("isSP20", false);
		if (isSP20) {
			PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_key_title_backlight_lve));
			getPreferenceScreen().removePreference(category);
		} else {
			PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.spo2_alarm_info_key));
			category.removePreference(switchPulseBeep);
		}

		etPRHigh.setOnPreferenceChangeListener(this);
		etPRLow.setOnPreferenceChangeListener(this);
		etSpO2Low.setOnPreferenceChangeListener(this);
		switchAlarm.setOnPreferenceChangeListener(this);
		// Listeners are attached even to a preference removed above; a removed preference can no
		// longer be changed, so its handler is not reached.
		switchPulseBeep.setOnPreferenceChangeListener(this);
		switchTime.setOnPreferenceChangeListener(this);
		listPreference.setOnPreferenceChangeListener(this);
	}

	private void initData() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.apsp20_alert_info");
		intentFilter.addAction("com.example.get_apsp20_device_time");
		intentFilter.addAction("com.example.query_apsp20_backlight");
		// The receiver must be registered before the queries below go out, or early replies would
		// be lost. It is unregistered in onDestroy, so replies still arrive after the screen returns.
		registerReceiver(mReceiver, intentFilter);

		// query every alarm setting, types 1 to 5
		for (int alarmType = 1; alarmType <= 5; alarmType++) {
			ApSpSendCMDThread.inquerySpO2Alarm(alarmType);
			try {
				// Spaces the five alarm queries 20 ms apart on the thread running onCreate, adding
				// about 100 ms to start-up; an interrupt is only logged and the loop goes on.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!isSP20)
			ApSpSendCMDThread.inqueryBackLightLevel_ap();

		// Reads the stored switch state, so an enabled time sync pushes the phone clock each time
		// the screen opens.
		if (switchTime.isChecked())
			sysTime();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Keys are matched against string resources, and the type codes sent here (4 PR high, 3 PR
		// low, 2 SpO2 low, 1 alarm, 5 pulse beep) are the same ones the receiver decodes.
		if (preference.getKey().equals(getString(R.string.pr_high_key))) {
			String value = (String) newValue;
			Log.d(TAG, "pr_high_key:" + value);
			etPRHigh.setSummary(value);

			// Empty text still updates the summary but sends no command.
			if (!TextUtils.isEmpty(value))
				ApSpSendCMDThread.setSpO2Alarm(4, Integer.valueOf(value));
		} else if (preference.getKey().equals(getString(R.string.pr_low_key))) {
			String value = (String) newValue;
			Log.d(TAG, "pr_low_key:" + value);
			etPRLow.setSummary(value);

			if (!TextUtils.isEmpty(value))
				ApSpSendCMDThread.setSpO2Alarm(3, Integer.valueOf(value));
		} else if (preference.getKey().equals(getString(R.string.spo2_low_key))) {
			String value = (String) newValue;
			Log.d(TAG, "spo2_low_key:" + value);
			etSpO2Low.setSummary(value);

			if (!TextUtils.isEmpty(value))
				ApSpSendCMDThread.setSpO2Alarm(2, Integer.valueOf(value));
		} else if (preference.getKey().equals(getString(R.string.alarm_switch_key))) {
			boolean isChecked = (boolean) newValue;
			int param = isChecked ? 1 : 0;
			Log.d(TAG, "alarm_switch_key:" + isChecked + ",param:" + param);
			ApSpSendCMDThread.setSpO2Alarm(1, param);
		} else if (preference.getKey().equals(getString(R.string.pulse_beep_key))) {
			boolean isChecked = (boolean) newValue;
			int param = isChecked ? 1 : 0;
			Log.d(TAG, "pulse_beep_key:" + isChecked + ",param:" + param);
			ApSpSendCMDThread.setSpO2Alarm(5, param);
		} else if (preference.getKey().equals(getString(R.string.syn_time_key))) {
			boolean isChecked = (boolean) newValue;
			Log.d(TAG, "syn_time_key:" + isChecked);

			// Only turning sync on sends the time; turning it off sends nothing to the device.
			if (isChecked)
				sysTime();
		} else if (preference.getKey().equals(getString(R.string.backlight_lvl_key))) {
			String value = (String) newValue;
			listPreference.setSummary(value);
			ApSpSendCMDThread.setBackLightLevel_ap(Integer.valueOf(value));
		}
		// Returning true for every key lets each preference store its new value.
		return true;
	}

	private void sysTime() {
		// Calendar months are zero-based, so one is added before sending; for example January goes
		// out as 1. The hour uses the 24-hour field.
		Date date = new Date(System.currentTimeMillis());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Log.d(TAG, "time:" + calendar.get(Calendar.YEAR) + ","
				+ (calendar.get(Calendar.MONTH) + 1) + ","
				+ calendar.get(Calendar.DAY_OF_MONTH) + ","
				+ calendar.get(Calendar.HOUR_OF_DAY) + ","
				+ calendar.get(Calendar.MINUTE) + ","
				+ calendar.get(Calendar.SECOND));
		ApSpSendCMDThread.setTime(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// After the default handling, a text preference has its cursor moved to the end of the
		// existing text, so editing "120" starts at position 3.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		Preference preference2 = findPreference(preference.getKey());

		if (preference2 instanceof EditTextPreference) {
			EditTextPreference editTextPreference = (EditTextPreference) preference2;
			EditText editText = editTextPreference.getEditText();
			Editable etable = editText.getText();
			Selection.setSelection(etable, etable.length());
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initData; this activity's replies stop arriving once it
		// is destroyed.
		unregisterReceiver(mReceiver);
	}

}
