/*
 * Turns the intents the app receives into shared state, and draws a navigation graph that acts on
 * that state once the session is known. follow() writes a pending route, a collection link or a
 * shared Uri into flows. VistillaNav collects those flows along with the session, and
 * LaunchedEffect blocks navigate, select a team or start an upload only when the session is
 * SignedIn, then clear what they used. A screen recording that finishes opens the record screen,
 * and signing out returns to the auth screen.
 */
package com.mimelio.vistilla.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.mimelio.vistilla.R
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.ui.auth.AuthScreen
import com.mimelio.vistilla.ui.components.GlowBackground
import com.mimelio.vistilla.ui.library.LibraryScreen
import com.mimelio.vistilla.ui.notifications.NotificationsScreen
import com.mimelio.vistilla.ui.record.RecordScreen
import com.mimelio.vistilla.ui.search.SearchScreen
import com.mimelio.vistilla.ui.settings.SettingsScreen
import com.mimelio.vistilla.ui.theme.VistillaTheme
import com.mimelio.vistilla.ui.watch.WatchScreen
import com.mimelio.vistilla.service.ScreenRecordService
import com.mimelio.vistilla.service.ScreenRecording
import com.mimelio.vistilla.service.UploadService
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's one activity. It starts on the splash theme, then draws the navigation, and follows
 * the intents the app receives: a reopen on the record screen, a shared video, a collection link.
 */
class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the app theme replaces the splash theme before any content
        // is drawn.
        setTheme(R.style.Theme_Vistilla)
        super.onCreate(savedInstanceState)
        // Handles the launching intent; intents that arrive while the activity exists come through
        // onNewIntent.
        follow(intent)
        setContent {
            // Any stored value other than "dark" or "light" follows the system setting.
            val theme by model.theme.collectAsState()
            // Read so that the accent follows a new session or channel.
            model.session.collectAsState().value
            model.teamId.collectAsState().value
            // When team() returns null there is no accent key.
            VistillaTheme(
                darkTheme = when (theme) {
                    "dark" -> true
                    "light" -> false
                    else -> isSystemInDarkTheme()
                },
                accentKey = model.team()?.first?.accent,
            ) {
                // rememberNavController keeps one controller across recompositions of this
                // content.
                VistillaNav(rememberNavController(), model)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this one, not the launch
        // intent.
        setIntent(intent)
        follow(intent)
    }

    private fun follow(intent: Intent?) {
        intent ?: return
        // An "open" extra such as "record" only queues the route; VistillaNav navigates once
        // signed in.
        intent.getStringExtra("open")?.let { pendingRoute.value = it }
        when (intent.action) {
            // The stream Uri waits in pendingShare until the upload effect below consumes it.
            Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { model.pendingShare.value = it }
            Intent.ACTION_VIEW -> {
                val link = intent.data ?: return
                val team = link.getQueryParameter("team")
                val collection = link.getQueryParameter("collection")
                // Only a link with path exactly "/app" and both parameters counts; for example
                // ?team=a&collection=b queues ("a", "b") and the library route, and any other link
                // is ignored.
                if (link.path == "/app" && team != null && collection != null) {
                    pendingCollection.value = team to collection
                    pendingRoute.value = "library"
                }
            }
        }
    }

    /**
     * These flows belong to the class, not to an activity instance, so they survive recreation and
     * VistillaNav can read them directly.
     */
    companion object {
        /** A route to open once the session is signed in. */
        val pendingRoute = MutableStateFlow<String?>(null)

        /** A collection link's channel and collection ids, for the library to open. */
        val pendingCollection = MutableStateFlow<Pair<String, String>?>(null)
    }
}

