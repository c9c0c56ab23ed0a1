/*
 * Runs the Prisavo plugin's getDeviceId, checkPerms and enablePush through the same bridge message
 * the page posts, then reads each reply from the WebView's last script. For permission prompts,
 * the test takes the request MainActivity started for result, sets the grant itself, and returns
 * Android's result intent.
 */
package es.prisavo.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;

public class PluginTest extends AppTest {
  private static final String NOTIF = Manifest.permission.POST_NOTIFICATIONS;

  /**
   * Bridge replies end with the resolved object, so matching "data": followed by the expected JSON
   * and a closing brace checks the whole payload; a null script fails.
   */
  private static void assertAnswer(String data, String script) {
    assertTrue(script, script != null && script.contains("\"data\":" + data + "}"));
  }

  @Test
  public void getDeviceIdAnswersAndroidIdOrEmpty() throws Exception {
    assertAnswer("{\"id\":\"\"}", call("getDeviceId"));
    // The second call sees the new setting, so the id is not kept from the first call.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    assertAnswer("{\"id\":\"a1b2c3d4\"}", call("getDeviceId"));
  }

  @Test
  public void checkPermsAsksNothingAndCountsCoarseLocation() throws Exception {
    // Before any grant, notifications report denied but location reports prompt.
    assertAnswer("{\"notif\":\"denied\",\"location\":\"prompt\"}", call("checkPerms"));
    shadowOf(activity.getApplication()).grantPermissions(NOTIF, Manifest.permission.ACCESS_COARSE_LOCATION);
    assertAnswer("{\"notif\":\"granted\",\"location\":\"granted\"}", call("checkPerms"));
    // checkPerms only reads state and opens no permission dialog.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  /** Asks Android for the permission, then gives the user's answer through Android's own dispatch. */
  private String enablePushAnswered(boolean allow) throws Exception {
    // While the dialog is open the call stays pending, so no enablePush reply may have been sent
    // yet.
    String before = call("enablePush");
    assertTrue(before == null || !before.contains("enablePush"));
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertArrayEquals(new String[] {NOTIF}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    // The grant is set before the result arrives, so a permission check made while handling the
    // result already sees the user's choice.
    if (allow) shadowOf(activity.getApplication()).grantPermissions(NOTIF);
    return answer(request, Activity.RESULT_OK, new Intent()
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {NOTIF})
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
  }

  @Test
  public void enablePushAllowed() throws Exception {
    assertAnswer("{\"ok\":true}", enablePushAnswered(true));
  }

  @Test
  public void enablePushRefused() throws Exception {
    assertAnswer("{\"error\":\"denied\"}", enablePushAnswered(false));
  }

  @Test
  public void enablePushAlreadyGrantedAsksNothing() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(NOTIF);
    assertAnswer("{\"ok\":true}", call("enablePush"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
