package com.mivorio.dev616791.app601152;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Activity as the phone runs it, for the tests and the start (robolectric.properties names it):
 * showDialog prepares a managed dialog each time it shows it, where Robolectric prepares it only
 * when it creates it, and removeDialog and onDestroy dismiss the managed dialogs they drop, where
 * Robolectric only forgets them.
 */
@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}

	@Implementation
	@Override
	protected void onDestroy() {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		for (Dialog dialog : dialogs.values()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
