/*
 * Collects a phone entry and a message from a feedback form. When the submit button is pressed, it
 * shows an error toast if either is blank, or a success toast otherwise.
 */
package com.fennolor.Health;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Feedback form that checks that both a phone entry and a message are present. It only reports the
 * outcome with a toast.
 */
public class SettingOpinion extends BaseActivity {
	
	
	private EditText ePhone;
	
	private EditText eContent;

	@Override
	protected int getLayoutView() {
		return R.layout.setting_opinion;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mToolbar.setTitle(R.string.setting_opinion_opinion);
		
		findViewById(R.id.setting_opin_submit).setOnClickListener(myOnClickListener);
		
		ePhone = (EditText) findViewById(R.id.setting_opin_phone);
		eContent = (EditText) findViewById(R.id.setting_opin_content);
	}
	
	/**
	 * One listener is checked by view id, so further buttons can share it.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.setting_opin_submit){
				submitOpinion();
			}
			
		}
	};
	
	private void submitOpinion(){
		// Trimming makes whitespace-only input count as empty: a phone of "  " becomes "" and
		// triggers the error toast.
		String phone = ePhone.getText().toString().trim();
		String content = eContent.getText().toString().trim();
		
		if (phone == null || phone.equals("") || content == null || content.equals("")){
			Toast.makeText(SettingOpinion.this, 
			R.string.setting_opinion_err, Toast.LENGTH_SHORT).show();
			
			// Stops here so the success toast is not also shown.
			return;
		}
		
		Toast.makeText(SettingOpinion.this, 
				R.string.setting_opinion_s, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected Toolbar getToolBar() {
		return (Toolbar) findViewById(R.id.maintoolbar);
	}
}
