/*
 * Builds the app's root screen from one saveable tab value and one shared charging view model. A
 * charging session that exists and is open takes over the whole screen with the charging flow.
 * Otherwise the selected tab is drawn, with the charging capsule and the bottom bar layered above
 * it. The account tabs get their view models from a holder kept in the current store owner. That
 * holder's store is emptied when the signed-in part leaves composition, unless the activity is
 * only changing configuration. Signed-in users also get push onboarding, locale sync and sessions
 * opened from notifications, which force the charging flow open.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.push.NotificationOpen
import com.dalsanex.ev_charger.push.PushOnboarding
import com.dalsanex.ev_charger.ui.account.LocaleSync
import com.dalsanex.ev_charger.ui.account.ProfileScreen
import com.dalsanex.ev_charger.ui.auth.BrandPrimaryButton
import com.dalsanex.ev_charger.ui.cards.CardsScreen
import com.dalsanex.ev_charger.ui.history.HistoryScreen
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.NavBorder
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary
import com.dalsanex.ev_charger.util.findComponentActivity
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

/** The signed-in account's view models, held in the activity's store so they survive a configuration change. */
private class AccountViewModels : ViewModel(), ViewModelStoreOwner {
    /**
     * The account tab screens resolve their view models from this nested store, because it is
     * provided as LocalViewModelStoreOwner further down.
     */
    override val viewModelStore = ViewModelStore()

    /**
     * When the holder itself is cleared by its owning store, the nested store is cleared too, so
     * every account view model gets its own onCleared.
     */
    override fun onCleared() = viewModelStore.clear()
}

/** Height reserved for the bottom navigation bar. */
private val NavBarHeight: Dp = 80.dp

/** Height of the charging-session capsule that floats above the bottom bar. */
private val CapsuleHeight: Dp = 52.dp

/**
 * Application root. Docks a bottom navigation bar and switches the visible tab in place,
 * and floats a [ChargingCapsule] above it whenever a charging session exists. While the
 * charging flow is open it replaces the whole screen. Guests get a sign-in prompt on every
 * tab except the map.
 */
