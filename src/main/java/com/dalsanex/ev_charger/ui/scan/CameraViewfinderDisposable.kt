package com.dalsanex.ev_charger.ui.scan

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

/**
 * Dispose for the camera+ML Kit case: tear down the bound provider, stop the analysis
 * executor, and release the scanner.
 */
class CameraViewfinderDisposable(
    private val scope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val scanner: BarcodeScanner,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        analysisExecutor.shutdown()
        scanner.close()
    }
}
