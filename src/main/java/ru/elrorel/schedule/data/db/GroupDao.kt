/*
 * Room access to the cached group list: a live Flow sorted by name, and a bulk insert.
 */
package ru.elrorel.schedule.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.elrorel.schedule.data.db.entities.GroupEntity

@Dao
interface GroupDao {
    @Query("SELECT * FROM study_groups ORDER BY name")
    fun getAllGroups(): Flow<List<GroupEntity>>

    /**
     * REPLACE on the name key makes re-inserting a server list idempotent. Groups absent from a
     * newer list are not removed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<GroupEntity>)
}
