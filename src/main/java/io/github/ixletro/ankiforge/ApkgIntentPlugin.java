/*
 * Moves files between Android intents and the JavaScript side of a Capacitor app, in both
 * directions. handleIncomingIntent takes a URI from a VIEW or SEND intent, and readUriPayload
 * reads it into memory under a size cap and base64-encodes it. The result is either sent at once
 * as a "fileOpened" event to the live plugin instance, or parked in a static slot that
 * getPendingFile empties. load and handleOnDestroy track that live instance through a weak
 * reference, and every access to it or to the pending slot holds LOCK. shareFile works the other
 * way: it decodes base64 from JS, writes a cache file and opens a share chooser through
 * FileProvider.
 */
package io.github.ixletro.ankiforge;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

@CapacitorPlugin(name = "ApkgIntent")
public class ApkgIntentPlugin extends Plugin {
    /**
     * Limit of 64 MiB (67,108,864 bytes) on an incoming file; a larger file is dropped whole
     * rather than cut short.
     */
    private static final int MAX_FILE_BYTES = 64 * 1024 * 1024;
    private static final Object LOCK = new Object();

    /**
     * Holds at most one undelivered file, so a newer intent replaces an older file that JS has not
     * fetched.
     */
    @Nullable
    private static PendingFile pendingFile = null;
    /**
     * A weak reference, so this static field does not keep a destroyed plugin instance alive.
     */
    @Nullable
    private static WeakReference<ApkgIntentPlugin> activeRef = null;

    @Override
    public void load() {
        super.load();
        synchronized (LOCK) {
            activeRef = new WeakReference<>(this);
        }
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (LOCK) {
            // Clears the field only when it still points to this instance, so an older instance
            // being destroyed does not wipe a newer one registered by load.
            if (activeRef != null && activeRef.get() == this) {
                activeRef = null;
            }
        }
        super.handleOnDestroy();
    }

    /**
     * Returns silently on null input, on any action other than VIEW or SEND, when there is no URI,
     * or when the payload cannot be read; the read itself happens outside the lock.
     */
    public static void handleIncomingIntent(Context context, @Nullable Intent intent) {
        if (intent == null || context == null) return;

        String action = intent.getAction();
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            // From API 33 the typed overload is used; older versions go through the deprecated
            // untyped call in readLegacyStreamExtra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                uri = readLegacyStreamExtra(intent);
            }
        }
        if (uri == null) return;

        PendingFile loaded = readUriPayload(context, uri);
        if (loaded == null) return;

        // Deliver directly when JS is listening, otherwise keep it until getPendingFile is called.
        ApkgIntentPlugin target = null;
        synchronized (LOCK) {
            ApkgIntentPlugin plugin = activeRef != null ? activeRef.get() : null;
            if (plugin != null && plugin.hasListeners("fileOpened")) {
                // Cleared so that an older parked file is not handed out again later by
                // getPendingFile.
                pendingFile = null;
                target = plugin;
            } else {
                pendingFile = loaded;
            }
        }

        // The event is fired after the lock is released, so listener code never runs while LOCK is
        // held.
        if (target != null) {
            JSObject ev = new JSObject();
            ev.put("filename", loaded.filename);
            ev.put("dataBase64", loaded.dataBase64);
            target.notifyListeners("fileOpened", ev);
        }
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private static Uri readLegacyStreamExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Nullable
    private static PendingFile readUriPayload(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String filename = resolveDisplayName(resolver, uri);
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int len;
            int total = 0;
            while ((len = in.read(buffer)) != -1) {
                total += len;
                // The check uses the running total, so reading stops at the first chunk that
                // passes the cap; for example 64 MiB plus one byte gives null.
                if (total > MAX_FILE_BYTES) return null;
                out.write(buffer, 0, len);
            }
            byte[] bytes = out.toByteArray();
            if (bytes.length == 0) return null;

            String lower = filename.toLowerCase(Locale.ROOT);
            // ZIP local file header signature "PK\3\4"
            boolean zipMagic = bytes.length >= 4
                    && bytes[0] == 0x50 && bytes[1] == 0x4B && bytes[2] == 0x03 && bytes[3] == 0x04;
            // Adds ".apkg" only to ZIP content without a known extension: "deck" becomes
            // "deck.apkg", "notes.json" stays the same, and "deck.zip" becomes "deck.zip.apkg".
            if (!lower.endsWith(".apkg") && !lower.endsWith(".json") && zipMagic) {
                filename = filename + ".apkg";
            }

            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return new PendingFile(filename, base64);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the provider's display name first, then the URI's last path segment with any directory
     * part removed, and finally falls back to "imported.apkg".
     */
    private static String resolveDisplayName(ContentResolver resolver, Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        String name = c.getString(idx);
                        if (name != null && !name.trim().isEmpty()) return name.trim();
                    }
                }
            } catch (Exception ignored) {}
        }
        String seg = uri.getLastPathSegment();
        if (seg != null && !seg.trim().isEmpty()) return new File(seg).getName();
        return "imported.apkg";
    }

    /**
     * Reading the slot also empties it, so a second call returns hasFile false until another
     * intent arrives.
     */
    @PluginMethod
    public void getPendingFile(PluginCall call) {
        PendingFile current;
        synchronized (LOCK) {
            current = pendingFile;
            pendingFile = null;
        }
        JSObject ret = new JSObject();
        if (current == null) {
            ret.put("hasFile", false);
        } else {
            ret.put("hasFile", true);
            ret.put("filename", current.filename);
            ret.put("dataBase64", current.dataBase64);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        String rawName = call.getString("filename", "export.dat");
        String mimeType = call.getString("mimeType", "application/octet-stream");
        String dataBase64 = call.getString("dataBase64", "");

        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("dataBase64 is required");
            return;
        }

        // Drops any directory part, then turns each character other than ASCII word characters,
        // dot, hyphen or the CJK range into an underscore; "my deck!.apkg" becomes
        // "my_deck_.apkg".
        String safeName = new File(rawName != null ? rawName : "export.dat").getName()
                .replaceAll("[^\\w.\\-\\u4e00-\\u9fff]", "_");
        if (safeName.isEmpty()) safeName = "export.dat";

        try {
            // Malformed base64 throws here and ends in the reject below.
            byte[] bytes = Base64.decode(dataBase64, Base64.DEFAULT);
            File shareDir = new File(getContext().getCacheDir(), "exports");
            if (!shareDir.exists() && !shareDir.mkdirs()) {
                call.reject("Failed to create cache exports directory");
                return;
            }
            // A later export with the same name overwrites this file.
            File outFile = new File(shareDir, safeName);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(bytes);
            }

            Uri contentUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                outFile
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, safeName);
            // The read grant lets the receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(shareIntent, safeName);
            getActivity().startActivity(chooser);

            JSObject ret = new JSObject();
            ret.put("shared", true);
            // Resolves as soon as the chooser has started; it does not report whether the user
            // finished sharing.
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to share file: " + e.getMessage());
        }
    }

    /**
     * An immutable pair of a filename and the base64 payload, passed from the intent reader to
     * either delivery path.
     */
    private static final class PendingFile {
        final String filename;
        final String dataBase64;

        PendingFile(String filename, String dataBase64) {
            this.filename = filename;
            this.dataBase64 = dataBase64;
        }
    }
}
