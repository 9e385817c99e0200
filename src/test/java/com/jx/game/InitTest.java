package com.jx.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.landeza.util.SDKSettings;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GameTestRunner.class)
public class InitTest {

	@After
	public void finish() throws Exception {
		Host.finish();
	}

	@Test
	public void launchGrantedInitsTheSdkFromTheManifest() throws Exception {
		Host.launch(true);
		assertEquals("success 0 SDK init success", Host.initResult);
		assertEquals("1001", SDKSettings.gameId);
		assertEquals("2001", SDKSettings.channelId);
		assertEquals("local-google-key", SDKSettings.google_key);
	}

	@Test
	public void unreadableAdvertisingIdStillCompletesInit() throws Exception {
		// Cleared so that the wait below ends only once this launch sets the id. The field is
		// static, so a value left by an earlier test would end the wait at once.
		SDKSettings.customer_id = null;
		AdvertisingIdClient.failure = new IOException("play services unreachable");
		try {
			Host.launch(true);
			Host.await(new Callable<Boolean>() {
				public Boolean call() {
					return SDKSettings.customer_id != null;
				}
			});
		} finally {
			// The failure field is static and would break every later launch, so it is reset even
			// when the wait throws.
			AdvertisingIdClient.failure = null;
		}
		// With the id unreadable, the advertising id is expected to be empty, yet the customer id
		// must still be a 32-character value.
		assertEquals("", SDKSettings.google_advertising_id);
		assertEquals(32, SDKSettings.customer_id.length());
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