@Composable
fun MainScreen(
    username: String,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    signedIn: Boolean = true,
    onSignIn: () -> Unit = {},
) {
    // Saveable, so the selected tab is restored after recreation; a fresh start shows the map.
    var tab by rememberSaveable { mutableStateOf(MainTab.MAP) }
    // Charging session state is hoisted here so the capsule and the charging flow share it.
    val chargingViewModel: ChargingViewModel = koinViewModel()
    // Null means no session. A non-null value drives both the full-screen charging flow and the
    // capsule.
    val chargingState by chargingViewModel.state.collectAsState()
    // Starts true, so an existing session is shown full screen until the user minimises it.
    // Starting, reopening or opening a session from a notification sets it back to true.
    var chargingOpen by rememberSaveable { mutableStateOf(true) }
    // While true, the dialog below is composed; dismissOpenFailed is the only path shown here that
    // hides it.
    val openFailed by chargingViewModel.openFailed.collectAsState()
    // The account tabs take their view models from this store, so the next account starts afresh.
    val accountViewModels = viewModel { AccountViewModels() }

    // Everything inside this block is in composition only while signedIn is true. Flipping it to
    // false disposes the effect below and stops collecting notification opens.
    if (signedIn) {
        // Cleared when the signed-in screen leaves, i.e. on sign-out, but kept across a
        // configuration change.
        val activity = LocalContext.current.findComponentActivity()
        // Keyed on Unit, so it is set up once per entry into the signed-in state; onDispose runs
        // on sign-out or when MainScreen leaves composition.
        DisposableEffect(Unit) {
            // A null activity counts as not changing configuration, so the store is cleared in
            // that case as well.
            onDispose { if (activity?.isChangingConfigurations != true) accountViewModels.viewModelStore.clear() }
        }
        // Push permission onboarding, locale sync and sessions opened from a notification.
        PushOnboarding()
        LocaleSync()
        val notificationOpen: NotificationOpen = koinInject()
        // A new sessionId emission changes the key below and relaunches the effect.
        val pendingSession by notificationOpen.sessionId.collectAsState()
        LaunchedEffect(pendingSession) {
            // If consume() yields an id, that session is opened and the flow is forced open even
            // if the user had minimised it. A null result does nothing.
            notificationOpen.consume()?.let { id ->
                chargingViewModel.openSession(id)
                chargingOpen = true
            }
        }
    }

    // The dialog is composed before the early return below, so it also appears over an open
    // charging flow.
    if (openFailed) {
        AlertDialog(
            onDismissRequest = { chargingViewModel.dismissOpenFailed() },
            confirmButton = {
                TextButton(onClick = { chargingViewModel.dismissOpenFailed() }) {
                    // The platform's built-in OK string, so the button needs no app resource.
                    Text(stringResource(android.R.string.ok))
                }
            },
            text = chargingOpenFailedLabel,
            containerColor = Color.White,
        )
    }

    // With a session present and chargingOpen true, only ChargingFlow is composed. The tabs,
    // capsule and nav bar are skipped until state or chargingOpen changes.
    chargingState?.let { state ->
        if (chargingOpen) {
            // The sheet can only be minimised once the session is known and hasn't failed.
            val canMinimize = state.correlationId != null && state.phase != ChargingPhase.FAILED
            // The fifth argument calls exit and then switches to the payment tab, so the cards
            // screen is what shows once the flow closes.
            ChargingFlow(
                state,
                chargingViewModel::stop,
                chargingViewModel::exit,
                chargingViewModel::retry,
                {
                    chargingViewModel.exit()
                    tab = MainTab.PAYMENT
                },
                if (canMinimize) {
                    { chargingOpen = false }
                } else {
                    // Null withholds the minimise action. For example, a session whose
                    // correlationId is still null, or one in FAILED, cannot be minimised.
                    null
                },
            )
            // This early return in a composable skips the rest for this pass. The next
            // recomposition with a null state or chargingOpen false draws the tab layout again.
            return
        }
    }

    // A local val lets the compiler smart-cast, which the delegated property would not allow.
    val currentState = chargingState
    // COMPLETED and FAILED count as not visible here. This flag only goes to MapScreen; the
    // capsule below is drawn for any non-null state.
    val capsuleVisible = currentState != null &&
        currentState.phase != ChargingPhase.COMPLETED &&
        currentState.phase != ChargingPhase.FAILED

    // Bottom padding for the map so it clears the nav bar and, during a session, the capsule.
    val capsuleBottomPadding = if (currentState != null) NavBarHeight + CapsuleHeight + 8.dp else NavBarHeight

    // Children are stacked in order, so tab content sits at the bottom with the capsule and the
    // nav bar drawn over it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // Tab content — only one screen is rendered at a time.
        when (tab) {
            // bottomPadding is 140dp (80 + 52 + 8) whenever a session exists and 80dp otherwise.
            // The last lambda reopens the charging flow.
            MainTab.MAP -> MapScreen(
                modifier = Modifier.fillMaxSize(),
                bottomPadding = capsuleBottomPadding,
                onStart = { station, connector ->
                    chargingViewModel.start(station, connector)
                    chargingOpen = true
                },
                onPayment = { tab = MainTab.PAYMENT },
                signedIn,
                onSignIn,
                capsuleVisible,
                { chargingOpen = true },
            )
            // Guests can select any tab, but the account tabs show the prompt instead; continuing
            // to browse sends them back to the map.
            MainTab.HISTORY, MainTab.PAYMENT, MainTab.PROFILE -> if (!signedIn) {
                SignInPrompt(
                    onSignIn = onSignIn,
                    onContinueBrowsing = { tab = MainTab.MAP },
                    modifier = safeContentModifier(),
                )
            } else CompositionLocalProvider(LocalViewModelStoreOwner provides accountViewModels) {
                // Inside the provider, any view model these screens fetch through
                // LocalViewModelStoreOwner is stored in accountViewModels and cleared with it on
                // sign-out.
                when (tab) {
                    MainTab.HISTORY -> HistoryScreen(modifier = safeContentModifier())
                    MainTab.PAYMENT -> CardsScreen(
                        onBack = { tab = MainTab.MAP },
                        modifier = safeContentModifier(),
                    )
                    MainTab.PROFILE -> ProfileScreen(
                        username = username,
                        onLogout = onLogout,
                        onBack = { tab = MainTab.MAP },
                        modifier = safeContentModifier(),
                    )
                    // MAP is already handled by the outer when; this branch exists only to make
                    // the inner when exhaustive.
                    MainTab.MAP -> Unit
                }
            }
        }

        // Charging capsule floats just above the bottom bar; only rendered during a session.
        currentState?.let { state ->
            ChargingCapsule(
                state = state,
                onOpen = { chargingOpen = true },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, bottom = NavBarHeight + 8.dp),
            )
        }

        // Custom bottom navigation bar with a hairline top border via drawWithContent.
        NavigationBar(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .then(
                    Modifier.drawWithContent {
                        // The bar's own content is drawn first, so the border line lands on top of
                        // it.
                        drawContent()
                        // Static 1dp top-border line in NavBorder.
                        val strokePx = 1.dp.toPx()
                        // The line is centred at half the stroke width, so the whole 1dp stroke
                        // lies inside the bar instead of half of it extending above y = 0.
                        drawLine(
                            color = NavBorder,
                            start = Offset(0f, strokePx / 2f),
                            end = Offset(size.width, strokePx / 2f),
                            strokeWidth = strokePx,
                        )
                    },
                ),
            containerColor = Color.White,
            tonalElevation = 0.dp,
        ) {
            // One item per MainTab entry, in declaration order; labels and icons come from each
            // entry's resource ids.
            MainTab.entries.forEach { item ->
                val selected = tab == item
                // Clicking an item only assigns tab; guests are gated by the content branch, not
                // by the bar.
                NavigationBarItem(
                    selected = selected,
                    onClick = { tab = item },
                    icon = {
                        Icon(
                            painter = painterResource(item.iconRes),
                            contentDescription = stringResource(item.labelRes),
                        )
                    },
                    label = { Text(stringResource(item.labelRes), fontSize = 11.sp) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = BrandTeal,
                        selectedTextColor = BrandTeal,
                        indicatorColor = BrandTeal.copy(alpha = 0.12f),
                        unselectedIconColor = TextMuted,
                        unselectedTextColor = TextMuted,
                    ),
                )
            }
        }
    }
}

