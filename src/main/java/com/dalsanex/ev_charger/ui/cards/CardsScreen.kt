/*
 * Renders the saved-card list and drives the add-card flow, in which a card is authorized on a
 * bank page opened in a Custom Tab. CardsScreen collects CardsViewModel state and passes slices of
 * it to StatusBanner, Actions and one CardRow per card, while taps go back to the view model as
 * calls. The enrollment phase steers the flow: an Authorizing phase opens the bank page only after
 * the view model confirms that this enrollment still needs it. Every ON_RESUME of the hosting
 * activity is reported as a possible return from the bank. Note gives every banner and error
 * message the same tinted layout, coloured by Tone.
 */
package com.dalsanex.ev_charger.ui.cards

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.MoneyErrorCopy
import com.dalsanex.ev_charger.network.dto.PaymentMethodDto
import com.dalsanex.ev_charger.ui.account.AccountHeader
import com.dalsanex.ev_charger.ui.account.LightTealButton
import com.dalsanex.ev_charger.ui.auth.BrandPrimaryButton
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.StatusOffline
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.util.findComponentActivity
import com.dalsanex.ev_charger.util.formatMoney
import java.util.Locale
import org.koin.androidx.compose.koinViewModel

/**
 * Saved cards and the card enrollment flow.
 *
 * The card is authorized on the bank's page, opened in a Custom Tab; when the app is
 * resumed the view model is told that the user came back from the bank.
 */
@Composable
fun CardsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: CardsViewModel = koinViewModel(),
) {
    // Each new state object emitted by the view model recomposes the screen, so everything below
    // reads one consistent snapshot.
    val uiState by vm.state.collectAsState()
    val context = LocalContext.current
    // Resolved once per context and may be null; with no activity, no lifecycle observer is
    // attached, so a return from the bank is never reported.
    val activity = remember(context) { context.findComponentActivity() }

    // Saved through instance state, so the consent dialog stays open across rotation or activity
    // recreation.
    var showAddDialog by rememberSaveable { mutableStateOf(false) }
    // Held with plain remember rather than saved, so a recreated activity drops an open remove
    // dialog and the user has to tap Remove again.
    var pendingRemove by remember { mutableStateOf<PaymentMethodDto?>(null) }

    // ON_RESUME is the bank-return signal.
    DisposableEffect(activity) {
        // The observer fires on every resume, not only when the Custom Tab closes, so
        // vm.onReturnedFromBank is also called on ordinary returns to the app.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) vm.onReturnedFromBank()
            }
        activity?.lifecycle?.addObserver(observer)
        // The effect must end with a dispose result; this object is what runs when the activity
        // key changes or the screen leaves composition.
        LifecycleObserverDisposable(activity, observer)
    }

    // Opens the bank page when the view model says the enrollment still needs it.
    val phase = uiState.phase
    // The effect is keyed on the phase, so it restarts on each phase change and again whenever the
    // screen re-enters composition while still Authorizing.
    LaunchedEffect(phase) {
        // Any phase other than Authorizing ends the effect at once.
        val authorizing = phase as? CardEnrollmentPhase.Authorizing ?: return@LaunchedEffect
        // The view model decides per enrollment id, so a restart of this effect does not by itself
        // open the bank page a second time.
        if (!vm.needsBankPage(authorizing.enrollmentId)) return@LaunchedEffect
        // Any exception thrown while launching, for example when no app can handle the URL, is
        // caught and reported as a failure instead of crashing the screen.
        val opened = runCatching {
            CustomTabsIntent.Builder().setShowTitle(true).build()
                .launchUrl(context, Uri.parse(authorizing.redirectUrl))
        }.isSuccess
        // The same enrollment id is passed back, which ties the outcome to the enrollment that
        // asked for the page.
        if (opened) vm.bankPageOpened(authorizing.enrollmentId)
        else vm.bankPageFailedToOpen(authorizing.enrollmentId)
    }

    // The whole screen is one vertically scrolling column, so a long card list pushes the
    // explanation and buttons further down.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(4.dp))
        AccountHeader(stringResource(R.string.cards_title), onBack)

        StatusBanner(uiState.phase)

        // The load error and the action error can show together; the load error is drawn first.
        uiState.loadErrorCode?.let { code ->
            Note(stringResource(MoneyErrorCopy.forCode(code)), Tone.Failure)
        }
        uiState.actionErrorCode?.let { code ->
            Note(stringResource(MoneyErrorCopy.forCode(code)), Tone.Failure)
        }

        Spacer(Modifier.height(16.dp))

        // Saved cards.
        when {
            // The spinner replaces the list only when there is nothing to show yet; a reload while
            // cards exist keeps the list visible.
            uiState.loading && uiState.cards.isEmpty() ->
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = BrandTeal)
                }
            // The retry link appears only when loading failed and no cards exist; if cards are
            // present, the list stays and the note above reports the error.
            uiState.loadErrorCode != null && uiState.cards.isEmpty() -> {
                TextButton(onClick = vm::load, contentPadding = PaddingValues(0.dp)) {
                    Text(stringResource(R.string.cards_retry))
                }
            }
            else ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Only the row whose id equals busyCardId shows a spinner, and every row's
                    // buttons are disabled while any card is busy. Example: with busyCardId "b",
                    // row b spins and rows a and c show disabled buttons.
                    uiState.cards.forEach { card ->
                        CardRow(
                            card = card,
                            busy = uiState.busyCardId == card.id,
                            actionsEnabled = uiState.busyCardId == null,
                            onSetDefault = { vm.setDefault(card.id) },
                            onRemove = { pendingRemove = card },
                        )
                    }
                }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.cards_explanation),
            color = TextMuted,
            style = MutedText,
        )

        Spacer(Modifier.height(20.dp))
        // Retry calls addCard directly and skips the consent dialog, which opens only from the Add
        // button.
        Actions(
            phase = uiState.phase,
            onAdd = { showAddDialog = true },
            onRetry = vm::addCard,
            onRecheck = vm::recheck,
            onDismiss = vm::dismissResult,
        )

        Spacer(Modifier.height(24.dp))
    }

    if (showAddDialog) {
        // Confirming hides the dialog before calling addCard, so it is not shown again while the
        // enrollment starts.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showAddDialog = false
                    vm.addCard()
                }, content = ComposableSingletonsCardsScreen.consentActionText)
            },
            dismissButton = {
                TextButton(onClick = { showAddDialog = false }, content = ComposableSingletonsCardsScreen.consentCancelText)
            },
            title = ComposableSingletonsCardsScreen.consentTitle,
            text = ComposableSingletonsCardsScreen.consentBody,
            containerColor = Color.White,
        )
    }

    // The card is captured when Remove is tapped, so the dialog keeps naming that card even if the
    // list changes underneath it.
    pendingRemove?.let { card ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.remove(card.id)
                    pendingRemove = null
                }, content = ComposableSingletonsCardsScreen.removeConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { pendingRemove = null }, content = ComposableSingletonsCardsScreen.removeCancelText)
            },
            title = ComposableSingletonsCardsScreen.removeTitle,
            text = {
                Text(
                    stringResource(
                        R.string.cards_remove_message,
                        card.displayTitle ?: stringResource(R.string.cards_generic),
                    ),
                    color = TextMuted,
                )
            },
            containerColor = Color.White,
        )
    }
}

