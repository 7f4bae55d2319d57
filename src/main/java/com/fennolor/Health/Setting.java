/*
 * Shows and edits the app's stored settings: auto update, SpO2 data saving, speech, UA display and
 * four measurement unit pairs. initWidget loads each value from SettingEdit into the widgets and
 * attaches the listeners. Later clicks change the cached flags, redraw the switch and write the
 * value back to SettingEdit. Each unit pair is kept exclusive by one shared checked-change
 * listener. Help pages open SettingHelp with a flag extra, and turning SpO2 data saving on or off
 * is also broadcast to the rest of the app.
 */
package com.fennolor.Health;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.database.SettingEdit;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.ShortCutUtils;
import com.fennolor.tools.VersionManager;

public class Setting extends BaseActivity {
	/**
	 * Action of the broadcast sent each time the SpO2 data-saving flag is toggled, so receivers
	 * elsewhere can pick up the new mode.
	 */
	public static final String BROADCAST_FILTER_SPOSAVEMODECHANGE = "spo_save_mode_change";
	private myOnClickListener listener;
	private TextView tvUpDateVer;
	private SettingEdit setEdit;

	private SwitchCompat aotuSwitch;
	private SwitchCompat spoDataSwitch;
	private SwitchCompat speechSwitch;
	private SwitchCompat uaSwitch;
	/**
	 * In-memory copies of the stored flags; click handling flips these and then pushes them to
	 * both the switch and SettingEdit, so they must stay in step with the stored values.
	 */
	private boolean isauto, speech, spoData, bShowUA;