/**
 * Session capsule floating above the bottom bar: bolt icon, status label, station name,
 * and the delivered energy while charging is active or stopping. Tapping it reopens the
 * charging flow.
 */
@Composable
private fun ChargingCapsule(
    state: ChargingUiState,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every phase not listed, such as ACTIVE and STOPPING, gets the active label.
    val label = stringResource(
        when (state.phase) {
            ChargingPhase.COMPLETED -> R.string.charging_capsule_completed
            // The failed and ended phases reuse the charging flow's title strings rather than
            // capsule-specific ones.
            ChargingPhase.FAILED -> R.string.charge_failed_title
            ChargingPhase.ENDED -> R.string.charging_ended_title
            else -> R.string.charging_capsule_active
        },
    )
    // Tapping anywhere on the capsule calls onOpen. The open hint is attached as its content
    // description through sessionSemantics.
    Surface(
        onClick = onOpen,
        modifier = sessionSemantics(modifier.fillMaxWidth().height(CapsuleHeight), stringResource(R.string.charging_capsule_open_hint)),
        shape = RoundedCornerShape(100.dp),
        color = BrandTeal,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so its description is null; the surface's semantics describe
            // the whole capsule.
            Icon(
                painter = painterResource(R.drawable.ic_bolt),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(10.dp))
            // Weight gives the text column all leftover width, so the energy reading keeps its
            // size while each label is cut to one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // Blank names skip the second line and leave only the status label.
                if (state.station.name.isNotBlank()) {
                    Text(
                        text = state.station.name,
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            // Energy is shown only while charging or stopping. Locale.US keeps a dot as the
            // decimal separator, so 7.456 renders as "7.46 kWh".
            if (state.phase == ChargingPhase.ACTIVE || state.phase == ChargingPhase.STOPPING) {
                Text(
                    text = "%.2f kWh".format(java.util.Locale.US, state.energyKwh),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Appends a semantics node holding the given description after the caller's modifier chain.
 */
private fun sessionSemantics(modifier: Modifier, description: String): Modifier =
    modifier then Modifier.semantics { this.contentDescription = description }

/** Shown to guests on tabs that need an account. */
@Composable
private fun SignInPrompt(
    onSignIn: () -> Unit,
    onContinueBrowsing: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier fills the screen, so centred arrangement places the prompt in the
    // middle of the available space.
    Column(
        modifier = modifier.padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.guest_sign_in_title),
            color = TextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.guest_sign_in_body),
            color = TextMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // The primary action hands control to the caller's sign-in callback; nothing is changed
        // here.
        BrandPrimaryButton(stringResource(R.string.guest_sign_in_action), onSignIn)
        Spacer(Modifier.height(4.dp))
        // This only resets the tab to the map; the guest stays signed out.
        TextButton(onClick = onContinueBrowsing) {
            Text(stringResource(R.string.guest_continue_browsing))
        }
    }
}

/**
 * Content modifier applied to every non-map tab: fills the screen, keeps clear of the
 * system bars and reserves room for the custom bottom navigation bar.
 */
@Composable
private fun safeContentModifier(): Modifier = Modifier
    .fillMaxSize()
    .statusBarsPadding()
    .navigationBarsPadding()
    .padding(bottom = NavBarHeight)

/**
 * The preview relies on the defaults, so it renders the signed-in variant with an empty username.
 */
@Preview(showBackground = false)
@Composable
fun MainScreenPreview() {
    // signedIn defaults to true, so the preview also composes the signed-in effects and the
    // injected notification source.
    MainScreen(username = "", onLogout = {})
}
