/*
 * Hosts the app's top-level navigation shell. It is a Scaffold whose bottom bar stacks a mini
 * player over a tab bar, with a NavHost for screens and overlays for a missing-plugin dialog and
 * an animated headphone popup. AppNavigation derives all visibility from the current back-stack
 * route and from MusicViewModel fields, so a navigation or a view-model change recomposes the
 * shell. Two LaunchedEffects react to state: one reports entering or leaving the Mine route to
 * CriticalUiProtector, and the other shows the headphone popup for eight seconds on connection.
 * Headphone3DPopup layers several Canvas drawings, each driven by its own infinite animation,
 * under a title and an entry button.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.renvotia.app.security.CriticalUiProtector
import com.renvotia.app.ui.components.BottomNavBar
import com.renvotia.app.ui.components.MiniPlayer
import com.renvotia.app.ui.components.QueueBottomSheet
import com.renvotia.app.viewmodel.MusicViewModel

import kotlinx.coroutines.delay

/**
 * Creates and owns the NavController, so every bar, dialog and popup below navigates through that
 * one back stack.
 */
@Composable
fun AppNavigation(viewModel: MusicViewModel) {
    val navController = rememberNavController()
    // Observing the back stack as state makes this function recompose on every navigation, which
    // refreshes currentRoute and every flag derived from it below.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost sets its first destination, so on the first frame no tab bar shows
    // and the Mine effect below reports a leave.
    val currentRoute = currentBackStackEntry?.destination?.route

    // Keyed on the route, so it runs once per route change, not per recomposition. Discover to
    // Mine calls onMineRouteEntered, and Mine to Player calls onMineRouteLeft. A move between two
    // non-Mine routes also calls onMineRouteLeft again.
    LaunchedEffect(currentRoute) {
        if (currentRoute == Screen.Mine.route) {
            CriticalUiProtector.onMineRouteEntered()
        } else {
            CriticalUiProtector.onMineRouteLeft()
        }
    }

    // Only these four routes show the bottom tab bar; any other route, such as the player, hides
    // it.
    val mainTabs = listOf(
        Screen.Discover.route,
        Screen.Playlist.route,
        Screen.Podcast.route,
        Screen.Mine.route
    )
    val isMainTab = currentRoute in mainTabs
    val isPlayerScreen = currentRoute == Screen.Player.route
    // With a song loaded, the mini player shows on Discover or any other non-player route and
    // disappears once the player screen is open. With no song it never shows.
    val showMiniPlayer = viewModel.currentSong != null && !isPlayerScreen

    // These flags are remembered in this composition, so they reset if AppNavigation leaves
    // composition and returns.
    val showQueueSheet = remember { mutableStateOf(false) }
    val showHeadphonePopup = remember { mutableStateOf(false) }
    // Holds the connection value written by the last run of the effect below that ran to
    // completion.
    val lastHeadphoneState = remember { mutableStateOf(false) }

    // Shows the popup for 8 seconds when a headphone becomes connected
    LaunchedEffect(viewModel.isHeadphoneConnected) {
        // The effect is keyed on the connection flag, so a disconnect cancels any running
        // eight-second delay, and this line then hides the popup at once.
        if (!viewModel.isHeadphoneConnected) showHeadphonePopup.value = false
        // A change from false to true shows the popup, waits 8000 ms, hides it and records true. A
        // first composition while already connected also shows it, since the remembered last state
        // starts false.
        if (viewModel.isHeadphoneConnected && !lastHeadphoneState.value) {
            showHeadphonePopup.value = true
            delay(8000L)
            showHeadphonePopup.value = false
        }
        // Skipped when the run is cancelled during the delay; the next run, started by the new
        // flag value, writes it instead.
        lastHeadphoneState.value = viewModel.isHeadphoneConnected
    }

    // A transparent container plus zero content insets means paddingValues carries only the bottom
    // bar's height, with no system-bar insets added.
    Scaffold(
        bottomBar = {
            Column {
                // The Column stacks the mini player above the tab bar when both apply, and the
                // Scaffold measures their combined height into paddingValues.
                if (showMiniPlayer) {
                    MiniPlayer(
                        viewModel,
                        AppNavigationOpenPlayerClick(navController),
                        remember { AppNavigationShowQueueSheetClick(showQueueSheet) }
                    )
                }
                if (isMainTab) {
                    // Receives the current route on each recomposition, so the tab bar is always
                    // given the destination that is actually on the back stack.
                    BottomNavBar(currentRoute, AppNavigationSwitchTabAction(navController))
                }
            }
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        QueueBottomSheet(
            viewModel,
            showQueueSheet.value,
            remember { AppNavigationQueueSheetDismiss(showQueueSheet) }
        )

        // Children are drawn in order, so the dialog and then the headphone popup sit above the
        // NavHost content.
        Box(modifier = Modifier.fillMaxSize()) {
            // The padding keeps screen content from sitting under the mini player and tab bar;
            // Discover is the first route shown.
            NavHost(
                navController = navController,
                startDestination = Screen.Discover.route,
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                builder = AppNavigationRoutesBuilder(viewModel, navController)
            )

            // The dialog stays up for as long as this view-model flag is true. The dismiss request
            // and both buttons get viewModel, and the confirm button also gets navController.
            if (viewModel.showNoPluginDialog) {
                AlertDialog(
                    onDismissRequest = AppNavigationNoPluginDialogDismiss(viewModel),
                    confirmButton = { AppNavigationNoPluginImportButtonContent(viewModel, navController)() },
                    dismissButton = { AppNavigationNoPluginCancelButtonContent(viewModel)() },
                    title = { Text("未导入音源插件") },
                    text = { Text("当前没有可用的音源插件，请先在「我的」中导入 LX 插件。") }
                )
            }

            // Always composed; its visible flag drives the enter and exit animation. Both handlers
            // receive the same flag holder that the connection effect sets.
            Headphone3DPopup(
                visible = showHeadphonePopup.value,
                headphoneType = viewModel.headphoneType,
                onTap = AppNavigationOpenAiAudioEffectClick(navController, showHeadphonePopup),
                onDismiss = remember { AppNavigationHeadphonePopupDismiss(showHeadphonePopup) }
            )
        }
    }
}

/**
 * Full-screen overlay showing an animated emblem, a title with a connection badge, and a button.
 * Tapping the centre column or the button calls onTap, while tapping the dimmed area around them
 * calls onDismiss.
 */
@Composable
private fun Headphone3DPopup(
    visible: Boolean,
    headphoneType: String,
    onTap: () -> Unit,
    onDismiss: () -> Unit
) {
    // On entry it fades in over 500 ms while scaling up from 30% over 700 ms. On exit it fades
    // over 400 ms and shrinks toward 20% over 500 ms.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(500)) + scaleIn(tween(700), initialScale = 0.3f),
        exit = fadeOut(tween(400)) + scaleOut(tween(500), targetScale = 0.2f)
    ) {
        // Created inside AnimatedVisibility, so these loops run only while the popup content is
        // composed, including during its exit animation.
        val infiniteTransition = rememberInfiniteTransition(label = "hp3d")
        // The three rings turn at different speeds: this one makes a full turn every 4000 ms, the
        // middle ring turns backward every 5500 ms, and the inner ring turns every 7000 ms.
        val outerRingRotation = infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart),
            label = "r1"
        )
        val middleRingRotation = infiniteTransition.animateFloat(
            initialValue = 360f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(tween(5500, easing = LinearEasing), RepeatMode.Restart),
            label = "r2"
        )
        val innerRingRotation = infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Restart),
            label = "r3"
        )
        // RepeatMode.Reverse swings the value from 0.75 to 1.25 and back, so one full pulse lasts
        // 3600 ms.
        val pulse = infiniteTransition.animateFloat(
            initialValue = 0.75f,
            targetValue = 1.25f,
            animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Reverse),
            label = "pulse"
        )
        // Measured in radians from 0 to 2π, completing one orbit every 3500 ms.
        val orbitAngle = infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = (Math.PI * 2).toFloat(),
            animationSpec = infiniteRepeatable(tween(3500, easing = LinearEasing), RepeatMode.Restart),
            label = "orbit"
        )
        // Ripple and scan progress both run from 0 to 1 and then restart, every 2500 ms and every
        // 2000 ms respectively.
        val rippleProgress = infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(2500, easing = LinearEasing), RepeatMode.Restart),
            label = "ripple"
        )
        val scanLine = infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart),
            label = "scan"
        )
        // True only for the exact string "bluetooth"; any other type, including an empty one,
        // shows the Wired badge.
        val isBt = headphoneType == "bluetooth"

        // The dimmed backdrop catches taps that land outside the column and dismisses the popup,
        // with no press indication.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.72f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember(onDismiss) { Headphone3DPopupDismissClick(onDismiss) }
                ),
            contentAlignment = Alignment.Center
        ) {
            // This clickable consumes taps on the emblem and text, so those taps call onTap
            // instead of reaching the backdrop's dismiss.
            Column(
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember(onTap) { Headphone3DPopupEnterEffectCenterClick(onTap) }
                    )
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A fixed 280 dp stage with centred layers: rings of 260, 220 and 170 dp, the
                // orbit at 240 dp, the scan at 200 dp and a 100 dp glow in the middle.
                Box(
                    modifier = Modifier.size(280.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Each Canvas receives the State object, not its current value. The State
                    // instance stays the same across frames, so the remember key never changes and
                    // each draw action is built only once.
                    Canvas(
                        modifier = Modifier.fillMaxSize(),
                        onDraw = remember(rippleProgress) {
                            Headphone3DPopupDrawRipplesAction(rippleProgress)
                        }
                    )

                    // Rotation is applied through graphicsLayer from the outer ring State, while
                    // the drawing itself takes the pulse State.
                    Canvas(
                        modifier = Modifier
                            .size(260.dp)
                            .graphicsLayer(
                                remember(outerRingRotation) { Headphone3DPopupOuterRingRotationAction(outerRingRotation) }
                            ),
                        onDraw = remember(pulse) { Headphone3DPopupDrawOuterRingAction(pulse) }
                    )

                    Canvas(
                        modifier = Modifier
                            .size(220.dp)
                            .graphicsLayer(
                                remember(middleRingRotation) { Headphone3DPopupMiddleRingRotationAction(middleRingRotation) }
                            ),
                        onDraw = remember(pulse) { Headphone3DPopupDrawMiddleRingAction(pulse) }
                    )

                    // The inner ring's drawing takes no animated input, so only its layer rotation
                    // moves it.
                    Canvas(
                        modifier = Modifier
                            .size(170.dp)
                            .graphicsLayer(
                                remember(innerRingRotation) { Headphone3DPopupInnerRingRotationAction(innerRingRotation) }
                            ),
                        onDraw = Headphone3DPopupDrawInnerRingAction
                    )

                    // Orbit particles take both the angle and the pulse, so this remember is keyed
                    // on both State objects.
                    Canvas(
                        modifier = Modifier.size(240.dp),
                        onDraw = remember(orbitAngle, pulse) {
                            Headphone3DPopupDrawOrbitParticlesAction(orbitAngle, pulse)
                        }
                    )

                    Canvas(
                        modifier = Modifier.size(200.dp),
                        onDraw = remember(scanLine) { Headphone3DPopupDrawScanLineAction(scanLine) }
                    )

                    // Reading pulse.value here, during composition, makes this box recompose on
                    // every pulse frame. The cyan glow's alpha ranges from 0.135 to 0.225 (0.18 ×
                    // 0.75 to 0.18 × 1.25).
                    Box(
                        modifier = Modifier
                            .size(100.dp)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.radialGradient(
                                    listOf(
                                        CyanPrimary.copy(alpha = 0.18f * pulse.value),
                                        PurpleGlow.copy(alpha = 0.06f),
                                        Color.Transparent
                                    )
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(
                            modifier = Modifier.size(48.dp),
                            onDraw = Headphone3DPopupDrawHeadphoneIconAction
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "3D 耳机模式",
                        color = CyanPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp
                    )
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(CyanPrimary.copy(alpha = 0.25f), PurpleGlow.copy(alpha = 0.18f))
                                )
                            )
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        // The badge colour follows the type: purple for Bluetooth, cyan for Wired.
                        Text(
                            text = if (isBt) "Bluetooth" else "Wired",
                            color = if (isBt) PurpleGlow else CyanPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                Text(
                    text = "已检测到耳机接入 · 双耳独立3D声场渲染已就绪",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 13.sp
                )

                Spacer(Modifier.height(28.dp))

                // Calls the same onTap as the column but keeps the default press indication,
                // giving visible feedback on the button itself.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            brush = Brush.horizontalGradient(
                                listOf(
                                    CyanPrimary.copy(alpha = 0.15f),
                                    PurpleGlow.copy(alpha = 0.12f),
                                    BlueGlow.copy(alpha = 0.1f)
                                )
                            )
                        )
                        .clickable(
                            onClick = remember(onTap) { Headphone3DPopupEnterEffectCenterClick(onTap) }
                        )
                        .padding(horizontal = 32.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "进入音效中心  ›",
                        color = CyanPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                }
            }
        }
    }
}

/**
 * Accent colours are internal, so other files in the module can reuse them.
 */
internal val CyanPrimary = Color(0xFF00E5FF)
internal val PurpleGlow = Color(0xFF8B5CF6)
internal val BlueGlow = Color(0xFF3B82F6)
