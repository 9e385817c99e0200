/*
 * Robolectric tests of the pay flows that jxgame.onSdkPay starts, checked against the orders the
 * test server records. Web pay opens a WebView whose ThirdPayFinished callback the tests drive
 * through Host.js. Google Play pay binds to BillingServiceStandIn, signs the purchase with a key
 * the test picks and hands the result to onActivityResult. Payments the server fails to take must
 * stay in the payorder table and in LandezaSDK's lists until a later launch or a direct
 * processLostPay pass replays them. Server mode, failPay and the static pay lists are shared by
 * all tests, so restore() resets them after each one.
 */
package com.jx.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.landeza.sdk.LandezaSDK;
import com.landeza.util.DatabaseHelper;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(GameTestRunner.class)
public class PayTest {

	@After
	public void restore() throws Exception {
		Host.finish();
		// Tests that switch to "gp" through buyOnGoogle, or set it directly, rely on this reset so
		// the next test starts with web pay.
		Host.server.payMode = "web";
		Host.server.failPay = false;
		// The pay lists are static, so entries left here would be seen by the next test;
		// payListInDatabase is private and is reached by reflection through Host.field.
		LandezaSDK.payList.clear();
		LandezaSDK.payCallBackList.clear();
		((List<?>) Host.field(LandezaSDK.class, "payListInDatabase").get(null)).clear();
	}

	/** The native game's pay call for a price such as "0.29". */
	static String info(String price) {
		// Only regionMoney varies between calls; the tests expect the server's pay_money to be
		// this price in cents, so "0.29" gives "29" and "0.59" gives "59".
		return "{\"url\":\"\",\"regionMoney\":\"" + price + "\",\"goodmoney\":\"100\",\"goodName\":\"Gems\","
				+ "\"goodId\":\"gems100\",\"userId\":\"r1\",\"userName\":\"Hero\",\"bili\":\"10\",\"userLv\":\"9\","
				+ "\"userVip\":\"0\",\"serverName\":\"S1\",\"serverSel\":\"1\",\"accountId\":\"a1\",\"order\":\"g1\","
				+ "\"nItemType\":\"1\",\"gameIP\":\"1.2.3.4\"}";
	}

	/**
	 * The newest order the server recorded; with no orders, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	static Map<String, String> lastOrder() {
		List<Map<String, String>> orders = Host.server.orders();
		return orders.get(orders.size() - 1);
	}

	/**
	 * Looks in the most recent dialog, so call it only after the pay dialog has been shown; with
	 * no dialog the lookup fails with a NullPointerException.
	 */
	static WebView payPage() {
		return (WebView) ShadowDialog.getLatestDialog().findViewById(com.sdk.thirdproject.R.id.paywebview);
	}