// region Banners

@Composable
private fun StatusBanner(phase: CardEnrollmentPhase) {
    // Maps each enrollment phase to at most one banner; Idle shows nothing.
    when (phase) {
        CardEnrollmentPhase.Idle -> Unit
        // Submitting and Confirming share the same text and spinner, so the user sees no
        // difference between them.
        CardEnrollmentPhase.Submitting ->
            Note(stringResource(R.string.cards_status_confirming), Tone.Info, showProgress = true)
        CardEnrollmentPhase.Confirming ->
            Note(stringResource(R.string.cards_status_confirming), Tone.Info, showProgress = true)
        is CardEnrollmentPhase.Authorizing ->
            Note(
                phase.amountMinor?.let {
                    // With a known amount the banner names the formatted charge; a null amount
                    // falls back to the plain authorizing text.
                    stringResource(
                        R.string.cards_status_authorizing_amount,
                        formatMoney(it, phase.currency),
                    )
                } ?: stringResource(R.string.cards_status_authorizing),
                Tone.Info,
                showProgress = true,
            )
        is CardEnrollmentPhase.Succeeded ->
            Note(
                phase.amountMinor?.let {
                    // Same fallback as Authorizing: the amount appears only when amountMinor is
                    // non-null.
                    stringResource(
                        R.string.cards_status_succeeded_amount,
                        formatMoney(it, phase.currency),
                    )
                } ?: stringResource(R.string.cards_status_succeeded),
                Tone.Success,
            )
        is CardEnrollmentPhase.Failed ->
            Note(stringResource(MoneyErrorCopy.forCode(phase.code)), Tone.Failure)
        // Unresolved shows no spinner, because the next step depends on the user choosing check
        // again or done.
        CardEnrollmentPhase.Unresolved ->
            Note(stringResource(R.string.cards_status_unresolved), Tone.Info)
    }
}