@Composable
private fun VistillaNav(nav: NavHostController, model: AppModel) {
    // Each collected value recomposes this function and restarts the effects below that are keyed
    // on it.
    val session by model.session.collectAsState()
    val route by MainActivity.pendingRoute.collectAsState()
    val shared by model.pendingShare.collectAsState()

    // Nothing to route to until the stored session has been checked.
    if (session == AppModel.Session.Checking) {
        GlowBackground(content = centredSpinner)
        return
    }

    // Read when the NavHost is first built; a later sign-out is handled by the last effect, not by
    // this value.
    val start = if (session is AppModel.Session.SignedIn) "library" else "auth"
    NavHost(
        navController = nav,
        startDestination = start,
        modifier = Modifier.fillMaxSize(),
        enterTransition = { slideInHorizontally(tween(320)) { it / 5 } + fadeIn(tween(320)) },
        exitTransition = { fadeOut(tween(200)) },
        popEnterTransition = { fadeIn(tween(250)) },
        popExitTransition = { slideOutHorizontally(tween(280)) { it / 5 } + fadeOut(tween(280)) },
    ) {
        composable("auth") {
            AuthScreen {
                model.refresh()
                // Removing auth from the back stack keeps back from library from returning to
                // sign-in.
                nav.navigate("library") {
                    popUpTo("auth") { inclusive = true }
                }
            }
        }
        composable("library") {
            LibraryScreen(
                model,
                { nav.navigate("watch/$it") },
                { nav.navigate("record") },
                { nav.navigate("settings") },
                { nav.navigate("notifications") },
                { nav.navigate("search") },
            )
        }
        composable("search") {
            // Draws nothing unless the session carries a signed-in user.
            val me = (session as? AppModel.Session.SignedIn)?.me
            if (me != null) {
                val context = LocalContext.current
                SearchScreen(
                    me,
                    { nav.popBackStack() },
                    { id, t -> nav.navigate(if (t != null) "watch/$id?t=$t" else "watch/$id") },
                    { nav.navigate("record") },
                    { nav.navigate("settings") },
                    { nav.navigate("notifications") },
                    {
                        // Opens the tour in whatever handles the URL outside the app.
                        val url = VistillaApp.instance.api.url("/tour")
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    },
                )
            }
        }
        // id is a required path argument; t and c are optional query arguments.
        composable(
            "watch/{id}?t={t}&c={c}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("t") {
                    type = NavType.LongType
                    // A Long argument cannot be null, so -1 stands for no start time.
                    defaultValue = -1L
                },
                navArgument("c") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { entry ->
            val id = entry.arguments!!.getString("id")!!
            // A negative start time means none was given.
            val t = entry.arguments!!.getLong("t").takeIf { it >= 0L }
            // Null when the route had no c parameter.
            val c = entry.arguments!!.getString("c")
            WatchScreen(
                id,
                t,
                { nav.popBackStack() },
                { nav.popBackStack() },
                { nav.navigate("watch/$it") },
                c,
            )
        }
        composable("record") {
            RecordScreen(model) { nav.popBackStack() }
        }
        composable("settings") {
            SettingsScreen(
                model,
                { nav.popBackStack() },
                { nav.navigate("auth") { popUpTo(0) } },
            )
        }
        composable("notifications") {
            NotificationsScreen(
                { nav.popBackStack() },
                { id, t, c ->
                    nav.navigate("watch/$id?t=${t ?: -1L}" + (c?.let { "&c=$it" } ?: ""))
                },
            )
        }
    }

    // Follow a pending deep-link route once the user is signed in.
    LaunchedEffect(route, session) {
        // Because session is a key, a route queued while signed out runs when the session becomes
        // SignedIn.
        val target = route ?: return@LaunchedEffect
        if (session is AppModel.Session.SignedIn) {
            if (target == "library") {
                MainActivity.pendingCollection.value?.first?.let { teamId ->
                    val signedIn = session as AppModel.Session.SignedIn
                    // The linked team is selected only if one of the user's orgs contains it;
                    // otherwise the library opens on the current team.
                    if (signedIn.me.orgs.any { org -> org.teams.any { it.id == teamId } }) {
                        model.selectTeam(teamId)
                    }
                }
                // Skips navigating when library is already showing. Otherwise it is popped back to,
                // or pushed when it is not on the back stack.
                if (nav.currentDestination?.route != "library" && !nav.popBackStack("library", inclusive = false)) {
                    nav.navigate("library") { launchSingleTop = true }
                }
            } else {
                // launchSingleTop stops a second copy when the target is already on top.
                nav.navigate(target) { launchSingleTop = true }
            }
            // Cleared only after navigating, so the route stays pending while the user is not
            // signed in.
            MainActivity.pendingRoute.value = null
        }
    }

    // A finished screen recording opens the record screen.
    val screenRecording by ScreenRecordService.current.collectAsState()
    LaunchedEffect(screenRecording, session) {
        if (screenRecording is ScreenRecording.Finished && session is AppModel.Session.SignedIn) {
            // Already on the record screen, so nothing is pushed.
            if (nav.currentDestination?.route != "record") {
                nav.navigate("record") { launchSingleTop = true }
            }
        }
    }

    // Upload a shared file into the selected team.
    LaunchedEffect(shared, session) {
        val uri = shared ?: return@LaunchedEffect
        if (session !is AppModel.Session.SignedIn) return@LaunchedEffect
        // Without a selected team the Uri stays in pendingShare.
        val (_, team) = model.team() ?: return@LaunchedEffect
        val app = VistillaApp.instance
        app.uploads.start(uri, team.id, null)
        // The upload is queued first, then the service is made sure to run.
        UploadService.ensure(app)
        // Clearing the Uri stops a later run of this effect from starting the same upload again.
        model.pendingShare.value = null
    }

    LaunchedEffect(session) {
        if (session == AppModel.Session.SignedOut) {
            if (nav.currentDestination?.route != "auth") {
                // Going from any screen to auth clears the stack, and the route check keeps auth
                // from being pushed again.
                nav.navigate("auth") { popUpTo(0) }
            }
        }
    }
}
