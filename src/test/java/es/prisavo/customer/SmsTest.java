/*
 * Plays the SMS code flow end to end. startOtpListener registers a receiver for the SMS Retriever
 * broadcast, and the test broadcasts a status with a consent intent. MainActivity opens that sheet
 * for result, and the user's answer decides whether the page hook gets the code. Receiver counts
 * show that only one receiver is kept and when it is dropped.
 */
package es.prisavo.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public class SmsTest extends AppTest {
  private int smsReceivers() {
    int count = 0;
    for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
      if (receiver.getIntentFilter().hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)) count++;
    }
    return count;
  }

  /** Plays the Play Services app: broadcasts the SMS; returns the consent sheet MainActivity opened, or null. */
  private Intent smsArrives(int status) throws Exception {
    call("startOtpListener");
    Intent sheet = new Intent("consent.sheet");
    // Sent under the Play Services send permission, as the real broadcast is, so a receiver that
    // requires that permission still gets it.
    activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
      .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, sheet), SmsRetriever.SEND_PERMISSION);
    // Delivery and the receiver's reaction run on the main looper, which must drain before
    // checking for a sheet.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // A status other than SUCCESS, such as TIMEOUT, opens no sheet.
    if (started == null) return null;
    assertEquals(4711, started.requestCode);
    assertEquals(sheet.getAction(), started.intent.getAction());
    return started.intent;
  }

  /** The user's answer on the consent sheet; returns the script the WebView then ran, or null if none. */
  private String consentAnswered(Intent sheet, int result, String sms) {
    // The shadow keeps only the latest script, so an unchanged one means nothing new ran.
    String before = shadowOf(web).getLastEvaluatedJavascript();
    String after = answer(sheet, result, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
    return after.equals(before) ? null : after;
  }

  @Test
  public void startOtpListenerResolvesAndKeepsOneReceiver() throws Exception {
    assertTrue(call("startOtpListener").contains("\"callbackId\":\"startOtpListener\",\"pluginId\":\"Prisavo\","
      + "\"methodName\":\"startOtpListener\",\"success\":true"));
    assertEquals(1, smsReceivers());
    call("startOtpListener");
    assertEquals(1, smsReceivers());
  }

  @Test
  public void codeReachesThePage() throws Exception {
    Intent sheet = smsArrives(CommonStatusCodes.SUCCESS);
    // Only the digits reach the page, quoted as a string, and the call is skipped if the page has
    // no hook.
    assertEquals("window.__prisavoOtp && window.__prisavoOtp(\"482913\");",
      consentAnswered(sheet, Activity.RESULT_OK, "Tu código Prisavo: 482913"));
    assertEquals(0, smsReceivers());
  }

  @Test
  public void nothingElseReachesThePage() throws Exception {
    assertNull(smsArrives(CommonStatusCodes.TIMEOUT));
    assertNull(consentAnswered(smsArrives(CommonStatusCodes.SUCCESS), Activity.RESULT_CANCELED, "Prisavo: 482913"));
    // A cancelled sheet also unregisters the receiver.
    assertEquals(0, smsReceivers());
    assertNull(consentAnswered(smsArrives(CommonStatusCodes.SUCCESS), Activity.RESULT_OK, "Tu código: 482913"));
    // A capitalised brand with three- and nine-digit runs sends nothing either.
    assertNull(consentAnswered(smsArrives(CommonStatusCodes.SUCCESS), Activity.RESULT_OK, "PRISAVO 123 123456789"));
    call("startOtpListener");
    // Destroying the activity drops a receiver that is still waiting for an SMS.
    controller.destroy();
    assertEquals(0, smsReceivers());
  }
}
