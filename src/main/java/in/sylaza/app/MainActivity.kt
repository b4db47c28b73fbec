package `in`.sylaza.app

import android.content.Intent
import `in`.sylaza.app.telephony.TelephonyPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The app's start: hands the activity's callbacks to the telephony plugin. */
class MainActivity : FlutterActivity() {
    private var plugin: TelephonyPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        plugin = TelephonyPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
            .also { it.handleIntent(intent) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        plugin?.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        plugin?.onResume()
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        plugin?.onPermissionResult(code)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        plugin?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        plugin?.dispose()
        super.onDestroy()
    }
}
