package ru.elrorel.schedule.data.repository

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun prefetchWeek(
    mondayDate: LocalDate,
    repository: ScheduleRepository,
    groupName: String
): Result<Unit> {
    val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    return try {
        // refreshSchedule returns a failed Result instead of throwing; getOrThrow rethrows it, so
        // coroutineScope cancels the other loads and a single failed day fails the whole week.
        coroutineScope {
            // Запускаем загрузку 6 дней, начиная с понедельника, параллельно
            (0..5).map { dayOffset ->
                val date = mondayDate.plusDays(dayOffset.toLong()).format(dtf)
                async {
                    repository.refreshSchedule(groupName, date).getOrThrow()
                }
            }.awaitAll()
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
