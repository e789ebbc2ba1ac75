/*
 * Scans QR codes with CameraX and ML Kit and turns a charger's code into an opened charger on the
 * map view model. ScannerScreen chooses one of three states from the camera hardware and the
 * permission. In the camera state, CameraViewfinder binds a preview and an analysis use case to
 * the lifecycle and passes each frame through decode. Decoded text comes back up through onText to
 * openScannedText. The bound camera travels the other way, through onCamera, so the screen can
 * drive the torch and show its button. The permission is read again on each resume, and everything
 * the viewfinder's effect acquires is released by CameraViewfinderDisposable.
 */
package com.dalsanex.ev_charger.ui.scan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.map.MapViewModel
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

/**
 * Decoded QR [text] → [ChargerQr.parse] → [MapViewModel.openScannedCharger]. Returns false, and
 * opens nothing, when the text is not a charger's code.
 */
fun openScannedText(text: String?, viewModel: MapViewModel): Boolean {
    // A null parse result returns here, so the view model is only ever called with a parsed
    // charger.
    val charger = ChargerQr.parse(text) ?: return false
    viewModel.openScannedCharger(charger)
    return true
}

/**
 * Read afresh on each call, because the permission can change in system settings while the screen
 * is up.
 */
private fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Full-screen QR scanner. Asks for the camera permission, shows the back camera with a torch
 * toggle and hands each decoded code to [openScannedText]; a charger's code closes the scanner
 * through [onClose], any other code shows a hint. Without a camera it shows its unavailable state.
 */
