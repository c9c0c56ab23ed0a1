package es.prisavo.customer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
  private static final int PEDIR_SMS = 4711;
  private BroadcastReceiver receptorSms;

  @Override
  public void onCreate(Bundle inicializacionGuardada) {
    // Registramos nuestro plugin nativo ANTES de que arranque la webapp para
    // que ya lo encuentre cargado.
    registerPlugin(PrisavoPlugin.class);
    super.onCreate(inicializacionGuardada);
  }

  @Override
  public void onDestroy() {
    pararEscuchaSms();
    super.onDestroy();
  }

  // Lo llama el plugin desde la webapp: se activa a la vez que se pide el código
  // de teléfono. Google Play Services vigila el siguiente SMS que llegue y
  // muestra una hoja del sistema para pedir permiso para leerlo.
  public void escucharSmsDesdeLaWeb() {
    escucharSms();
  }

  private void escucharSms() {
    // Any earlier receiver is removed first, so repeated calls from the web never leave two
    // receivers registered.
    pararEscuchaSms();
    receptorSms = new BroadcastReceiver() {
      @Override
      public void onReceive(Context contexto, Intent intencion) {
        // Only the SMS-retrieved action is handled. Any other intent is ignored.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intencion.getAction())) return;
        Bundle extras = intencion.getExtras();
        if (extras == null) return;
        Status estado = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (estado == null || estado.getStatusCode() != CommonStatusCodes.SUCCESS) return;
        // Abrimos la hojita del sistema para que lea el SMS.
        Intent hojita = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
        if (hojita == null) return;
        try {
          // The request code PEDIR_SMS is what onActivityResult uses to recognise this consent
          // sheet.
          startActivityForResult(hojita, PEDIR_SMS);
        } catch (Exception ignorado) {}
      }
    };
    IntentFilter filtro = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
    // The receiver is exported because Play Services delivers the broadcast from another process.
    // The send permission limits delivery to senders that hold it.
    ContextCompat.registerReceiver(
      this,
      receptorSms,
      filtro,
      SmsRetriever.SEND_PERMISSION,
      null,
      ContextCompat.RECEIVER_EXPORTED
    );
    // A null sender means the next matching SMS from any number is offered for consent.
    SmsRetriever.getClient(this).startSmsUserConsent(null);
  }

  private void pararEscuchaSms() {
    if (receptorSms == null) return;
    try {
      // Unregistering can throw if the receiver is already gone. The field is cleared either way.
      unregisterReceiver(receptorSms);
    } catch (Exception ignorado) {}
    receptorSms = null;
  }

  @Override
  protected void onActivityResult(int solicitud, int resultado, Intent datos) {
    super.onActivityResult(solicitud, resultado, datos);
    if (solicitud != PEDIR_SMS) return;
    // Dejamos de escuchar pase lo que pase.
    pararEscuchaSms();
    if (resultado != Activity.RESULT_OK || datos == null) return;
    String sms = datos.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
    // Seguridad mínima: solo entregamos SMS que sean de los nuestros (traen la palabra "Prisavo").
    if (!esNuestro(sms)) return;
    String codigo = primerCodigo(sms);
    if (codigo == null) return;
    // Le pasamos el código a la página web por su función window.__prisavoOtp.
    final String js = "window.__prisavoOtp && window.__prisavoOtp(\"" + codigo + "\");";
    final WebView web = getBridge().getWebView();
    // The script is posted to the WebView so evaluateJavascript runs on its thread.
    web.post(new Runnable() {
      @Override
      public void run() {
        web.evaluateJavascript(js, null);
      }
    });
  }

  // Solo es "nuestro" un SMS que contenga la palabra "Prisavo".
  private static boolean esNuestro(String sms) {
    // The match is case-insensitive, so "PRISAVO" and "prisavo" both count. A null message is never
    // ours.
    return sms != null && sms.toLowerCase(Locale.ROOT).contains("prisavo");
  }

  private static String primerCodigo(String sms) {
    if (sms == null) return null;
    // This takes the first standalone run of 4 to 8 digits. "Prisavo: code 482913" gives "482913".
    // "123" is too short, and a 9-digit run never matches because of the word boundaries.
    Matcher buscar = Pattern.compile("\\b(\\d{4,8})\\b").matcher(sms);
    return buscar.find() ? buscar.group(1) : null;
  }
}
