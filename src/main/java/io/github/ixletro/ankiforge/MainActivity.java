/*
 * Hosts the Capacitor bridge. It registers ApkgIntentPlugin before the bridge starts, and after
 * the base class has handled each intent that arrives through onNewIntent, it passes that intent
 * to ApkgIntentPlugin.handleIncomingIntent.
 */
package io.github.ixletro.ankiforge;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A plugin that lives in the app is registered before the bridge is created.
        registerPlugin(ApkgIntentPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() passes the launch intent here once the bridge is up, and later
        // intents reach the running activity here too, so each one is handled exactly once.
        ApkgIntentPlugin.handleIncomingIntent(this, intent);
    }
}
