/*
 * Shows the widget screen with two tabs: one pins the app's home-screen widgets, and one lets the
 * user pick a rendering preset. Only three pieces of state live here: the open tab, the chosen
 * preset, and the group from the repository. The tab and preset values are passed down as
 * MutableState so the child composables can write them, and the whole LazyColumn rebuilds when
 * they change. Choosing a preset card saves a theme key through the DAO. Each pin button goes
 * through pinWidget, which asks the launcher to place a given provider class.
 */
package ru.elrorel.schedule.ui.screens.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elrorel.schedule.MainActivity
import ru.elrorel.schedule.R
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.data.repository.ScheduleRepository
import ru.elrorel.schedule.domain.models.WidgetPresetItem
import ru.elrorel.schedule.widget.NightViewWidgetProvider
import ru.elrorel.schedule.widget.ScheduleWidgetProvider
import ru.elrorel.schedule.widget.ScheduleWidgetProviderLarge

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WidgetsStudioScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remember keeps one database handle and one repository for the life of this composition, so
    // recomposition does not call getInstance or build a new repository each frame.
    val db = remember { AppDatabase.getInstance(context) }
    val repository = remember { ScheduleRepository(db) }
    // The flow's initial value is the same literal as the fallback below, so the first frame shows
    // that group before the repository emits. The elvis on the next line covers a null emission,
    // and groupToUse is never null.
    val selectedGroup by repository.getSelectedGroup().collectAsState(initial = "ИС1-11")
    val groupToUse = selectedGroup ?: "ИС1-11"

    // The tab index is plain remember, not rememberSaveable, so it resets to 0 (the widgets tab)
    // when the screen leaves composition. TabSelector gets the MutableState itself and writes to
    // it.
    val selectedTabIndex = remember { mutableStateOf(0) }
    
    // The preset list is built once per composition. Cards are matched by id in PresetGrid, so ids
    // must stay distinct: two presets with the same id would both be drawn as selected.
    val designerPresets = remember {
        listOf(
            WidgetPresetItem(
                id = "standby",
                title = "iOS StandBy 16:9",
                category = "Умный дисплей",
                style = "amoled-black",
                layout = "standby",
                previewUrl = "https://schedule.example/api/widget/render.png?style=amoled-black&layout=standby"
            ),
            WidgetPresetItem(
                id = "twinslab",
                title = "Glassmorphism TwinSlab",
                category = "Флагман",
                style = "glassmorphism",
                layout = "twinslab",
                previewUrl = "https://schedule.example/api/widget/render.png?style=glassmorphism&layout=twinslab"
            ),
            WidgetPresetItem(
                id = "rpg",
                title = "RPG Quest Log",
                category = "Геймификация",
                style = "cyberpunk",
                layout = "rpg-quest",
                previewUrl = "https://schedule.example/api/widget/render.png?style=cyberpunk&layout=rpg-quest"
            ),
            WidgetPresetItem(
                id = "island",
                title = "Dynamic Island Pill",
                category = "Компактный",
                style = "amoled-black",
                layout = "dynamic-island",
                previewUrl = "https://schedule.example/api/widget/render.png?style=amoled-black&layout=dynamic-island"
            ),
            WidgetPresetItem(
                id = "tamagotchi",
                title = "Тамаготчи Companion",
                category = "Ретро-питомец",
                style = "paper-light",
                layout = "tamagotchi",
                previewUrl = "https://schedule.example/api/widget/render.png?style=paper-light&layout=tamagotchi"
            ),
            WidgetPresetItem(
                id = "flight",
                title = "Flight Board (Табло)",
                category = "Аэропорт",
                style = "amoled-black",
                layout = "flight-board",
                previewUrl = "https://schedule.example/api/widget/render.png?style=amoled-black&layout=flight-board"
            ),
            WidgetPresetItem(
                id = "music",
                title = "Music Player",
                category = "Плеер пары",
                style = "twilight",
                layout = "music-player",
                previewUrl = "https://schedule.example/api/widget/render.png?style=twilight&layout=music-player"
            ),
            WidgetPresetItem(
                id = "cyber",
                title = "Cyber Telemetry",
                category = "Sci-Fi HUD",
                style = "cyberpunk",
                layout = "cyber-telemetry",
                previewUrl = "https://schedule.example/api/widget/render.png?style=cyberpunk&layout=cyber-telemetry"
            )
        )
    }

    // The selection always starts at the first preset ("standby") and is held only in memory. The
    // saved theme key is never read back here, so the highlighted card on entry may differ from
    // the last stored choice.
    val selectedPreset = remember { mutableStateOf(designerPresets.first()) }

    Scaffold(
        topBar = { LargeTopAppBar(title = { Text("Конструктор Widgets") }) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The tab row is the first lazy item in both tabs, so switching tabs changes only the
            // items after it.
            item {
                TabSelector(selectedTabIndex = selectedTabIndex)
            }

            // Reading selectedTabIndex.value inside the LazyColumn content lambda makes Compose
            // rebuild the item list when a Tab click changes the index.
            if (selectedTabIndex.value == 0) {
                // Tab 1: Native Widgets
                item {
                    // Each native widget card pins its own provider. The group name goes in, but
                    // pinning does not depend on it.
                    AvailableWidgets(context = context, groupName = groupToUse)
                }
            } else {
                // Tab 2: Interactive Rendering Studio
                item {
                    Text(
                        "Студия рендеринга",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
                item {
                    // PresetGrid gets the database and the screen's scope so that a card tap can
                    // store the theme key without blocking composition.
                    PresetGrid(
                        presets = designerPresets,
                        db = db,
                        scope = scope,
                        selectedPreset = selectedPreset
                    )
                }
                item {
                    // Reading selectedPreset.value here means a new selection recomposes this
                    // card, and its heading follows the tapped preset.
                    PresetActions(
                        context = context,
                        selectedGroup = groupToUse,
                        preset = selectedPreset.value
                    )
                }
            }
        }
    }
}

/**
 * Two fixed tabs, with index 0 for widgets and index 1 for the studio. Each Tab's selected flag
 * and onClick work on the same shared state, so the indicator and the screen content always agree.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TabSelector(selectedTabIndex: MutableState<Int>) {
    // The clip rounds the tab row's corners, and surface is used as the container colour so it
    // stands out from the list background.
    SecondaryTabRow(
        selectedTabIndex = selectedTabIndex.value,
        containerColor = MaterialTheme.colorScheme.surface,
        modifier = Modifier.clip(RoundedCornerShape(12.dp))
    ) {
        Tab(
            selected = selectedTabIndex.value == 0,
            onClick = { selectedTabIndex.value = 0 },
            text = { Text("Виджеты рабочего стола", style = MaterialTheme.typography.labelLarge) }
        )
        Tab(
            selected = selectedTabIndex.value == 1,
            onClick = { selectedTabIndex.value = 1 },
            text = { Text("Студия рендеринга (Конструктор)", style = MaterialTheme.typography.labelLarge) }
        )
    }
}

/**
 * Emits three cards in a row with no container of its own, and each card hands a different
 * provider class to pinWidget. The group name is taken as a parameter, but no card reads it.
 */
@Composable
private fun AvailableWidgets(context: Context, groupName: String) {
    Text(
        "Доступные виджеты",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
    // The classic and the larger schedule widgets share one preview drawable. Only the provider
    // class passed to pinWidget differs.
    WidgetCard(
        title = "Расписание (Классическое)",
        description = "Показывает текущие занятия и расписание на день.",
        iconRes = R.drawable.ic_widget_preview_default,
        onPin = {
            pinWidget(context, ScheduleWidgetProvider::class.java)
        }
    )
    WidgetCard(
        title = "Расписание (Заметное)",
        description = "Более выразительный вариант с крупной сеткой уроков.",
        iconRes = R.drawable.ic_widget_preview_default,
        onPin = {
            pinWidget(context, ScheduleWidgetProviderLarge::class.java)
        }
    )
    // This card pins the same NightViewWidgetProvider that the studio's "Добавить рендер" button
    // pins.
    WidgetCard(
        title = "Конструктор NightView",
        description = "Собранное расписание NightView рендерится прямо в ячейке виджета за считанные секунды.",
        iconRes = R.drawable.ic_widget_preview_default,
        onPin = {
            pinWidget(context, NightViewWidgetProvider::class.java)
        }
    )
}

/**
 * Lays the presets out two per row and marks the selected one with a raised colour and a primary
 * border. A tap sets the in-memory selection and starts a database write in the given scope.
 */
@Composable
private fun PresetGrid(
    presets: List<WidgetPresetItem>,
    db: AppDatabase,
    scope: CoroutineScope,
    selectedPreset: MutableState<WidgetPresetItem>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The count of eight in this label is literal text, not presets.size, so it does not
        // change if the list grows or shrinks.
        Text("Выбор стиля отображения (8 эксклюзивных пресетов)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Выбранный стиль автоматически синхронизируется с сервером preview.schedule.example и будет обновлять виджеты на рабочем столе.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // chunked(2) splits the list into rows. The current eight presets give four full rows,
        // while seven would give rows of 2, 2, 2 and 1.
        presets.chunked(2).forEach { rowPresets ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Every card gets weight(1f), so the two cards in a row share the width equally
                // after the 12 dp gap.
                rowPresets.forEach { preset ->
                    val isSelected = selectedPreset.value.id == preset.id
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                // The in-memory selection is set at once, before the launched
                                // write. The highlight therefore moves on tap whether or not the
                                // database write later completes.
                                selectedPreset.value = preset
                                scope.launch {
                                    // The stored key is style and layout joined by a hyphen. For
                                    // example, the "standby" preset stores "amoled-black-standby".
                                    // The write runs in the screen's coroutine scope, so it is
                                    // cancelled if the screen leaves composition first.
                                    db.scheduleDao().setXmlTheme("${preset.style}-${preset.layout}")
                                }
                            },
                        colors = CardDefaults.cardColors(
                            containerColor = if (isSelected) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surface
                        ),
                        shape = RoundedCornerShape(12.dp),
                        border = if (isSelected) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // title is the bold title and is cut to one line. category is the
                            // smaller caption beneath it.
                            Text(preset.title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(preset.category, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            
                            Spacer(Modifier.height(6.dp))
                            // A fixed 100 dp frame keeps all cards the same height, and
                            // ContentScale.Fit scales the image to fit inside it without cropping.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(100.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
                                    .background(Color.Black.copy(alpha = 0.05f)),
                                contentAlignment = Alignment.Center
                            ) {
                                // Every preset shows the same local drawable, so the cards differ
                                // only in title, category and selection styling.
                                Image(
                                    painter = painterResource(id = R.drawable.ic_widget_preview_default),
                                    contentDescription = "Preview",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                }
                // When a row holds a single card, a weighted Spacer fills the other half. In the
                // seven-preset example, the last card then keeps half the row width instead of
                // stretching across all of it.
                if (rowPresets.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The preset is used only for the heading text. The button pins the NightView provider whichever
 * preset is chosen, and any per-preset look comes only from the theme key that PresetGrid stores.
 */
@Composable
private fun PresetActions(
    context: Context,
    selectedGroup: String,
    preset: WidgetPresetItem
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        ),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Действия для стиля \"${preset.title}\"", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f) makes this only button fill the whole row width.
                Button(
                    onClick = {
                        pinWidget(context, NightViewWidgetProvider::class.java)
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_widget_preview_default),
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    Text("Добавить рендер", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * A reusable row with an icon, a title and description, and a pin button. The pin action is passed
 * in as a lambda, so the card itself does not know which provider it adds.
 */
@Composable
private fun WidgetCard(
    title: String,
    description: String,
    iconRes: Int,
    onPin: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        )
    ) {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // The text column takes weight(1f), so it claims the remaining width and the button
            // keeps its natural size at the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Button(onClick = onPin) {
                Text("Рабочий стол")
            }
        }
    }
}

/**
 * Asks the launcher to pin the widget for the given provider class. If the launcher cannot pin
 * widgets, it only shows a longer toast.
 */
private fun pinWidget(context: Context, providerClass: Class<*>) {
    val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)
    val widgetProvider = ComponentName(context, providerClass)
    // When this is false, no request is sent and the user sees only the "not supported" message.
    if (appWidgetManager.isRequestPinAppWidgetSupported) {
        // This intent opens MainActivity and is wrapped below as the success callback, which the
        // system fires after the user agrees to place the widget.
        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent slot
        // for MainActivity. FLAG_IMMUTABLE stops the receiver from changing the wrapped intent.
        val pendingIntent = PendingIntent.getActivity(
            context, 
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The null argument means no extra options bundle goes with the request. The boolean
        // result is not read.
        appWidgetManager.requestPinAppWidget(widgetProvider, null, pendingIntent)
        // The success toast appears as soon as the request goes to the launcher, before the user
        // answers the system's placement dialog.
        Toast.makeText(context, R.string.widget_pin_success, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, R.string.widget_pin_not_supported, Toast.LENGTH_LONG).show()
    }
}