@Composable
fun ScannerScreen(viewModel: MapViewModel, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set at first composition from the device features. After that it can only turn true, when
    // the viewfinder reports that the scanner or CameraX failed.
    var unavailable by remember {
        mutableStateOf(!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
    }
    var granted by remember { mutableStateOf(hasCameraPermission(context)) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var torchOn by remember { mutableStateOf(false) }
    // The last code seen: frames repeat it, and it is handled once.
    var lastText by remember { mutableStateOf<String?>(null) }
    var notOurs by remember { mutableStateOf(false) }
    // The dialog's answer replaces granted; a denial leaves the permission message showing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the request is made once per entry into the screen, and never on a device
    // without a camera.
    LaunchedEffect(Unit) { if (!unavailable && !granted) launcher.launch(Manifest.permission.CAMERA) }
    // Coming back from the system settings, the permission may have been granted there.
    DisposableEffect(lifecycleOwner) {
        // Re-reads the permission on every resume, which covers the return from the settings page
        // opened below.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) granted = hasCameraPermission(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ScannerContentDisposable(lifecycleOwner, observer)
    }
    // Runs again whenever the camera is bound or the toggle flips. With no camera yet it does
    // nothing, so a torch state chosen earlier is applied once binding delivers a camera.
    LaunchedEffect(camera, torchOn) { camera?.cameraControl?.enableTorch(torchOn) }
    BackHandler(onBack = onClose)

    Box(modifier.fillMaxSize().background(Color.Black)) {
        // Order matters here: a missing camera wins over a missing permission, so a device without
        // a camera never sees the settings prompt.
        when {
            unavailable -> ScanMessage(R.string.scan_unavailable_title, R.string.scan_unavailable_body)
            !granted -> ScanMessage(R.string.scan_permission_title, R.string.scan_permission_body) {
                // Opens this app's details page in system settings, where the permission can be
                // granted; the resume observer above picks up the change.
                TextButton(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                    )
                }) { Text(stringResource(R.string.scan_open_settings), color = BrandTeal) }
            }
            else -> {
                CameraViewfinder(
                    onCamera = { camera = it },
                    onText = { text ->
                        if (text != lastText) {
                            // Stored before the code is handled, so later frames of the same code,
                            // charger or not, are ignored; a different code is handled afresh.
                            lastText = text
                            // A charger's code closes the screen. Any other code switches the
                            // bottom text to the not-ours hint, which nothing here resets while
                            // the screen stays up.
                            if (openScannedText(text, viewModel)) onClose() else notOurs = true
                        }
                    },
                    onUnavailable = { unavailable = true },
                    modifier = Modifier.fillMaxSize(),
                )
                Text(
                    text = stringResource(if (notOurs) R.string.scan_not_ours else R.string.scan_hint),
                    modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(32.dp),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Drawn after the when so it sits above the preview and the message states, which keeps
        // close reachable in all three.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp)) {
            IconButton(onClick = onClose) {
                Icon(painterResource(R.drawable.ic_clear), stringResource(R.string.cd_close), tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            // The flash button appears only once a camera is bound and reports a flash unit.
            // Because camera is state, the button shows on the recomposition after binding.
            if (!unavailable && camera?.cameraInfo?.hasFlashUnit() == true) {
                IconButton(onClick = { torchOn = !torchOn }) {
                    // The icon shows what a tap will do: flash-off while the torch is on.
                    Icon(
                        painterResource(if (torchOn) R.drawable.ic_flash_off else R.drawable.ic_flash_on),
                        stringResource(R.string.cd_torch),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/** A centred title and body over the black scanner background, with an optional action. */
@Composable
private fun BoxScope.ScanMessage(title: Int, body: Int, action: (@Composable () -> Unit)? = null) {
    // title and body are string resource ids resolved here; the optional action sits 16 dp below
    // the body.
    Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(title), color = Color.White, style = PrimaryText, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(body), color = Color.White.copy(alpha = 0.8f), style = MutedText, textAlign = TextAlign.Center)
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/**
 * The back camera's preview with ML Kit QR analysis bound to the host lifecycle. Decoded text
 * goes to [onText]; a missing camera, CameraX or ML Kit calls [onUnavailable].
 */
@Composable
private fun CameraViewfinder(
    onCamera: (Camera) -> Unit,
    onText: (String) -> Unit,
    onUnavailable: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so recompositions keep one SurfaceView, the one provide hands to CameraX; the
    // AndroidView factory only returns it.
    val view = remember { SurfaceView(context) }
    // The analyzer lambda is built once per effect run, so it reads onText through this state to
    // reach the newest callback.
    val latestOnText by rememberUpdatedState(onText)
    AndroidView(factory = { view }, modifier = modifier)
    // Keyed on the lifecycle owner: a new owner tears everything down through the returned
    // disposable and binds again.
    DisposableEffect(lifecycleOwner) {
        // Limited to QR codes; any failure while creating the client counts as having no scanner.
        val scanner = runCatching {
            BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
        }.getOrNull()
        if (scanner == null) {
            onUnavailable()
            // Nothing has been acquired yet, so the returned result has nothing to release.
            return@DisposableEffect NoScannerDisposable()
        }
        // A single background thread runs the analysis; it is shut down on dispose.
        val executor = Executors.newSingleThreadExecutor()
        runCatching { ProcessCameraProvider.getInstance(context) }
            .onFailure { onUnavailable() }
            .onSuccess { future ->
                future.addListener({
                    runCatching {
                        val preview = Preview.Builder().build().apply { setSurfaceProvider { view.provide(it) } }
                        // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so a
                        // slow decode skips stale frames instead of queuing them.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        analysis.setAnalyzer(executor) { proxy -> decode(scanner, proxy) { latestOnText(it) } }
                        val provider = future.get()
                        // Clears use cases bound earlier, for example by a previous run of this
                        // effect, before the new preview and analysis pair is bound.
                        provider.unbindAll()
                        // The bound camera goes up through onCamera for the torch. Any failure in
                        // this block, binding included, reports the camera as unavailable.
                        onCamera(provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis))
                    }.onFailure { onUnavailable() }
                }, ContextCompat.getMainExecutor(context))
            }
        // This is the effect's result: when the effect leaves or its key changes, it unbinds the
        // provider, shuts the executor down and closes the scanner.
        CameraViewfinderDisposable(this, executor, scanner, context)
    }
}

/** Hands this view's surface to CameraX once it exists. */
private fun SurfaceView.provide(request: SurfaceRequest) {
    val executor = ContextCompat.getMainExecutor(context)
    // Sizes the surface buffer to the resolution CameraX requested.
    holder.setFixedSize(request.resolution.width, request.resolution.height)
    // A surface that already exists is handed over at once; otherwise the callback waits for it to
    // be created.
    if (holder.surface.isValid) {
        request.provideSurface(holder.surface, executor) {}
        return
    }
    holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(h: SurfaceHolder) {
            // Removes itself so that a later re-creation of the surface does not answer the same
            // request twice.
            h.removeCallback(this)
            request.provideSurface(h.surface, executor) {}
        }

        override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        override fun surfaceDestroyed(h: SurfaceHolder) = Unit
    })
}

/** Runs ML Kit on one frame and reports the first QR payload; the frame is closed either way. */
@OptIn(ExperimentalGetImage::class)
private fun decode(scanner: BarcodeScanner, proxy: ImageProxy, onText: (String) -> Unit) {
    // A proxy without an image is closed at once, because analysis delivers no further frame until
    // the current one is closed.
    val image = proxy.image ?: return proxy.close()
    // The rotation degrees let ML Kit read the frame upright. Only the first code with a raw value
    // is reported. The proxy closes on success and on failure alike, after ML Kit is finished with
    // the image.
    scanner.process(InputImage.fromMediaImage(image, proxy.imageInfo.rotationDegrees))
        .addOnSuccessListener { codes -> codes.firstNotNullOfOrNull { it.rawValue }?.let(onText) }
        .addOnCompleteListener { proxy.close() }
}
