package de.solrerel.audioplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.solrerel.app.ndrinfo.MainActivity;
import de.solrerel.audioplugin.service.MediaMetaData;
import de.solrerel.audioplugin.service.PluginExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as it runs, for the tests: MainActivity under Robolectric with the plugin that Cordova
 * loads, PluginExecutor bound to it the way Android binds it, and a server on 127.0.0.1 that
 * streams a short WAV file.
 */
public class RunningApp {
  public static final int STREAM_SECONDS = 4;

  public final Application application = RuntimeEnvironment.getApplication();
  public final PluginExecutor service;
  public final ActivityController<MainActivity> activity;
  public final CordovaWebView webView;
  public final CordovaPlugin plugin;
  private final HttpServer server;

  public RunningApp() throws Exception {
    // process-wide state that Robolectric keeps from one test to the next
    MediaMetaData.destroy();
    // Android's part: it creates the service and hands its binder to the plugin's bindService
    service = Robolectric.buildService(PluginExecutor.class).create().get();
    shadowOf(application).setComponentNameAndServiceForBindService(
      new ComponentName(application, PluginExecutor.class), service.onBind(null));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    idle(Duration.ZERO);
    java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    webView = (CordovaWebView) appView.get(activity.get());
    plugin = webView.getPluginManager().getPlugin("AudioPlayerPlugin");

    byte[] wav = wav(STREAM_SECONDS);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/stream.wav");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.length : -1);
      try (OutputStream body = exchange.getResponseBody()) {
        if (found) body.write(wav);
      }
    });
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public String streamUrl() {
    return url("/stream.wav");
  }

  /** Calls the plugin as Cordova's bridge does for the web layer. */
  public Replies send(String action, String... args) throws Exception {
    Replies replies = new Replies(webView);
    replies.executed = plugin.execute(action, new JSONArray(Arrays.asList(args)), replies);
    return replies;
  }

  /** Lets the main looper and its clock run until the condition holds, for ten seconds at most. */
  public void await(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      if (condition.getAsBoolean()) return;
      idle(Duration.ofMillis(20));
      Thread.sleep(20);
    }
    fail("waited in vain for " + what);
  }

  public void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  public void close() {
    activity.pause().stop().destroy();
    server.stop(0);
  }

  /** Mono 16-bit PCM at 8 kHz: a 440 Hz tone. */
  static byte[] wav(int seconds) throws IOException {
    int rate = 8000;
    ByteBuffer data = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < rate * seconds; i++) {
      data.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
    }
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVE".getBytes())
      .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
      .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
      .put("data".getBytes()).putInt(data.capacity());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(header.array());
    out.write(data.array());
    return out.toByteArray();
  }

  /** A callback context that keeps what the plugin replies. */
  public static class Replies extends CallbackContext {
    public final List<PluginResult> results = new CopyOnWriteArrayList<>();
    public boolean executed;

    Replies(CordovaWebView webView) {
      super("test", webView);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
      if (!isFinished()) results.add(pluginResult);
      super.sendPluginResult(pluginResult);
    }

    public List<String> messages() {
      List<String> messages = new ArrayList<>();
      for (PluginResult result : results) messages.add(result.getMessage());
      return messages;
    }

    public boolean has(String message) {
      return messages().contains(message);
    }
  }
}
