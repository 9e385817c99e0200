package com.jx.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.landeza.util.SDKSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GameTestRunner.class)
public class InitTest {

	@Test
	public void launchGrantedInitsTheSdkFromTheManifest() throws Exception {
		Host.launch(true);
		assertEquals("success 0 SDK init success", Host.initResult);
		assertEquals("1001", SDKSettings.gameId);
		assertEquals("2001", SDKSettings.channelId);
		assertEquals("local-google-key", SDKSettings.google_key);
	}

	@Test
	public void refusedPermissionShowsTheToastAndTheExitDialog() throws Exception {
		Host.launch(false);
		assertEquals(null, Host.initResult);
		assertTrue(Host.lastToast().startsWith("You had rejected"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(com.sdk.thirdproject.R.id.btn_yes) != null);
	}
}