	/** Makes the Play billing service present on the device, as the host does. */
	static BillingServiceStandIn billing() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName cn = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = cn.getPackageName();
		ri.serviceInfo.name = cn.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, ri);
		BillingServiceStandIn standIn = new BillingServiceStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, standIn);
		return standIn;
	}

	/** Gives the game its own Play public key, as its configuration does; the buys are signed with the private one. */
	static PrivateKey gameKey(jxgame game) throws Exception {
		// A fresh pair on each call, so a key from another call can never verify these purchases;
		// getEncoded gives the X.509 form, and NO_WRAP keeps the base64 on one line.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Host.field(jxgame.class, "publickey").set(game, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		return keys.getPrivate();
	}

	/** Buys through Google Play ("gp" order), signed with payKey (null: unpaid), and hands the result back as Android would. */
	static BillingServiceStandIn buyOnGoogle(final jxgame game, PrivateKey payKey) throws Exception {
		// restore() sets the mode back to "web".
		Host.server.payMode = "gp";
		BillingServiceStandIn standIn = billing();
		standIn.payWith(payKey);
		game.onSdkPay(info("0.99"));
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				Intent buy = shadowOf(game).peekNextStartedActivity();
				return buy != null && "com.android.vending.billing.PURCHASE".equals(buy.getAction());
			}
		});
		// The result code is RESULT_OK only when payWith got a key; otherwise it is
		// RESULT_CANCELED and the data is null.
		game.onActivityResult(1009, standIn.lastPurchaseResultCode(), standIn.lastPurchaseResult());
		Host.settle();
		return standIn;
	}

	static int savedPayments(Activity a) {
		// Each row in payorder is a saved request still waiting to be replayed.
		return new DatabaseHelper(a).getReadableDatabase().rawQuery("select request from payorder", null).getCount();
	}

	@Test
	public void webPageSuccessReachesTheGameInCents() throws Exception {
		jxgame game = Host.loggedIn();
		game.onSdkPay(info("0.29"));
		Host.settle();
		Map<String, String> order = lastOrder();
		assertEquals("29", order.get("pay_money"));
		assertEquals(Host.server.baseUrl() + "api/hw_payment_v2.php?deviceType=android&921orderno=" + order.get("order_num"),
				shadowOf(payPage()).getLastLoadedUrl());
		// Status 1 from the page must reach the game as paySuccess().
		Host.js(payPage(), "ThirdPayFinished", 1, "card");
		assertTrue(Host.gameCalls().contains("paySuccess()"));
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEvents");
		// The purchase event carries the price as the game sent it, not in cents.
		assertEquals("logPurchase 0.29 USD", events.get(events.size() - 1).msg); // uploadPurchased
	}

	@Test
	public void secondTapIsDroppedAndCancelFails() throws Exception {
		jxgame game = Host.loggedIn();
		int before = Host.server.orders().size();
		game.onSdkPay(info("0.59")); // truncating the float would give 58 cents
		// A second tap made at once must be dropped, so only one new order reaches the server.
		game.onSdkPay(info("0.59"));
		Host.settle();
		assertEquals(before + 1, Host.server.orders().size());
		assertEquals("59", lastOrder().get("pay_money"));
		// Status 2 must give a failure toast with code -1 and no paySuccess().
		Host.js(payPage(), "ThirdPayFinished", 2, "card");
		Host.idle();
		assertEquals("PayFailed code:-1,msg:card user cancel", Host.lastToast());
		assertTrue(!Host.gameCalls().contains("paySuccess()"));
		Thread.sleep(3000); // the guard reads the real clock: a tap after 3 s is taken
		// After the wait, this tap must create a second order.
		game.onSdkPay(info("6.00"));
		Host.settle();
		assertEquals(before + 2, Host.server.orders().size());
	}

	@Test
	public void notLoggedInNeedsLogin() throws Exception {
		// Launched but not logged in, so the pay call must stop at the login toast and send no
		// order.
		jxgame game = Host.launch(true);
		int before = Host.server.orders().size();
		game.onSdkPay(info("6.00"));
		Host.settle();
		assertEquals("Please log in first", Host.lastToast());
		assertEquals(before, Host.server.orders().size());
	}

	@Test
	public void googleUnpaidPurchaseFails() throws Exception {
		// Unpaid: the game must get PayFailed with code -1005 and the order must stay "created".
		buyOnGoogle(Host.loggedIn(), null);
		assertEquals("Google Play: purchase failed", Host.lastToast());
		assertTrue(ShadowToast.showedToast("PayFailed code:-1005,msg:Google Play: purchase failed")); // the game is told
		assertEquals("created", lastOrder().get("status"));
		assertTrue(!Host.gameCalls().contains("paySuccess()"));
	}

	@Test
	public void googlePurchaseSignedWithAnotherKeyIsRefused() throws Exception {
		jxgame game = Host.loggedIn();
		gameKey(game);
		// The purchase is signed with a key from a new pair, not the one gameKey set in the game,
		// so verification must fail with code -1003.
		buyOnGoogle(game, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		assertEquals("Google Play: the purchase could not be verified", Host.lastToast());
		assertTrue(ShadowToast.showedToast("PayFailed code:-1003,msg:Google Play: the purchase could not be verified"));
		assertEquals("created", lastOrder().get("status"));
	}

	@Test
	public void googlePaidPurchaseIsVerifiedDeliveredAndConsumed() throws Exception {
		final jxgame game = Host.loggedIn();
		// The private key from gameKey signs the buy, so the signature matches the game's public
		// key.
		final BillingServiceStandIn standIn = buyOnGoogle(game, gameKey(game));
		Map<String, String> order = lastOrder();
		assertEquals("paid", order.get("status"));
		assertEquals("google", order.get("paid_mode"));
		assertTrue(Host.gameCalls().contains("paySuccess()"));
		Host.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return standIn.getPurchases(3, game.getPackageName(), "inapp", null)
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
			}
		});
		assertEquals(0, savedPayments(game));
	}

	@Test
	public void googleWithoutBillingServiceFailsSetup() throws Exception {
		jxgame game = Host.loggedIn();
		// billing() is not called here, so no service resolves for the bind intent.
		Host.server.payMode = "gp";
		game.onSdkPay(info("0.99"));
		Host.settle();
		Host.idle();
		assertEquals("googleplay init failed", Host.lastToast());
	}

	@Test
	public void lostPaymentIsKeptAndReplayedFromTheTable() throws Exception {
		jxgame first = Host.loggedIn();
		// The server refuses the payment report, so the purchase must be kept in the table and in
		// payList.
		Host.server.failPay = true;
		buyOnGoogle(first, gameKey(first));
		assertEquals("created", lastOrder().get("status"));
		assertEquals(1, savedPayments(first));
		assertEquals(1, LandezaSDK.payList.size());
		Host.server.failPay = false;
		// A new launch, with the server working again, must replay the saved payment until the
		// order turns "paid".
		final jxgame game = Host.launch(true);
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				return "paid".equals(lastOrder().get("status"));
			}
		});
		Host.settle();
		assertEquals(0, savedPayments(game));
		assertEquals("A saved payment has been delivered", Host.lastToast());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void slowAnswerSendsTheSameSavedPaymentTwiceAndRemovesOnlyIt() throws Exception {
		jxgame game = Host.launch(true);
		LandezaSDK sdk = LandezaSDK.getInstance(game);
		Host.field(LandezaSDK.class, "isStop").set(sdk, true); // the test makes the 30 s passes itself
		// The replay thread is interrupted and joined, so no pass of its own runs alongside the
		// ones the test makes.
		Thread replay = (Thread) Host.field(LandezaSDK.class, "chargeThread").get(sdk);
		replay.interrupt();
		replay.join();
		List<String> saved = (List<String>) Host.field(LandezaSDK.class, "payListInDatabase").get(null);
		for (String request : new String[] { "order_num=lost1", "order_num=lost2" }) {
			saved.add(request);
			// Each request goes into both the static list and the table, as a real lost payment
			// would.
			LandezaSDK.excuteSql(game, request);
		}
		Method pass = LandezaSDK.class.getDeclaredMethod("processLostPay", Activity.class, int.class);
		pass.setAccessible(true);
		pass.invoke(sdk, game, 1);
		pass.invoke(sdk, game, 2); // the first answer is not in yet
		Host.settle();
		// Both passes are expected to send lost1, and their answers to remove only lost1, leaving
		// lost2 in the list and one row in the table.
		assertEquals(Arrays.asList("order_num=lost2"), saved);
		assertEquals(1, savedPayments(game));
	}

	@Test
	public void lostPaymentIsReplayedAfterLogoutAndNewLogin() throws Exception {
		jxgame game = Host.loggedIn();
		shadowOf(game).clearNextStartedActivities();
		game.onSdkLoginOut(); // the remembered account logs in again after 4 s
		Host.idle();
		Host.next(game);
		Host.settle();
		// Runs the main looper past the 4 s delay, so the automatic login takes place before the
		// buy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The payment is lost while failPay is set, then the server is restored so the replay can
		// succeed.
		Host.server.failPay = true;
		buyOnGoogle(game, gameKey(game));
		Host.server.failPay = false;
		((Thread) Host.field(LandezaSDK.class, "chargeThread").get(LandezaSDK.getInstance(game))).interrupt(); // no 30 s wait
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				return "paid".equals(lastOrder().get("status"));
			}
		});
	}
}
