/*
 * Hosts the control-card screen for one rally and connects its QR requests to the barcode scanner.
 * onCreate reads the rally id from the launching intent, picks a dark or light colour scheme from
 * the system setting and composes ControlCardListScreen inside it. When the screen asks for a
 * scan, its callback is stored in onScanResult first, and only then does scanLauncher start the
 * scanner. The launcher's result handler later passes the scanned text to whichever callback was
 * stored last.
 */
package com.melvania.controlecard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.melvania.controlecard.screens.ControlCardListScreen

/**
 * The launcher: shows the control card of the rally whose id the launching intent carries in
 * EXTRA_RALLY_ID, and scans QR codes for it.
 */
class MainActivity : ComponentActivity() {
    // The screen's callback for the scan in progress; a cancelled scan leaves it unused.
    private var onScanResult: ((String) -> Unit)? = null

    /**
     * Registered while the activity is being constructed, because AndroidX result launchers must
     * be registered before the activity reaches STARTED. The callback is reached only when the
     * result carries non-null contents.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { contents -> onScanResult?.invoke(contents) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the id is 0L, and the screen receives that value as it is.
        val rallyId = intent.getLongExtra(EXTRA_RALLY_ID, 0L)
        setContent {
            val colorScheme = if (isSystemInDarkTheme()) {
                darkColorScheme(primary = Purple80, secondary = PurpleGrey80, tertiary = Pink80)
            } else {
                lightColorScheme(primary = Purple40, secondary = PurpleGrey40, tertiary = Pink40)
            }
            MaterialTheme(colorScheme = colorScheme) {
                ControlCardListScreen(
                    application = application as ControlCardApplication,
                    rallyId = rallyId,
                    onBackClick = { finish() },
                    onScanQrRequested = { onResult ->
                        onScanResult = onResult
                        scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE))
                    }
                )
            }
        }
    }

    companion object {
        const val EXTRA_RALLY_ID = "rally_id"
    }
}
