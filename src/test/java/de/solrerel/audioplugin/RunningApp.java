package de.solrerel.audioplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.solrerel.app.ndrinfo.MainActivity;
import de.solrerel.audioplugin.service.MediaMetaData;
import de.solrerel.audioplugin.service.PluginExecutor;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
 * streams WAV files: /stream.wav of an hour, /short.wav of four seconds.
 * Tests that use it take DeviceAudioTrack among their shadows, so that streams play in time.
 */
public class RunningApp {
  public static final int SHORT_SECONDS = 4;

  public final Application application = RuntimeEnvironment.getApplication();
  public final PluginExecutor service;
  public final ActivityController<MainActivity> activity;
  public final CordovaPlugin plugin;
  private final HttpServer server;
  private final ExecutorService serverThreads = Executors.newCachedThreadPool();

  public RunningApp() throws Exception {
    // process-wide state that Robolectric keeps from one test to the next
    MediaMetaData.destroy();
    // Android's part: it creates the service and hands its binder to the plugin's bindService
    service = Robolectric.buildService(PluginExecutor.class).create().get();
    shadowOf(application).setComponentNameAndServiceForBindService(
      new ComponentName(application, PluginExecutor.class), service.onBind(null));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    idle(Duration.ZERO);
    shadowOf(application).clearStartedServices();
    java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    plugin = ((CordovaWebView) appView.get(activity.get())).getPluginManager().getPlugin("AudioPlayerPlugin");

    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(serverThreads);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/stream.wav") || path.equals("/short.wav")) {
        serveWav(exchange, path.equals("/short.wav") ? SHORT_SECONDS : 3600);
      } else {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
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
    Replies replies = new Replies();
    replies.executed = plugin.execute(action, new JSONArray(Arrays.asList(args)), replies);
    return replies;
  }

  /** Runs the main looper and its clock until the condition holds, for ten seconds at most. */
  public void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      if (condition.getAsBoolean()) return;
      Thread.sleep(5);
      idle(Duration.ofMillis(20));
    }
    fail("waited in vain for " + what);
  }

  /** Android's broadcast when the stream's volume changes, handled at once. */
  public static void volume(Application application, int volume) {
    application.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume));
    shadowOf(Looper.getMainLooper()).idle();
  }

  public void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  public void close() {
    if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
    server.stop(0);
    serverThreads.shutdownNow();
  }

  /** Mono 16-bit PCM at 8 kHz: a 440 Hz tone, written a second at a time. */
  private static void serveWav(HttpExchange exchange, int seconds) throws IOException {
    int rate = 8000;
    ByteBuffer second = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < rate; i++) {
      second.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
    }
    int size = second.capacity() * seconds;
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes()).putInt(36 + size).put("WAVE".getBytes())
      .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
      .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
      .put("data".getBytes()).putInt(size);
    exchange.sendResponseHeaders(200, header.capacity() + size);
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(header.array());
      for (int i = 0; i < seconds; i++) body.write(second.array());
    } catch (IOException closedByThePlayer) {
      // the player stops reading when it seeks or is released
    }
  }

  /** A callback context that keeps what the plugin replies. */
  public static class Replies extends CallbackContext {
    public final List<PluginResult> results = new CopyOnWriteArrayList<>();
    public boolean executed;

    public Replies() {
      super("test", null);
    }

    /** Keeps the result where Cordova would pass it on to the web view, by Cordova's own rule. */
    @Override
    public synchronized void sendPluginResult(PluginResult pluginResult) {
      if (finished) return;
      finished = !pluginResult.getKeepCallback();
      results.add(pluginResult);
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
