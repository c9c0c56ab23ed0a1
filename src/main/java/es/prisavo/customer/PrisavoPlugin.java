package es.prisavo.customer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// El nombre "Prisavo" es el que ve la webapp desde JavaScript.
@CapacitorPlugin(
  name = "Prisavo",
  permissions = {
    @Permission(
      alias = "avisos",
      strings = { "android.permission.POST_NOTIFICATIONS" }
    )
  }
)
public class PrisavoPlugin extends Plugin {

  // Devuelve el ANDROID_ID del móvil (o cadena vacía si no se puede leer).
  @PluginMethod()
  public void getDeviceId(PluginCall llamada) {
    String id = "";
    try {
      // getString may return null or throw. In both cases the reply falls back to an empty string.
      id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception ignorado) {}
    JSObject respuesta = new JSObject();
    respuesta.put("id", id != null ? id : "");
    llamada.resolve(respuesta);
  }

  // La web avisa de que ya pide el código por SMS: arrancamos entonces la
  // «escucha» automática (Play Services vigilará el SMS y pedirá permiso).
  @PluginMethod()
  public void startOtpListener(PluginCall llamada) {
    Activity pantalla = getActivity();
    if (pantalla instanceof MainActivity) {
      // The receiver is registered on the UI thread. The call resolves at once without waiting for
      // any SMS. If the activity is not MainActivity, the call does nothing.
      pantalla.runOnUiThread(() -> ((MainActivity) pantalla).escucharSmsDesdeLaWeb());
    }
    llamada.resolve();
  }

  // ¿Están concedidos los avisos y la ubicación? (sin pedir nada). Los avisos
  // responden "granted" o "denied"; la ubicación, "granted" o "prompt".
  @PluginMethod()
  public void checkPerms(PluginCall llamada) {
    // Below API 33 there is no runtime notification permission, so notifications count as granted.
    boolean avisos = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || getPermissionState("avisos") == PermissionState.GRANTED;
    // Either fine or coarse location is enough to report "granted".
    boolean ubicacion =
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    JSObject respuesta = new JSObject();
    respuesta.put("notif", avisos ? "granted" : "denied");
    // Location never reports "denied" here, because this method does not ask for it.
    respuesta.put("location", ubicacion ? "granted" : "prompt");
    llamada.resolve(respuesta);
  }

  // Pide el permiso de avisos. Responde { ok } a la página.
  @PluginMethod()
  public void enablePush(PluginCall llamada) {
    // A partir de Android 13 hay que pedir el permiso de notificaciones.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState("avisos") != PermissionState.GRANTED) {
      // requestPermissionForAlias avisará sola al terminar (a su "callback").
      requestPermissionForAlias("avisos", llamada, "avisosPedidos");
      // The return is needed because avisosPedidos resolves this call later. Resolving here as
      // well would answer twice.
      return;
    }
    // Sin nada que pedir, los avisos ya están concedidos.
    JSObject respuesta = new JSObject();
    respuesta.put("ok", true);
    llamada.resolve(respuesta);
  }

  // The method name must match the string "avisosPedidos" passed to requestPermissionForAlias.
  @PermissionCallback
  private void avisosPedidos(PluginCall llamada) {
    JSObject respuesta = new JSObject();
    if (getPermissionState("avisos") == PermissionState.GRANTED) {
      respuesta.put("ok", true);
    } else {
      // A refusal still resolves the call, with an error field, instead of rejecting it.
      respuesta.put("error", "denied");
    }
    llamada.resolve(respuesta);
  }
}
