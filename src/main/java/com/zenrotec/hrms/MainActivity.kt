/*
 * Hosts the Flutter app. After the engine's default setup has run, KySecurityMethodChannels
 * attaches its security and app-integrity handlers to that engine.
 */
package com.zenrotec.hrms

import com.zenrotec.hrms.security.KySecurityMethodChannels
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        KySecurityMethodChannels(this).attach(flutterEngine)
    }
}
