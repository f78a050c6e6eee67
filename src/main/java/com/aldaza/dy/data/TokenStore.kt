/*
 * Keeps the login token, the server host, the player and grid choices and the video list filters
 * in one Preferences DataStore file. Each setting is read as a flow that maps the preference
 * snapshot to a typed value with a default and emits only when that value changes. Each save is a
 * single edit that writes the value, or removes the key when given null, so the reader falls back
 * to its default.
 */
package com.aldaza.dy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The filters sent with every video list request; null means "any". */
data class VideoListQueryParams(
    val rate: Int? = null,
    val minRate: Int? = null,
    val maxRate: Int? = null,
    val isLike: Boolean? = null,
    val isFavor: Boolean? = null,
    val status: String? = null,
)

// DataStore allows one instance per file in a process, so every TokenStore of a file shares it.
private val dataStores = HashMap<File, DataStore<Preferences>>()

/** The login token and the app's settings, kept on the phone. */
class TokenStore(context: Context) {
    private val file = context.preferencesDataStoreFile("dy_settings")
    /**
     * synchronized so that two stores built on different threads cannot both miss the map and
     * create two DataStores for one file.
     */
    private val store = synchronized(dataStores) {
        dataStores.getOrPut(file) { PreferenceDataStoreFactory.create { file } }
    }

    /**
     * distinctUntilChanged matters because store.data emits on every edit of any key; without it,
     * saving the grid columns would re-emit the same token to its collectors.
     */
    private fun <T> flowOf(read: (Preferences) -> T): Flow<T> = store.data.map(read).distinctUntilChanged()

    private suspend fun <T> put(key: Preferences.Key<T>, value: T?) {
        // null removes the key instead of storing a value, so the reader's default applies again
        // (for example, 2 grid columns).
        store.edit { if (value == null) it.remove(key) else it[key] = value }
    }

    val tokenFlow: Flow<String?> = flowOf { it[TOKEN] }
    val apiHostFlow: Flow<String> = flowOf { it[API_HOST] ?: "" }
    /**
     * An absent key, or a name that no constant has, falls back to PLAY_NEXT.
     */
    val videoEndActionFlow: Flow<VideoEndAction> = flowOf { p ->
        VideoEndAction.entries.firstOrNull { it.name == p[END_ACTION] } ?: VideoEndAction.PLAY_NEXT
    }
    val videoGridColumnsFlow: Flow<Int> = flowOf { it[GRID_COLUMNS] ?: 2 }
    val videoListRandomFlow: Flow<Boolean> = flowOf { it[RANDOM] ?: false }
    val videoListQueryParamsFlow: Flow<VideoListQueryParams> = flowOf {
        VideoListQueryParams(
            it[Q_RATE], it[Q_MIN_RATE], it[Q_MAX_RATE], it[Q_LIKE], it[Q_FAVOR],
            it[Q_STATUS]?.takeIf { s -> s.isNotBlank() },
        )
    }

    /**
     * Reads the current filters once, for callers that need a value rather than a stream.
     */
    suspend fun readVideoListQueryParams(): VideoListQueryParams = videoListQueryParamsFlow.first()

    suspend fun saveToken(token: String) = put(TOKEN, token)
    suspend fun clearToken() = put(TOKEN, null)
    suspend fun saveApiServerHostPort(hostPort: String) = put(API_HOST, hostPort)
    suspend fun saveVideoEndAction(action: VideoEndAction) = put(END_ACTION, action.name)
    suspend fun saveVideoGridColumns(n: Int) = put(GRID_COLUMNS, n)
    suspend fun saveVideoListRandom(random: Boolean) = put(RANDOM, random)
    suspend fun saveVideoQueryRate(rate: Int?) = put(Q_RATE, rate)
    suspend fun saveVideoQueryMinRate(rate: Int?) = put(Q_MIN_RATE, rate)
    suspend fun saveVideoQueryMaxRate(rate: Int?) = put(Q_MAX_RATE, rate)
    suspend fun saveVideoQueryIsLike(isLike: Boolean?) = put(Q_LIKE, isLike)
    suspend fun saveVideoQueryIsFavor(isFavor: Boolean?) = put(Q_FAVOR, isFavor)
    /**
     * Unlike the other filter setters, this one takes a non-null string; a blank value works as
     * "any" only through the blank check in the reader.
     */
    suspend fun saveVideoQueryStatus(status: String) = put(Q_STATUS, status)

    /**
     * These key names are the names kept on disk, so renaming one loses the value saved under it.
     */
    private companion object {
        val TOKEN = stringPreferencesKey("token")
        val API_HOST = stringPreferencesKey("api_host")
        val END_ACTION = stringPreferencesKey("video_end_action")
        val GRID_COLUMNS = intPreferencesKey("video_grid_columns")
        val RANDOM = booleanPreferencesKey("video_list_random")
        val Q_RATE = intPreferencesKey("q_rate")
        val Q_MIN_RATE = intPreferencesKey("q_min_rate")
        val Q_MAX_RATE = intPreferencesKey("q_max_rate")
        val Q_LIKE = booleanPreferencesKey("q_like")
        val Q_FAVOR = booleanPreferencesKey("q_favor")
        val Q_STATUS = stringPreferencesKey("q_status")
    }
}
