/*
 * Hosts the app's only screen. On every start it makes sure the background replacements check is
 * scheduled and, where the platform requires it, asks for notification permission. It then draws a
 * two-tab layout. The tab index lives in saveable Compose state, and the body shows exactly one of
 * ScheduleScreen or WidgetsStudioScreen above a bottom navigation bar.
 */
package ru.elrorel.schedule

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ru.elrorel.schedule.ui.screens.schedule.ScheduleScreen
import ru.elrorel.schedule.ui.screens.widgets.WidgetsStudioScreen
import ru.elrorel.schedule.worker.ReplacementsSyncWorker

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs on every onCreate, rotations included. Because the work has a unique name,
        // repeat calls never add a second job. The worker repeats about once an hour and only
        // while a network connection is present.
        super.onCreate(savedInstanceState)
        // Проверка замен в фоне; уже поставленная работа остаётся как есть
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            ReplacementsSyncWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ReplacementsSyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
        // Android 13+ shows the worker's notifications only once the user allows them
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // registerForActivityResult has to be called before the activity reaches STARTED,
            // which onCreate satisfies. The callback is empty, so the user's answer is not acted
            // on here.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the chosen tab through rotation and process recreation; 0
                // is the schedule tab and 1 the widgets tab.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                // The Scaffold's padding is applied to the Box so that content stops above the
                // navigation bar.
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            NavigationBarItem(
                                selected = tab == 0,
                                onClick = { tab = 0 },
                                icon = { Icon(Icons.Default.DateRange, contentDescription = null) },
                                label = { Text("Расписание") }
                            )
                            NavigationBarItem(
                                selected = tab == 1,
                                onClick = { tab = 1 },
                                icon = { Icon(Icons.Default.Widgets, contentDescription = null) },
                                label = { Text("Виджеты") }
                            )
                        }
                    }
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        // Only the selected screen is composed. Switching tabs discards the other
                        // screen's remembered UI state, while a model obtained through viewModel()
                        // is held by the activity and survives the switch.
                        if (tab == 0) ScheduleScreen() else WidgetsStudioScreen()
                    }
                }
            }
        }
    }
}
