/*
 * Robolectric tests that launch MainActivity with a view, send or main intent and then call
 * ApkgIntent through the WebView's androidBridge interface. Helpers build intents and cache files,
 * post bridge messages with numbered callback ids, drain the plugin thread and the main looper,
 * and read each reply from the last JavaScript the WebView evaluated. The tests check that an
 * opened file is handed over once, as either a pending file or a fileOpened event. They also check
 * that shareFile writes a named export and starts a chooser.
 */
package io.github.ixletro.ankiforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the Android host does and calls the plugin through Capacitor's bridge, posting
 * the messages that the web side's native-bridge.js would send.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkgIntentPluginTest {
    /**
     * Every file the tests write holds these bytes, and every reply is decoded from Base64 and
     * compared with them byte for byte.
     */
    private static final byte[] ZIP = {0x50, 0x4B, 0x03, 0x04, 0x14, 0x00};

    private ActivityController<MainActivity> controller;
    /**
     * Counts posted messages so each one gets a fresh id: the first is "c1", the second "c2", and
     * so on.
     */
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static map, which outlives the data
        // directory that Robolectric makes anew for every test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so reflection must open it before it can be read and
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Gives the shadow WebView a current package with a version name before any activity is
        // built, so a lookup of the installed WebView during bridge setup finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume with this launch intent, so
        // the bridge is up when the test starts posting.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private static File file(String path, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
        // Creates any subfolder in the path first, so "exports/cards.json" gets an exports folder
        // under the cache dir.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), data).toFile();
    }

    private WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    /** Waits for the plugin thread, then runs what it posted to the main thread. */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is skipped here and drained last, after the background loopers have
            // posted their results to it.
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastReply() throws Exception {
        idle();
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        // The reply is JavaScript that passes one JSON argument to a function. Everything between
        // the first '(' and the last ')' is that JSON object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private void post(String method, JSONObject options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        // The message has the shape native-bridge.js sends. The pre-increment means the id written
        // here is the value that call() later checks against.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", "c" + ++callbacks)
                .put("pluginId", "ApkgIntent").put("methodName", method).put("options", options).toString());
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        post(method, options);
        JSONObject reply = lastReply();
        // Confirms the last evaluated script answers this message, not an earlier one.
        assertEquals("c" + callbacks, reply.getString("callbackId"));
        return reply;
    }

    private JSONObject pending() throws Exception {
        return call("getPendingFile", new JSONObject()).getJSONObject("data");
    }

    private static void assertFile(String filename, JSONObject data) throws Exception {
        assertEquals(filename, data.getString("filename"));
        assertArrayEquals(ZIP, Base64.getDecoder().decode(data.getString("dataBase64")));
    }

    @Test
    public void zipOpenedAtLaunchIsPendingOnceWithApkgName() throws Exception {
        // The file has no extension, so the expected "deck.apkg" shows the name gets one. The
        // second read returns hasFile false because the first read consumed the file.
        start(view(Uri.fromFile(file("deck", ZIP))));

        assertFile("deck.apkg", pending());
        assertFalse(pending().getBoolean("hasFile"));
    }

    @Test
    public void contentUriTakesProviderNameAndJsonKeepsIt() throws Exception {
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "io.github.ixletro.ankiforge.fileprovider", file("exports/cards.json", ZIP));
        start(view(uri));

        // The name comes from the content URI rather than a file path, and the ".json" extension
        // is kept instead of being replaced.
        assertFile("cards.json", pending());
    }

    @Test
    public void sharedStreamReachesRunningApp() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        assertFalse(pending().getBoolean("hasFile"));

        // A send intent with EXTRA_STREAM reaches the already-running activity through
        // onNewIntent, not as a launch intent.
        controller.newIntent(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("shared.apkg", ZIP))));
        assertFile("shared.apkg", pending());
    }

    @Test
    public void listenerGetsFileOpenedAndNothingStaysPending() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        post("addListener", new JSONObject().put("eventName", "fileOpened"));
        idle();

        controller.newIntent(view(Uri.fromFile(file("live.apkg", ZIP))));
        JSONObject event = lastReply();
        // The event arrives on the addListener message's callback, "c1", not on a new id.
        assertEquals("c1", event.getString("callbackId"));
        assertFile("live.apkg", event.getJSONObject("data"));
        assertFalse(pending().getBoolean("hasFile"));
    }

    @Test
    public void emptyAndOversizedFilesAreDropped() throws Exception {
        start(view(Uri.fromFile(file("empty.apkg", new byte[0]))));
        assertFalse(pending().getBoolean("hasFile"));

        byte[] max = new byte[64 * 1024 * 1024];
        controller.newIntent(view(Uri.fromFile(file("max.apkg", max))));
        // Exactly 64 MiB (67108864 bytes) is still accepted. Reading it here also clears it, so
        // the next false result can only mean the file one byte larger was dropped.
        assertTrue(pending().getBoolean("hasFile"));
        controller.newIntent(view(Uri.fromFile(file("over.apkg", new byte[max.length + 1]))));
        assertFalse(pending().getBoolean("hasFile"));
    }

    @Test
    public void shareFileWritesSanitisedExportAndStartsChooser() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        JSONObject reply = call("shareFile", new JSONObject().put("filename", "../my deck (1).apkg")
                .put("dataBase64", Base64.getEncoder().encodeToString(ZIP)));

        assertTrue(reply.getJSONObject("data").getBoolean("shared"));
        // Tracing "../my deck (1).apkg" gives "my_deck__1_.apkg": the leading "../" is gone and
        // the space and both parentheses each become an underscore.
        File out = new File(controller.get().getCacheDir(), "exports/my_deck__1_.apkg");
        assertArrayEquals(ZIP, Files.readAllBytes(out.toPath()));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file under cache/exports is exposed through the fileprovider authority at the
        // matching "exports" path.
        assertEquals(Uri.parse("content://io.github.ixletro.ankiforge.fileprovider/exports/my_deck__1_.apkg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The chosen app can only open the content URI if the send intent carries a read grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareFileRejectsEmptyData() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        JSONObject reply = call("shareFile", new JSONObject().put("filename", "x.apkg").put("dataBase64", ""));

        // An empty dataBase64 rejects the call with a named error instead of writing an empty
        // export.
        assertFalse(reply.getBoolean("success"));
        assertEquals("dataBase64 is required", reply.getJSONObject("error").getString("message"));
    }
}
