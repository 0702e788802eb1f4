/*
 * Declares the schedule endpoints as Retrofit suspend calls whose JSON bodies decode into the
 * response models. The paths have no leading slash, so each one resolves under the base URL's own
 * path. A call throws HttpException on a non-2xx status and IOException when the network fails, so
 * callers have to catch both.
 */
package ru.elrorel.schedule.data.api

import retrofit2.http.GET
import retrofit2.http.Query
import ru.elrorel.schedule.data.api.models.FreeRoomsResponse
import ru.elrorel.schedule.data.api.models.GroupsResponse
import ru.elrorel.schedule.data.api.models.RoomScheduleResponse
import ru.elrorel.schedule.data.api.models.RoomsResponse
import ru.elrorel.schedule.data.api.models.ScheduleResponse
import ru.elrorel.schedule.data.api.models.TeacherScheduleResponse
import ru.elrorel.schedule.data.api.models.TeachersResponse
import ru.elrorel.schedule.data.api.models.WeekScheduleResponse

/**
 * The schedule web API. Dates are "yyyy-MM-dd"; a null argument is left out of the request.
 */
interface ScheduleApi {
    @GET("groups")
    suspend fun getGroups(): GroupsResponse

    @GET("schedule")
    suspend fun getSchedule(@Query("group") group: String, @Query("date") date: String): ScheduleResponse

    /**
     * Both bounds use the same date format as the single-day call.
     */
    @GET("schedule/range")
    suspend fun getWeekScheduleRange(
        @Query("group") group: String,
        @Query("start") start: String,
        @Query("end") end: String
    ): WeekScheduleResponse

    @GET("teachers")
    suspend fun getTeachers(@Query("query") query: String?): TeachersResponse

    @GET("teachers/schedule")
    suspend fun getTeacherSchedule(
        @Query("teacher") teacher: String,
        @Query("date") date: String?
    ): TeacherScheduleResponse

    @GET("rooms")
    suspend fun getRooms(@Query("query") query: String?): RoomsResponse

    @GET("rooms/schedule")
    suspend fun getRoomSchedule(@Query("room") room: String, @Query("date") date: String?): RoomScheduleResponse

    /**
     * Either filter can be left out on its own by passing null; pair is sent as its decimal
     * number.
     */
    @GET("rooms/free")
    suspend fun getFreeRooms(@Query("date") date: String?, @Query("pair") pair: Int?): FreeRoomsResponse
}