	private RadioButton nibpMMGH, nibpKPA, weightKG, weightLB, tmpC, tmpF,
			gluDL, gluL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = new myOnClickListener();
		initWidget();
		mToolbar.setTitle(R.string.setting_title);
	}

	@Override
	protected Toolbar getToolBar() {
		return (Toolbar) findViewById(R.id.maintoolbar);
	}

	@Override
	protected void initToolBar() {
		super.initToolBar();
	}

	private CompoundButton.OnCheckedChangeListener mCompoundListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a button becoming checked is handled; unchecking the partner re-enters this
			// listener with isChecked false and does nothing, so each tap writes once. The stored
			// unit flag is true for mmHg, Celsius, kg and mmol/L and false for the other choice of
			// each pair.
			if (isChecked) {
				if (nibpMMGH == buttonView) {
					nibpMMGH.setChecked(true);
					nibpKPA.setChecked(false);
					setEdit.setNIBPUnit(true);
				} else if (nibpKPA == buttonView) {
					nibpMMGH.setChecked(false);
					nibpKPA.setChecked(true);
					setEdit.setNIBPUnit(false);
				}

				if (tmpC == buttonView) {
					tmpC.setChecked(true);
					tmpF.setChecked(false);
					setEdit.setTEMPUnit(true);
				} else if (tmpF == buttonView) {
					tmpC.setChecked(false);
					tmpF.setChecked(true);
					setEdit.setTEMPUnit(false);
				}

				if (weightKG == buttonView) {
					weightKG.setChecked(true);
					weightLB.setChecked(false);
					setEdit.setWeightUnit(true);
				} else if (weightLB == buttonView) {
					weightKG.setChecked(false);
					weightLB.setChecked(true);
					setEdit.setWeightUnit(false);
				}

				if (gluL == buttonView) {
					gluL.setChecked(true);
					gluDL.setChecked(false);
					setEdit.setGLUUnit(true);
				} else if (gluDL == buttonView) {
					gluL.setChecked(false);
					gluDL.setChecked(true);
					setEdit.setGLUUnit(false);
				}
			}
		}
	};

	/**
	 * Must run after the layout is set, since every widget is looked up by id, and before any
	 * click, because the listeners use setEdit and the cached flags.
	 */
	private void initWidget() {
		setEdit = SettingEdit.getSharedPre(this);
		tvUpDateVer = (TextView) findViewById(R.id.setting_update_v);
		aotuSwitch = (SwitchCompat) findViewById(R.id.setting_update_img);
		spoDataSwitch = (SwitchCompat) findViewById(R.id.setting_spodata_img);
		speechSwitch = (SwitchCompat) findViewById(R.id.setting_speech_img);
		uaSwitch = (SwitchCompat) findViewById(R.id.setting_ua_img);
		aotuSwitch.setOnClickListener(listener);
		spoDataSwitch.setOnClickListener(listener);
		speechSwitch.setOnClickListener(listener);
		uaSwitch.setOnClickListener(listener);
		isauto = setEdit.isAutoUpdate();
		aotuSwitch.setChecked(isauto);
		spoData = setEdit.isSpoData();
		// When FileHelper reports that nothing can be saved, SpO2 data saving is switched off in
		// storage as well as on screen, whatever was stored.
		if (FileHelper.isCanSave() == false) {
			setEdit.setSpoData(false);
			spoDataSwitch.setChecked(false);
		} else {
			spoDataSwitch.setChecked(spoData);
		}

		// Speech stays as stored for CN; for other languages it shows as off unless English TTS is
		// usable, and that forced off is not written back to storage.
		String languageCode = WellCome.getSystemLanguage();
		if (languageCode.equals("CN")) {
			speech = setEdit.isSpeech();
		} else {
			if (MySpeech.isCanUseTTSEN == true) {
				speech = setEdit.isSpeech();
			} else {
				speech = false;
			}
		}
		speechSwitch.setChecked(speech);

		bShowUA = setEdit.isShowUA();
		uaSwitch.setChecked(bShowUA);

		this.findViewById(R.id.setting_update).setOnClickListener(listener);
		this.findViewById(R.id.setting_aotuupdate).setOnClickListener(listener);
		this.findViewById(R.id.setting_speech).setOnClickListener(listener);
		this.findViewById(R.id.setting_spo2_data).setOnClickListener(listener);
		this.findViewById(R.id.setting_createico).setOnClickListener(listener);
		this.findViewById(R.id.setting_explain).setOnClickListener(listener);
		this.findViewById(R.id.setting_knowledge).setOnClickListener(listener);
		this.findViewById(R.id.setting_introduce).setOnClickListener(listener);
		this.findViewById(R.id.setting_about).setOnClickListener(listener);
		this.findViewById(R.id.setting_opinion).setOnClickListener(listener);
		this.findViewById(R.id.tv_userProtocol).setOnClickListener(listener);
		this.findViewById(R.id.tv_privacy).setOnClickListener(listener);

		nibpMMGH = (RadioButton) findViewById(R.id.setting_nibp_unit_mm);
		nibpKPA = (RadioButton) findViewById(R.id.setting_nibp_unit_kpa);
		weightKG = (RadioButton) findViewById(R.id.setting_weight_unit_kg);
		weightLB = (RadioButton) findViewById(R.id.setting_weight_unit_lb);
		tmpC = (RadioButton) findViewById(R.id.setting_temp_unit_c);
		tmpF = (RadioButton) findViewById(R.id.setting_temp_unit_f);
		gluDL = (RadioButton) findViewById(R.id.setting_glu_unit_mg);
		gluL = (RadioButton) findViewById(R.id.setting_glu_unit_mmol);
		// These listeners are attached before the stored units are restored below, so the restore
		// itself runs the listener.
		nibpMMGH.setOnCheckedChangeListener(mCompoundListener);
		nibpKPA.setOnCheckedChangeListener(mCompoundListener);
		weightKG.setOnCheckedChangeListener(mCompoundListener);
		weightLB.setOnCheckedChangeListener(mCompoundListener);
		tmpC.setOnCheckedChangeListener(mCompoundListener);
		tmpF.setOnCheckedChangeListener(mCompoundListener);
		gluDL.setOnCheckedChangeListener(mCompoundListener);
		gluL.setOnCheckedChangeListener(mCompoundListener);

		// Each setChecked(true) here fires mCompoundListener, which unchecks the partner and
		// writes the same value back. Example: a stored weight flag of false checks lb, clears kg
		// and calls setWeightUnit(false) again.
		if (setEdit.getWeightUnit())
			((RadioButton) findViewById(R.id.setting_weight_unit_kg))
					.setChecked(true);
		else
			((RadioButton) findViewById(R.id.setting_weight_unit_lb))
					.setChecked(true);
		if (setEdit.getNIBPUnit())
			((RadioButton) findViewById(R.id.setting_nibp_unit_mm))
					.setChecked(true);
		else
			((RadioButton) findViewById(R.id.setting_nibp_unit_kpa))
					.setChecked(true);
		if (setEdit.getTEMPUnit())
			((RadioButton) findViewById(R.id.setting_temp_unit_c))
					.setChecked(true);
		else
			((RadioButton) findViewById(R.id.setting_temp_unit_f))
					.setChecked(true);
		if (setEdit.getGLUUnit())
			((RadioButton) findViewById(R.id.setting_glu_unit_mmol))
					.setChecked(true);
		else
			((RadioButton) findViewById(R.id.setting_glu_unit_mg))
					.setChecked(true);

		// The version label shows the installed package's versionName between two string
		// resources.
		VersionManager ver = new VersionManager(this);
		String versionName = ver.getLocalInfo().mPackageInfo.versionName;
		tvUpDateVer.setText(getString(R.string.complete_version) + versionName
				+ "\n" + getString(R.string.release_version));
	}

	/**
	 * The flag extra picks the page SettingHelp shows; this class passes explain, knowledge,
	 * about, userProtocol or privacy.
	 */
	private void startHelpActivity(String flag) {
		Intent mIntent = new Intent(this, SettingHelp.class);
		mIntent.putExtra("flag", flag);
		startActivity(mIntent);
	}

	/**
	 * Adds a launcher shortcut only if ShortCutUtils finds none, and says in a short toast whether
	 * it was created or already there.
	 */
	private void shortCut() {
		boolean hasShortcut = ShortCutUtils.hasShortcut(this);
		if (!hasShortcut) {
			ShortCutUtils.addShortcut(this);
			Toast.makeText(this, R.string.setting_basic_icon_su,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.setting_basic_icon_ex,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected int getLayoutView() {
		return R.layout.setting;
	}

	/**
	 * Handles both the row views and their switches; a row and its switch share a case, so a tap
	 * on either toggles the same setting.
	 */
	private class myOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_update:
				VersionManager ver = new VersionManager(Setting.this);
				ver.checkVer();
				break;
			case R.id.setting_aotuupdate:
			case R.id.setting_update_img:
				// The cached flag is the source of truth: it is flipped, then forced onto the
				// switch, so the switch ends up matching the stored value whichever view was
				// tapped.
				isauto = !isauto;
				aotuSwitch.setChecked(isauto);
				setEdit.setAutoUpdate(isauto);
				break;
			case R.id.setting_spodata_img:
			case R.id.setting_spo2_data:
				// Storage is checked again on each tap; if it is unavailable the flag and storage
				// stay unchanged and a long toast is shown instead.
				if (FileHelper.isCanSave() == true) {
					spoData = !spoData;
					setEdit.setSpoData(spoData);
					spoDataSwitch.setChecked(spoData);
					// Sent only after the new value is stored, so receivers that read SettingEdit
					// see the new mode.
					Intent intent = new Intent(
							Setting.BROADCAST_FILTER_SPOSAVEMODECHANGE);
					sendBroadcast(intent);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.const_nosdcard_spo, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.setting_ua_img:
				bShowUA = !bShowUA;
				uaSwitch.setChecked(bShowUA);
				setEdit.setShowUA(bShowUA);
				break;
			case R.id.setting_speech_img:
			case R.id.setting_speech:
				speech = !speech;
				speechSwitch.setChecked(speech);
				setEdit.setSpeech(speech);
				break;
			case R.id.setting_createico: {
				shortCut();
			}
				break;
			case R.id.setting_explain:
				startHelpActivity("explain");
				break;
			case R.id.setting_knowledge:
				startHelpActivity("knowledge");
				break;
			case R.id.setting_introduce:
				// Opens the vendor web page in whatever app handles ACTION_VIEW for that URL.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.device-vendor.example"));
				startActivity(intent);
				break;
			case R.id.setting_about:
				startHelpActivity("about");
				break;
			case R.id.setting_opinion:
				Intent i = new Intent(Setting.this, SettingOpinion.class);
				Setting.this.startActivity(i);
				break;

			case R.id.tv_userProtocol:
				startHelpActivity("userProtocol");
				break;
			case R.id.tv_privacy:
				startHelpActivity("privacy");
				break;
			}
		}
	}
}
