/*
 * Stand-in for the college's schedule web API, which these machines can't reach. A small HTTP
 * server (the JDK's) on 127.0.0.1 that answers the app's eight calls (data.api.ScheduleApi) with
 * the app's own answer models, computing every answer from a timetable data file
 * (stubs/timetable.json): bell times, each group's lessons by weekday, dated changes.
 * It is compiled with the tests, which and the start runner (StartApp) run it in-process.
 */
package ru.elrorel.schedule.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.elrorel.schedule.data.api.models.FreeRoomsResponse
import ru.elrorel.schedule.data.api.models.GroupsResponse
import ru.elrorel.schedule.data.api.models.LessonDto
import ru.elrorel.schedule.data.api.models.RoomLessonDto
import ru.elrorel.schedule.data.api.models.RoomScheduleResponse
import ru.elrorel.schedule.data.api.models.RoomsResponse
import ru.elrorel.schedule.data.api.models.ScheduleResponse
import ru.elrorel.schedule.data.api.models.TeacherLessonDto
import ru.elrorel.schedule.data.api.models.TeacherScheduleResponse
import ru.elrorel.schedule.data.api.models.TeachersResponse
import ru.elrorel.schedule.data.api.models.WeekScheduleResponse

/** One lesson of the timetable, or a dated change of one pair (canceled, or a replacement). */
@Serializable
data class Entry(
    val pair: Int,
    val subject: String = "",
    val teacher: String = "",
    val room: String = "",
    val group: String = "",
    val date: String = "",
    val canceled: Boolean = false
)

/** Bell times ("HH:mm-HH:mm", index = pair number); lessons by group and weekday (MONDAY…). */
@Serializable
data class Timetable(
    val weekdayBells: List<String>,
    val saturdayBells: List<String>,
    val groups: Map<String, Map<String, List<Entry>>>,
    val changes: List<Entry> = emptyList()
) {
    companion object {
        fun load(file: File = File("stubs/timetable.json")): Timetable =
            Json.decodeFromString(serializer(), file.readText())
    }
}

class ScheduleApiStub(@Volatile var timetable: Timetable) {
    private val json = Json { encodeDefaults = true }
    private var server: HttpServer? = null

    /** Starts listening on 127.0.0.1:[port] (0: any free port); returns the API's base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { part ->
                val (key, value) = part.split("=", limit = 2)
                key to URLDecoder.decode(value, "UTF-8")
            }
        val body = try {
            route(exchange.requestURI.path, query) ?: return reply(exchange, 404, error("not found"))
        } catch (e: RuntimeException) { // a missing or malformed argument
            return reply(exchange, 400, error(e.toString()))
        }
        reply(exchange, 200, body)
    }

    private fun error(message: String) = encode(ScheduleResponse.serializer(), ScheduleResponse(error = message))

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(path: String, query: Map<String, String>): String? {
        val date = query["date"]?.let(LocalDate::parse) ?: LocalDate.now()
        return when (path) {
            "/groups" -> encode(GroupsResponse.serializer(), GroupsResponse(timetable.groups.keys.toList()))
            "/schedule" -> encode(ScheduleResponse.serializer(), day(query.getValue("group"), date))
            "/schedule/range" -> {
                val end = LocalDate.parse(query.getValue("end"))
                val days = generateSequence(LocalDate.parse(query.getValue("start"))) { it.plusDays(1) }
                    .takeWhile { !it.isAfter(end) }
                    .map { day(query.getValue("group"), it) }
                encode(WeekScheduleResponse.serializer(), WeekScheduleResponse(days.toList()))
            }
            "/teachers" -> encode(TeachersResponse.serializer(), TeachersResponse(names(query["query"]) { it.teacher }))
            "/teachers/schedule" -> {
                val teacher = query.getValue("teacher")
                val lessons = held(date).filter { it.second.teacher == teacher }.map { (group, lesson) ->
                    TeacherLessonDto(lesson.pairNumber, lesson.time, lesson.subject, group, lesson.room)
                }
                encode(TeacherScheduleResponse.serializer(), TeacherScheduleResponse(teacher, date.toString(), lessons))
            }
            "/rooms" -> encode(RoomsResponse.serializer(), RoomsResponse(names(query["query"]) { it.room }))
            "/rooms/schedule" -> {
                val room = query.getValue("room")
                val lessons = held(date).filter { it.second.room == room }.map { (group, lesson) ->
                    RoomLessonDto(lesson.pairNumber, lesson.time, lesson.subject, group, lesson.teacher)
                }
                encode(RoomScheduleResponse.serializer(), RoomScheduleResponse(room, date.toString(), lessons))
            }
            "/rooms/free" -> {
                val pair = query["pair"]?.toInt() ?: 1
                val busy = held(date).filter { it.second.pairNumber == pair }.map { it.second.room }.toSet()
                val free = names(null) { it.room }.filterNot { it in busy }
                encode(FreeRoomsResponse.serializer(), FreeRoomsResponse(date.toString(), pair, free.size, free))
            }
            else -> null
        }
    }

    private fun <T> encode(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value)

    /** A group's day: the weekday's lessons with that date's changes; Sunday is a day off. */
    private fun day(group: String, date: LocalDate): ScheduleResponse {
        if (date.dayOfWeek == DayOfWeek.SUNDAY) return ScheduleResponse(date.toString(), isWeekend = true)
        val bells = if (date.dayOfWeek == DayOfWeek.SATURDAY) timetable.saturdayBells else timetable.weekdayBells
        val changes = timetable.changes.filter { it.group == group && it.date == date.toString() }
            .associateBy { it.pair }
        val lessons = timetable.groups[group].orEmpty()[date.dayOfWeek.name].orEmpty().associateBy { it.pair }
        return ScheduleResponse(date.toString(), lessons = (lessons.keys + changes.keys).sorted().map { pair ->
            val change = changes[pair]
            val lesson = if (change == null || change.canceled) lessons.getValue(pair) else change
            LessonDto(
                pairNumber = pair,
                time = bells[pair],
                subject = lesson.subject,
                teacher = lesson.teacher,
                room = lesson.room,
                isReplaced = change != null && !change.canceled,
                isCanceled = change?.canceled == true,
                colorClass = when {
                    change == null -> "default"
                    change.canceled -> "canceled"
                    else -> "replaced"
                }
            )
        })
    }

    /** The lessons held on a date in every group, as (group, lesson). */
    private fun held(date: LocalDate) = timetable.groups.keys.flatMap { group ->
        day(group, date).lessons.filterNot { it.isCanceled }.map { group to it }
    }

    /** Every distinct teacher or room that the timetable names, filtered by the query. */
    private fun names(query: String?, name: (Entry) -> String) =
        (timetable.groups.values.flatMap { it.values.flatten() } + timetable.changes)
            .map(name).filter { it.isNotEmpty() }.distinct().sorted()
            .filter { query == null || it.contains(query, ignoreCase = true) }
}
