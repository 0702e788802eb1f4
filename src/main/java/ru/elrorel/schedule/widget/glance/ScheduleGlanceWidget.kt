/*
 * Builds a home-screen widget that shows where the day's lessons stand for the group saved in
 * preferences. provideGlance reads that group and today's lessons through the Room DAO, maps each
 * row to a LessonItem, and passes the list to TimeTableCalculator with the current time and two
 * day flags. The CurrentPairState it gets back and the group name are passed once into
 * GlanceContent, which only renders them. The card has a header row with the group and the
 * remaining-time text, and a body picked by the state type.
 */
package ru.elrorel.schedule.widget.glance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import ru.elrorel.schedule.MainActivity
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.domain.TimeTableCalculator
import ru.elrorel.schedule.domain.models.CurrentPairState
import ru.elrorel.schedule.domain.models.LessonItem
import ru.elrorel.schedule.domain.models.PairStateType

/**
 * The widget holds no fields. Every render rebuilds its data from the database and the system
 * clock inside provideGlance.
 */
class ScheduleGlanceWidget : GlanceAppWidget() {

    /**
     * All loading and time calculation happen before provideContent. The composable therefore
     * receives a fixed snapshot, and nothing inside GlanceContent reads the clock again.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Загружаем данные из Room напрямую
        val db = AppDatabase.getInstance(context)
        val dao = db.scheduleDao()

        // When no group preference is stored, the placeholder string becomes the group value. It
        // is shown in the header and is also the key for the lesson query below.
        val group = dao.getPreference("pref_selected_group") ?: "Группа не выбрана"
        // The pattern gives a zero-padded four-digit year, two-digit month and two-digit day
        // joined by hyphens. The lesson query is matched on this string, so it must use the same
        // format that lesson dates are stored in.
        val todayStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

        // The query is keyed by both group and date. An empty result gives an empty lessons list
        // and sets the weekend flag below to false.
        val entities = dao.getLessonsForDateSync(group, todayStr)
        // This is a field-for-field copy into the domain model, so the calculator and the UI never
        // touch database entities.
        val lessons = entities.map {
            LessonItem(
                pairNumber = it.pairNumber,
                time = it.time,
                subject = it.subject,
                teacher = it.teacher,
                room = it.room,
                isReplaced = it.isReplaced,
                isCanceled = it.isCanceled,
                colorClass = it.colorClass
            )
        }

        // The Saturday flag comes from today's day of week. The weekend flag is read only from the
        // first returned row, and it falls back to false when the day has no rows.
        val pairState = TimeTableCalculator.calculateCurrentState(
            lessons,
            LocalTime.now(),
            LocalDate.now().dayOfWeek == DayOfWeek.SATURDAY,
            entities.firstOrNull()?.isWeekend ?: false
        )

        // The group and state captured above are handed to the composable as plain parameters.
        provideContent { GlanceContent(context, group, pairState) }
    }

    @Composable
    private fun GlanceContent(context: Context, group: String, pairState: CurrentPairState) {
        // These colours are shared by the header and several branches. The per-state heading
        // colours are written inline in each branch instead.
        val bgColor = Color(0xFF1E1E2E)
        val primaryColor = Color(0xFF89B4FA)
        val textColor = Color(0xFFFFFFFF)
        val secondaryColor = Color(0xFFA6ADC8)
        val replacementColor = Color(0xFFFAB387)

        // The whole card is the click target and opens MainActivity with an empty parameter set.
        // Padding comes after the background, so the background fills the card and the content
        // sits 14dp inside it.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(bgColor))
                .cornerRadius(20.dp)
                .padding(14.dp)
                .clickable(actionStartActivity<MainActivity>(actionParametersOf())),
        ) {
            // The column stacks the fixed-height header above the body, which takes the remaining
            // space.
            Column(modifier = GlanceModifier.fillMaxSize()) {
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = group,
                        style = TextStyle(
                            color = ColorProvider(primaryColor),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    // This weighted spacer takes up the leftover width, which pins the
                    // remaining-time text to the right edge.
                    Spacer(modifier = GlanceModifier.defaultWeight())
                    // The text is shown as the calculator produced it, in every state.
                    Text(
                        text = pairState.timeRemainingText,
                        style = TextStyle(
                            color = ColorProvider(secondaryColor),
                            fontSize = 12.sp,
                        ),
                    )
                }
                // defaultWeight lets the body fill all the height left under the header. Each
                // branch fills this box.
                Box(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                    // This when is a statement, so any state type not listed here leaves the body
                    // empty.
                    when (pairState.type) {
                        // A window in the day (no lesson in the running pair) shows nothing here.
                        PairStateType.IN_PAIR -> pairState.currentLesson?.let { lesson ->
                            Column(modifier = GlanceModifier.fillMaxSize()) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The heading joins the pair number and the time string as
                                    // stored, for example pair 3 becomes "Пара 3 • " followed by
                                    // that lesson's time.
                                    Text(
                                        text = "Пара ${lesson.pairNumber} • ${lesson.time}",
                                        style = TextStyle(
                                            color = ColorProvider(Color(0xFFA6E3A1)),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold,
                                        ),
                                    )
                                    // The replacement badge and its 6dp gap appear only for
                                    // replaced lessons. Otherwise the heading stands alone in the
                                    // row.
                                    if (lesson.isReplaced) {
                                        Spacer(modifier = GlanceModifier.width(6.dp))
                                        Text(
                                            text = "🔄 Замена",
                                            style = TextStyle(
                                                color = ColorProvider(replacementColor),
                                                fontSize = 10.sp,
                                            ),
                                        )
                                    }
                                }
                                Spacer(modifier = GlanceModifier.height(4.dp))
                                // maxLines = 1 cuts a long subject to one line so that room and
                                // teacher stay visible.
                                Text(
                                    text = lesson.subject,
                                    style = TextStyle(
                                        color = ColorProvider(textColor),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                    maxLines = 1,
                                )
                                Spacer(modifier = GlanceModifier.height(2.dp))
                                Row {
                                    // The room is always prefixed with "Каб.", so an empty room
                                    // value still shows the prefix.
                                    Text(
                                        text = "Каб. ${lesson.room}",
                                        style = TextStyle(
                                            color = ColorProvider(Color(0xFFF9E2AF)),
                                            fontSize = 12.sp,
                                        ),
                                    )
                                    Spacer(modifier = GlanceModifier.width(8.dp))
                                    // The teacher name is also limited to one line, so it shares
                                    // the row with the room without wrapping.
                                    Text(
                                        text = lesson.teacher,
                                        style = TextStyle(
                                            color = ColorProvider(Color(0xFFBAC2DE)),
                                            fontSize = 12.sp,
                                        ),
                                        maxLines = 1,
                                    )
                                }
                            }
                        }

                        // During a break the body shows the heading and then the subject of the
                        // next lesson.
                        PairStateType.BREAK -> {
                            Column(modifier = GlanceModifier.fillMaxSize()) {
                                Text("📋 Перерыв", style = TextStyle(color = ColorProvider(Color(0xFFFFCC80)), fontSize = 12.sp, fontWeight = FontWeight.Bold))
                                Spacer(modifier = GlanceModifier.height(6.dp))
                                // orEmpty turns a missing next lesson into an empty line under the
                                // heading, rather than failing.
                                Text(pairState.nextLesson?.subject.orEmpty(), style = TextStyle(color = ColorProvider(textColor), fontSize = 14.sp, fontWeight = FontWeight.Medium), maxLines = 1)
                            }
                        }

                        // Before the first pair the layout matches the break branch; only the
                        // heading text and colour differ.
                        PairStateType.BEFORE_LESSONS -> {
                            Column(modifier = GlanceModifier.fillMaxSize()) {
                                Text("🌙 До пары", style = TextStyle(color = ColorProvider(Color(0xFF81D4FA)), fontSize = 12.sp, fontWeight = FontWeight.Bold))
                                Spacer(modifier = GlanceModifier.height(6.dp))
                                Text(pairState.nextLesson?.subject.orEmpty(), style = TextStyle(color = ColorProvider(textColor), fontSize = 14.sp, fontWeight = FontWeight.Medium), maxLines = 1)
                            }
                        }

                        PairStateType.DAY_ENDED -> {
                            // Copying the value to a local val lets the compiler smart-cast it to
                            // non-null inside the if branch.
                            val next = pairState.nextLesson
                            // A null next pair means the day is over.
                            if (next != null) {
                                Column(modifier = GlanceModifier.fillMaxSize()) {
                                    Text("▶️ Следующая пара", style = TextStyle(color = ColorProvider(Color(0xFFA5D6A7)), fontSize = 12.sp, fontWeight = FontWeight.Bold))
                                    Spacer(modifier = GlanceModifier.height(6.dp))
                                    // next is known to be non-null here, so its subject is read
                                    // directly.
                                    Text(next.subject, style = TextStyle(color = ColorProvider(textColor), fontSize = 14.sp, fontWeight = FontWeight.Medium), maxLines = 1)
                                }
                            } else {
                                Column(modifier = GlanceModifier.fillMaxSize()) {
                                    // Equal weighted spacers above and below the message centre it
                                    // vertically in the body.
                                    Spacer(modifier = GlanceModifier.defaultWeight())
                                    Text("🌙 Пар больше нет", style = TextStyle(color = ColorProvider(Color(0xFFB39DDB)), fontSize = 13.sp, fontWeight = FontWeight.Medium))
                                    Spacer(modifier = GlanceModifier.defaultWeight())
                                }
                            }
                        }

                        PairStateType.WEEKEND -> {
                            Column(modifier = GlanceModifier.fillMaxSize()) {
                                // The weekend message is fixed text and does not depend on the
                                // lessons list.
                                Text("🎉 Пар нет", style = TextStyle(color = ColorProvider(Color(0xFF66BB6A)), fontSize = 13.sp, fontWeight = FontWeight.Medium))
                                Text("Отдыхайте! 😴", style = TextStyle(color = ColorProvider(Color(0xFF9E9E9E)), fontSize = 11.sp))
                            }
                        }
                    }
                }
            }
        }
    }
}
