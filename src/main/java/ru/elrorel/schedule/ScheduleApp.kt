/*
 * Application class that supplies WorkManager's configuration itself, with every setting left at
 * the builder's default.
 */
package ru.elrorel.schedule

import android.app.Application
import androidx.work.Configuration

/** WorkManager starts on first use with this configuration (no start-up initializer needed). */
class ScheduleApp : Application(), Configuration.Provider {
    /**
     * Built anew on each access.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
