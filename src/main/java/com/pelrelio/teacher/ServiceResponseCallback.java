/*
 * Handles the result code of the login attempt that ServiceCheckRunnable starts with empty
 * credentials for MainActivity2. Codes -1, -2 and -10 close the activity's dialog and show the
 * invalid-email popup, and code 3 shows the invalid-PIN popup. Code 4 closes the dialog, clears
 * the stored username and calls showLogin; any other code is ignored.
 */
package com.pelrelio.teacher;

import android.content.Intent;

class ServiceResponseCallback implements OnIndexSelectedListener {
	final ServiceCheckRunnable runnable;
	ServiceResponseCallback(ServiceCheckRunnable runnable) { this.runnable = runnable; }
	@Override
	public void onIndexSelected(int index) {
		switch(index) {
		case -1:
		case -2:
		case -10:
			try { 
				if (runnable.activity.dialog != null) runnable.activity.dialog.dismiss();
				
				Intent intent = new Intent(runnable.activity, PopupMsg.class);
				intent.putExtra("msg",PopupMsg.MSG_TYPE_INVALIDMAIL);
				runnable.activity.startActivity(intent);
			} catch(Exception e) { }
			break;
		case 3:
			try { 
				if (runnable.activity.dialog != null) runnable.activity.dialog.dismiss();
				
				Intent intent = new Intent(runnable.activity, PopupMsg.class);
				intent.putExtra("msg",PopupMsg.MSG_TYPE_INVALIDPIN);
				runnable.activity.startActivity(intent);
			} catch(Exception e) { }
			break;
		case 4:
			try { 
				if (runnable.activity.dialog != null) runnable.activity.dialog.dismiss();
			} catch(Exception e) { }
			// Borramos el usuario en caso de error... tendrá que poner de nuevo el mail
			AppPrefs.getInstance(runnable.activity).setUsername("");
			
			runnable.activity.showLogin();
			break;
		}
	}
}
