package es.prisavo.customer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls the plugin the way the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.NoServiceWorkers.class)
public abstract class AppTest {
  /**
   * Built once per test in start(); each test gets a freshly created and resumed MainActivity.
   */
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected WebView web;

  /** Robolectric has no WebView provider, so the phone's service worker controller is absent. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Only setServiceWorkerClient is a no-op; anything reading getServiceWorkerWebSettings gets
      // null.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    // Set before setup(), which runs onCreate where the bridge is built, so the bridge reads this
    // package.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = activity.getBridge().getWebView();
  }

  /** Posts a bridge message as the page does; returns the script that the bridge sends back. */
  protected String call(String method) throws InterruptedException {
    // The cast holds only while Capacitor registers its MessageHandler under the name
    // "androidBridge".
    MessageHandler handler = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    // callbackId is the method name, so a returned script can be matched by method; options are
    // always empty.
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"Prisavo\",\"methodName\":\""
      + method + "\",\"options\":{}}");
    // The countdown is queued on the bridge's thread behind the plugin call, so it runs only after
    // the call. The await result is unchecked: after 5 seconds this goes on and returns whatever
    // script came last.
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await(5, TimeUnit.SECONDS);
    // Answers are evaluated on the main looper, so it must be idled before reading.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the last script is kept; null if none ran yet.
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Answers an activity started for result, through Android's own dispatch; returns the WebView's last script. */
  protected String answer(Intent request, int result, Intent data) {
    shadowOf(activity).receiveResult(request, result, data);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }
}
