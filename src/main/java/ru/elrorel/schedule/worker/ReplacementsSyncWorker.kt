/*
 * Checks the schedule site for replaced and canceled lessons of the selected group today and
 * tomorrow, posts a local notification when the site shows more changed lessons than the offline
 * cache, and rewrites that cache. doWork reads the group and the notification switch from the
 * database, fetches each date through the API, compares counts with the cached lessons, then calls
 * sendNotification before replacing that date's rows. The cache is the only state kept between
 * runs, and it keeps a later run silent once the same changes are stored.
 */
package ru.elrorel.schedule.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elrorel.schedule.MainActivity
import ru.elrorel.schedule.R
import ru.elrorel.schedule.data.api.RetrofitClient
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.data.db.entities.LessonEntity

/**
 * Фоновый воркер на WorkManager для отправки локальных уведомлений
 * об изменениях в замене расписания на сегодня и завтра.
 */
class ReplacementsSyncWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * CHANNEL_ID is used both to register the channel and to build the notification, so both uses
     * must name the same channel.
     */
    companion object {
        const val WORK_NAME = "ReplacementsPeriodicSyncWorker"
        const val CHANNEL_ID = "channel_ygk_replacements"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(context)
        val dao = db.scheduleDao()

        // Без выбранной группы нечего проверять; также учитываем ползунок уведомлений в настройках
        val selectedGroup = dao.getPreference("pref_selected_group") ?: return@withContext Result.success()
        val isNotificationsEnabledPref = dao.getPreference("pref_notifications_enabled")
        // A missing preference counts as enabled. A stored value enables notifications only if it
        // reads "true", ignoring case, and any other text turns them off.
        val isEnabled = isNotificationsEnabledPref?.toBoolean() ?: true
        if (!isEnabled) return@withContext Result.success()

        // Any exception from the network or database, on either date, ends the run with retry. A
        // date synced before the failure keeps its new cache, so the retry notifies for it again
        // only if the site has added more changes.
        try {
            val api = RetrofitClient.apiService
            val today = LocalDate.now()
            val tomorrow = today.plusDays(1)

            // Отслеживаем и уведомляем для этих дат
            val targetDates = listOf(
                today.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                tomorrow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            )

            for (dateStr in targetDates) {
                // Запрашиваем актуальную свежую замену с сайта
                val remoteSchedule = api.getSchedule(selectedGroup, dateStr)
                // Weekend or empty days neither notify nor touch the cache.
                if (remoteSchedule.isWeekend || remoteSchedule.lessons.isEmpty()) continue

                // The cache for a date is refreshed only inside this branch. A day whose changes
                // are all withdrawn on the site keeps its old cached rows.
                val remoteChanges = remoteSchedule.lessons.filter { it.isReplaced || it.isCanceled }
                if (remoteChanges.isNotEmpty()) {
                    // Смотрим, сколько изменений было в нашей локальной БД до синхронизации
                    val localLessons = dao.getLessonsForDateSync(selectedGroup, dateStr)
                    // Only counts are compared, not which lessons changed. With 1 cached change
                    // and 3 on the site, the notification reports 3. With 2 cached and 2 remote it
                    // stays silent, even if different lessons changed.
                    val localChangesCount = localLessons.count { it.isReplaced || it.isCanceled }

                    // Если изменений на сайте стало БОЛЬШЕ, чем было в нашей базе — отправляем уведомление!
                    if (remoteChanges.size > localChangesCount) {
                        sendNotification(selectedGroup, dateStr, remoteChanges.size)
                    }
                    
                    // Синхронизируем расписание в Offline Cache
                    val entities = remoteSchedule.lessons.map { dto ->
                        LessonEntity(
                            groupName = selectedGroup,
                            date = dateStr,
                            pairNumber = dto.pairNumber,
                            time = dto.time,
                            subject = dto.subject,
                            teacher = dto.teacher,
                            room = dto.room,
                            isReplaced = dto.isReplaced,
                            isCanceled = dto.isCanceled,
                            colorClass = dto.colorClass,
                            isFavorite = false
                        )
                    }
                    // Delete and insert run in one transaction, so the date is not left without
                    // lessons if the insert fails.
                    db.withTransaction {
                        dao.deleteLessonsForDate(selectedGroup, dateStr)
                        dao.insertLessons(entities)
                    }
                }
            }

            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    private fun sendNotification(group: String, dateStr: String, changesCount: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Создаем Оповещательный канал для Android 8.0+
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_replacements),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.notif_channel_replacements_desc)
            enableVibration(true)
        }
        // Registering an existing channel ID does not add a second channel, so this can run before
        // every notification.
        notificationManager.createNotificationChannel(channel)

        // Интент для быстрого возврата в приложение при нажатии на уведомление
        val intent = Intent(context, MainActivity::class.java).apply {
            // These flags start the main activity in a fresh task and clear the activities that
            // were open.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = context.getString(R.string.notif_replacement_title, group)
        val text = "Обнаружено изменений: $changesCount. Нажмите для просмотра расписания на $dateStr."

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_schedule)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Отправляем уведомление; при отсутствии разрешения показ молча пропускается
        try {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            // The ID comes from the date string. A new count for the same date replaces the
            // earlier notification, while today and tomorrow show as separate notifications.
            notificationManagerCompat.notify(dateStr.hashCode(), notification)
        } catch (se: SecurityException) {
            // В Android 13+ требует разрешения POST_NOTIFICATIONS во время выполнения
        }
    }
}
