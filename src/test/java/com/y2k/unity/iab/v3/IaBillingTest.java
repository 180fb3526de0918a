/*
 * Drives the in-app billing bridge under Robolectric and reads each answer it logs under the Unity
 * tag. Each test resets the bridge's singleton, binds a billing service object to the billing BIND
 * intent, and calls the bridge as the game would. A purchase runs in a fixed order:
 * RequestPurchase starts IabPurchaseActivity, the test marks the item paid or leaves it unpaid,
 * and then the screen's result goes back through onActivityResult. The helpers unity, openScreen,
 * closeScreen and buy wrap these steps, so each test only sets the store's state and names the
 * message it expects.
 */
package com.y2k.unity.iab.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.melvodor.unity.MelvodorUnityActivity;
import com.y2k.unity.iab.v3.IaBilling.IabPurchaseActivity;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IaBillingTest
{
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private Application app;
	private BillingServiceStandIn billing;

	@Before
	public void setUp() throws Exception
	{
		// The static instance is cleared by reflection so that each test starts without the
		// instance left by an earlier test.
		Field instance = IaBilling.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// An activity of the game's class is built before Init, so one exists when Init runs.
		Robolectric.buildActivity(MelvodorUnityActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		billing = new BillingServiceStandIn(app);
		// Prices are strings; getSkuDetailsSendsTheProductsDetails expects the two products back
		// in this order, a then b.
		billing.addProduct("a", "100");
		billing.addProduct("b", "200");
		// Binding the BIND intent addressed to the store's package now returns this billing
		// object, so every bridge call reaches it; declareActionUnbindable overrides this later to
		// make binding fail.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), billing);
		IaBilling.Init("IAB", true);
	}

	/** Waits for the message to Unity and returns its text; the log is cleared. */
	private String unity(String method) throws InterruptedException
	{
		// Polls up to 500 times with a 10 ms sleep, about 5 seconds, because the answer can arrive
		// after the call returns; each round first runs the pending main-looper tasks.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			{
				if (item.msg.startsWith("IAB." + method + ": "))
				{
					// Clearing the log means a later call with the same method name can only match
					// a newer message.
					ShadowLog.clear();
					// Strips the prefix: "IAB." has 4 characters and ": " has 2, so for
					// OnPurchased (11 characters) the text starts at index 17.
					return item.msg.substring(method.length() + 6);
				}
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below exists only because Java requires the method to return
		// a value.
		fail("no " + method + " in " + ShadowLog.getLogsForTag("Unity"));
		return null;
	}

	/** RequestPurchase as Unity calls it; Android starts IabPurchaseActivity, which opens Play's screen. */
	private IabPurchaseActivity openScreen(String sku)
	{
		IaBilling.GetInstance().RequestPurchase(sku, "payload");
		// The intent that RequestPurchase started is taken from the application's queue and used
		// to build the activity, as Android would.
		IabPurchaseActivity activity = Robolectric.buildActivity(IabPurchaseActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Play's screen returns its answer to the activity that started it. */
	private void closeScreen(IabPurchaseActivity activity)
	{
		// The activity must already have started the store's screen for a result; its request code
		// is passed back unchanged so the activity can match the answer.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		// billing.answer turns the started intent into the screen's result, and that result
		// depends on whether pay was called for the item.
		Instrumentation.ActivityResult answer = billing.answer(shadowOf(app).getNextStartedActivity());
		activity.onActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
	}

	private String buy(String sku) throws InterruptedException
	{
		IabPurchaseActivity activity = openScreen(sku);
		// pay has to come between opening and closing, because closeScreen builds the result from
		// the paid state.
		billing.pay(sku);
		closeScreen(activity);
		return unity("OnPurchased");
	}

	private static JSONObject purchaseData(String receipt) throws Exception
	{
		// The message carries a JSON object whose receipt field holds the purchase data as a JSON
		// string, so the data is parsed twice.
		return new JSONObject(new JSONObject(receipt).getString("receipt"));
	}

	@Test
	public void getSkuDetailsSendsTheProductsDetails() throws Exception
	{
		IaBilling.GetInstance().GetSkuDetails("a,b");
		JSONArray details = new JSONArray(unity("OnGetSkuList"));
		assertEquals(2, details.length());
		assertEquals("a", new JSONObject(details.getString(0)).getString("productId"));
		assertEquals("200", new JSONObject(details.getString(1)).getString("price"));
	}

	@Test
	public void getSkuDetailsWithoutBillingServiceSendsError() throws Exception
	{
		shadowOf(app).declareActionUnbindable(BIND);
		IaBilling.GetInstance().GetSkuDetails("a,b");
		unity("OnErrorGetSkuList");
	}

	@Test
	public void paidPurchaseSendsReceipt() throws Exception
	{
		JSONObject data = purchaseData(buy("a"));
		assertEquals("a", data.getString("productId"));
		assertEquals("payload", data.getString("developerPayload"));
	}

	@Test
	public void unpaidPurchaseIsCanceledAndOwnedItemIsReported() throws Exception
	{
		// Closing without paying gives a canceled purchase; once b is paid, a new request for b is
		// reported as already owned.
		closeScreen(openScreen("a"));
		unity("OnCanceledPurchase");
		billing.pay("b");
		openScreen("b");
		unity("OnItemAlreadyOwned");
	}

	@Test
	public void purchaseThatCannotStartClosesItsScreen() throws Exception
	{
		// An unknown sku and an unbindable service both make the purchase fail, and in each case
		// the activity finishes itself instead of staying open.
		assertTrue(openScreen("not listed").isFinishing());
		unity("OnErrorPurchased");
		shadowOf(app).declareActionUnbindable(BIND);
		assertTrue(openScreen("a").isFinishing());
		unity("OnErrorPurchased");
	}

	@Test
	public void consumeSendsReceiptAndClearsSavedReceipt() throws Exception
	{
		String receipt = buy("a");
		IaBilling.GetInstance().Consume("a", receipt);
		// Consume sends the same receipt back and empties the saved receipt.
		assertEquals(receipt, unity("OnCosumed"));
		assertEquals("", IaBilling.GetInstance().getUnprocessedPurchadedReceipt());
		// no longer owned: a second consume fails at the store
		IaBilling.GetInstance().Consume("a", receipt);
		unity("OnErrorConsumed");
	}

	@Test
	public void restoredConsumeKeepsSavedReceiptAndBadReceiptFails() throws Exception
	{
		String receipt = buy("a");
		// Unlike Consume, consuming a restored transaction leaves the saved receipt in place.
		IaBilling.GetInstance().ConsumeRestoredTransaction(receipt);
		unity("OnCosumed");
		assertEquals(receipt, IaBilling.GetInstance().getUnprocessedPurchadedReceipt());
		IaBilling.GetInstance().Consume("a", "not json");
		unity("OnErrorConsumed");
	}

	@Test
	public void restoreTransactionsSendsOwnedReceipts() throws Exception
	{
		IaBilling.GetInstance().RestoreTransactions();
		// With nothing paid the list is empty; after a and b are paid, both receipts come back and
		// b's is second.
		assertEquals("[]", unity("OnRestoredTransactions"));
		billing.pay("a");
		billing.pay("b");
		IaBilling.GetInstance().RestoreTransactions();
		JSONArray receipts = new JSONArray(unity("OnRestoredTransactions"));
		assertEquals(2, receipts.length());
		assertEquals("b", purchaseData(receipts.getString(1)).getString("productId"));
	}

	@Test
	public void unprocessedReceiptIsSavedUntilCleared() throws Exception
	{
		assertEquals("", IaBilling.GetInstance().getUnprocessedPurchadedReceipt());
		String receipt = buy("a");
		assertEquals(receipt, IaBilling.GetInstance().getUnprocessedPurchadedReceipt());
		IaBilling.GetInstance().clearAllUnprocessedData();
		assertEquals("", IaBilling.GetInstance().getUnprocessedPurchadedReceipt());
	}
}
