/*
 * Shows a single message chosen by the int extra "msg": invalid email, no internet, invalid PIN or
 * restore PIN. A missing extra defaults to 0, which gives the invalid-email text.
 */
package com.pelrelio.teacher;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.iristeachercontrol.R;

public class PopupMsg extends AppCompatActivity{
	/**
	 * Values for the "msg" extra; ServiceResponseCallback sends 0 and 2.
	 */
	final static int MSG_TYPE_INVALIDMAIL = 0;
	final static int MSG_TYPE_NOINTERNET = 1;
	final static int MSG_TYPE_INVALIDPIN = 2;
	final static int MSG_TYPE_RESTOREPIN = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popupmsg);

		TextView msgview=findViewById(R.id.msg);
		int msg_type = getIntent().getIntExtra("msg",0);
		
		switch (msg_type){
		case MSG_TYPE_INVALIDMAIL:
			msgview.setText(getResources().getString(R.string.invalidemail));
			break;
		case MSG_TYPE_NOINTERNET:
			msgview.setText(getResources().getString(R.string.nointernetmsg));
			break;
		case MSG_TYPE_INVALIDPIN:
			msgview.setText(getResources().getString(R.string.invalidpin));
			break;
		case MSG_TYPE_RESTOREPIN:
			msgview.setText(getResources().getString(R.string.restorepin));
			break;
		// Any other value leaves the layout's own text unchanged.
		default:
			break;
		}
	}
}