// endregion

// region Actions

@Composable
private fun Actions(
    phase: CardEnrollmentPhase,
    onAdd: () -> Unit,
    onRetry: () -> Unit,
    onRecheck: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Succeeded offers only Done, Unresolved offers Check again plus Done, Failed offers Retry,
    // and every other phase shows the Add button. That button stays visually enabled, but taps are
    // ignored while the phase reports isBusy.
    when (phase) {
        is CardEnrollmentPhase.Succeeded ->
            BrandPrimaryButton(stringResource(R.string.cards_done), onClick = onDismiss)
        CardEnrollmentPhase.Unresolved ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BrandPrimaryButton(stringResource(R.string.cards_check_again), onClick = onRecheck)
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                ) { Text(stringResource(R.string.cards_done)) }
            }
        is CardEnrollmentPhase.Failed ->
            BrandPrimaryButton(
                stringResource(R.string.cards_retry),
                onClick = onRetry,
            )
        else ->
            LightTealButton(
                stringResource(R.string.cards_add_card),
                leadingIcon = R.drawable.ic_add,
                onClick = { if (!phase.isBusy) onAdd() },
            )
    }
}

// endregion

// region Row

@Composable
private fun CardRow(
    card: PaymentMethodDto,
    busy: Boolean,
    actionsEnabled: Boolean,
    onSetDefault: () -> Unit,
    onRemove: () -> Unit,
) {
    Column {
        // The default card gets a teal border; every other card gets a faded grey one.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = Color.White,
            border = BorderStroke(
                1.dp,
                if (card.isDefault) BrandTeal else BorderGrey.copy(alpha = 0.6f),
            ),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge sits at a fixed width on the left, and the title column takes the
                // remaining space.
                CardBadge(card.brand)
                Spacer(Modifier.width(10.dp))
                // The weight lets the title column shrink so that a long title is cut with an
                // ellipsis instead of pushing the buttons out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        card.displayTitle ?: stringResource(R.string.cards_generic),
                        color = OuterSpace,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (card.isDefault) {
                        Text(
                            stringResource(R.string.cards_primary),
                            color = BrandTeal,
                            style = MutedText,
                        )
                    }
                }
                // A busy row swaps both buttons for a small spinner, so the same card cannot
                // receive a second action.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = BrandTeal,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The default card has no set-default button, because it already holds that
                    // role.
                    if (!card.isDefault) {
                        TextButton(onClick = onSetDefault, enabled = actionsEnabled) {
                            Text(stringResource(R.string.cards_set_default))
                        }
                    }
                    // Remove only sets the pending card in the caller, which opens the
                    // confirmation dialog; nothing is deleted here.
                    TextButton(onClick = onRemove, enabled = actionsEnabled) {
                        Text(stringResource(R.string.cards_remove))
                    }
                }
            }
        }
        // Whether the card can pay for sessions without further approval.
        Spacer(Modifier.height(6.dp))
        // This line is drawn below the card surface, outside its border, and its text depends on
        // automaticSessionPayments.
        Text(
            stringResource(
                if (card.automaticSessionPayments) R.string.cards_ready else R.string.cards_needs_approval,
            ),
            color = TextMuted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws a dark, rounded label showing the card brand in bold italic white text.
 */
@Composable
private fun CardBadge(brand: String) {
    Box(
        modifier =
            Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF1A1A1A))
                .padding(horizontal = 8.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A blank brand falls back to "CARD", and uppercasing uses Locale.US so the label does not
        // change with the device language. Example: "visa" becomes "VISA".
        Text(
            brand.ifBlank { "CARD" }.uppercase(Locale.US),
            color = Color.White,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Bold,
        )
    }
}

// endregion

// region Note helper

private enum class Tone { Info, Success, Failure }

/**
 * Draws one tinted message row, optionally with a spinner, for the status banner and for error
 * messages.
 */
@Composable
private fun Note(
    text: String,
    tone: Tone,
    showProgress: Boolean = false,
) {
    // The tone picks a single colour, used for the text, the spinner and, at 10% alpha, the
    // background.
    val color =
        when (tone) {
            Tone.Info -> OuterSpace
            Tone.Success -> BrandTeal
            Tone.Failure -> StatusOffline
        }
    // The spacer sits above every note, so stacked notes such as a load error plus an action error
    // stay 12dp apart.
    Spacer(Modifier.height(12.dp))
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(color.copy(alpha = 0.1f))
                .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the tone colour and is followed by an 8dp gap before the text; without
        // progress, the text starts at the padding edge.
        if (showProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = color,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = color, fontSize = 14.sp)
    }
}

// endregion
