package de.fentelix.android.rmbridge;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's start: shows the settings and starts RMBridgeService.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		startService(new Intent(this, RMBridgeService.class));
	}

}
