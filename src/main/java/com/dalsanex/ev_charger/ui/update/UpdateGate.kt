/*
 * Gates the app's Compose content behind an update check. A Koin-provided view model exposes a
 * state flow, and the gate shows a spinner, the wrapped content, or a blocking screen depending on
 * its value. On the blocking screen, a button tap asks the Play Core update manager for update
 * info. If an immediate update is available, the Play flow starts through an activity-result
 * launcher, and a successful result calls the view model's recheck. When the info request fails,
 * no immediate update is offered, or starting the flow throws, the code falls back to
 * openStoreListing, which tries a list of URLs in order.
 */
package com.dalsanex.ev_charger.ui.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.UpdateGateState
import com.dalsanex.ev_charger.ui.components.FullScreenLoading
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary
import org.koin.androidx.compose.koinViewModel

/**
 * The starter lambda below ignores the request code it receives, so the flow's result comes back
 * through the activity-result launcher rather than through a callback keyed on this number.
 */
private const val IN_APP_UPDATE_REQUEST_CODE = 1701

/**
 * Root update gate. While checking it shows a full-screen spinner; when allowed it renders
 * [content]. If the client must update it shows a full-screen screen whose button starts a
 * Google Play in-app update, falling back to opening the store listing.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    // Resolved from Koin and scoped to the current ViewModelStoreOwner, so the check state
    // survives recomposition.
    val viewModel = koinViewModel<UpdateGateViewModel>()
    // Each emission from the flow recomposes the gate.
    val state by viewModel.state.collectAsState()

    // Binding the value to a local lets the Blocked branch smart-cast and read updateUrl, which
    // the delegated property would not allow.
    when (val current = state) {
        UpdateGateState.Checking -> FullScreenLoading()
        // The content is composed only while the state is Allowed. A move back to Checking removes
        // it from composition along with its remembered state.
        UpdateGateState.Allowed -> content()
        is UpdateGateState.Blocked -> UpdateRequiredScreen(
            updateUrl = current.updateUrl,
            onUpdateFinished = viewModel::recheck
        )
    }
}

@Composable
private fun UpdateRequiredScreen(updateUrl: String?, onUpdateFinished: () -> Unit) {
    // This context creates the update manager and starts the store activities. A cancelled or
    // failed Play flow leaves this screen showing, and the button can be tapped again.
    val context = LocalContext.current
    // In-app update flow result; a successful result triggers a re-check of the gate.
    val updateActivityLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) onUpdateFinished()
    }

    // Full-screen white column with the badge, title, message and button centred vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Circular badge with a 10% alpha brand-teal background behind the download icon.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(BrandTeal.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_download),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = BrandTeal
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.update_required_title),
            color = TextPrimary,
            textAlign = TextAlign.Center,
            style = PrimaryText
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.update_required_message),
            color = TextMuted,
            textAlign = TextAlign.Center,
            style = MutedText
        )
        Spacer(modifier = Modifier.height(28.dp))
        // Each tap creates a fresh update manager and waits asynchronously for the info task, so
        // nothing happens until Play answers.
        Button(
            onClick = {
                val manager = AppUpdateManagerFactory.create(context)
                manager.appUpdateInfo
                    .addOnSuccessListener { info ->
                        val immediateAllowed =
                            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                        // Both conditions must hold. For example, an update that allows only the
                        // flexible type goes to the store listing instead.
                        if (immediateAllowed) {
                            // Any failure starting the flow falls through to the store listing.
                            val startResult = runCatching {
                                // The starter lambda wraps Play's IntentSender in an
                                // IntentSenderRequest for the launcher. setFlags takes the values
                                // first and the mask second, the reverse of the order the lambda
                                // receives them.
                                manager.startUpdateFlowForResult(
                                    info,
                                    { intentSender, _, fillInIntent, flagsMask, flagsValues, _, _ ->
                                        updateActivityLauncher.launch(
                                            IntentSenderRequest.Builder(intentSender)
                                                .setFillInIntent(fillInIntent)
                                                .setFlags(flagsValues, flagsMask)
                                                .build()
                                        )
                                    },
                                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                                    IN_APP_UPDATE_REQUEST_CODE
                                )
                            }
                            // Only thrown exceptions count as failure here, and they lead to the
                            // store listing.
                            if (startResult.isFailure) openStoreListing(context, updateUrl)
                        } else {
                            // Reached when no update is available or the immediate type is not
                            // allowed.
                            openStoreListing(context, updateUrl)
                        }
                    }
                    .addOnFailureListener { openStoreListing(context, updateUrl) }
            },
            modifier = Modifier
                .height(48.dp)
                .widthIn(min = 168.dp),
            shape = RoundedCornerShape(100.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BrandTeal,
                contentColor = Color.White
            )
        ) {
            Text(
                text = stringResource(R.string.update_required_cta)
            )
        }
    }
}

/**
 * Opens the store listing for this app. Prefers a non-blank [updateUrl], falling back to the
 * market:// scheme, then the https Play Store URL.
 */
private fun openStoreListing(context: Context, updateUrl: String?) {
    val candidates = listOfNotNull(
        updateUrl?.takeIf { it.isNotBlank() },
        "market://details?id=${context.packageName}",
        "https://play.google.com/store/apps/details?id=${context.packageName}"
    )
    // Candidates are tried in order, so a server-supplied URL always wins when present.
    for (url in candidates) {
        // runCatching absorbs the exception thrown when no app handles the URI. For example, a
        // device without the Play Store moves on to the https URL in a browser.
        val opened = runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        // Stops at the first activity that starts. If every candidate fails, the function returns
        // silently and the screen stays.
        if (opened) return
    }
}
