/*
 * Edits the stored settings and video list filters, and logs out. Chip rows show the current
 * stored value through collectAsState and save a pick at once. Text fields hold drafts read once
 * from the store and are written only when their Save button is pressed. Every save runs in the
 * screen's scope, and the store's flows then update the chips and anything else that reads them.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.data.VideoEndAction
import com.aldaza.dy.data.VideoListQueryParams
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(store: TokenStore, onLoggedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    val apiHostDraft = remember { mutableStateOf("") }
    val apiSavedHint = remember { mutableStateOf<String?>(null) }
    val minRateDraft = remember { mutableStateOf("") }
    val maxRateDraft = remember { mutableStateOf("") }
    val statusDraft = remember { mutableStateOf("") }
    // The drafts are filled once, so later store emissions never overwrite what the user types.
    LaunchedEffect(store) {
        apiHostDraft.value = store.apiHostFlow.first()
        val q = store.readVideoListQueryParams()
        minRateDraft.value = q.minRate?.toString() ?: ""
        maxRateDraft.value = q.maxRate?.toString() ?: ""
        statusDraft.value = q.status ?: ""
    }
    // Because these start from null, no chip is selected until the store's first value arrives,
    // instead of a default chip showing briefly.
    val endAction by store.videoEndActionFlow.collectAsState(null)
    val columns by store.videoGridColumnsFlow.collectAsState(null)
    val random by store.videoListRandomFlow.collectAsState(null)
    // q starts with every filter null, so the "Any" chips show as selected before the first read.
    val q by store.videoListQueryParamsFlow.collectAsState(VideoListQueryParams())
    // null stands for no filter here, and saving it removes the key in the store.
    val anyYesNo = listOf("Any" to null, "Yes" to true, "No" to false)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        DraftLine("API host:port", apiHostDraft) { scope.launch { saveApiHost(store, apiHostDraft, apiSavedHint) } }
        apiSavedHint.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        ChoiceLine("End action", listOf("Replay" to VideoEndAction.REPLAY_CURRENT, "Next" to VideoEndAction.PLAY_NEXT), endAction) {
            scope.launch { saveVideoEndAction(store, it) }
        }
        // Only 2 to 4 columns are offered, so a stored value outside that range selects no chip.
        ChoiceLine("Grid columns", (2..4).map { "$it" to it }, columns) { scope.launch { saveVideoGridColumns(store, it) } }
        ChoiceLine("Random order", listOf("Off" to false, "On" to true), random) { scope.launch { saveVideoListRandom(store, it) } }
        // Picking "Any" passes null, which removes the stored rate filter.
        ChoiceLine("Rate", listOf("Any" to null) + (0..5).map { "$it" to it }, q.rate) { scope.launch { saveVideoQueryRate(store, it) } }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(minRateDraft.value, { minRateDraft.value = it }, Modifier.weight(1f), label = { Text("Min rate") }, singleLine = true)
            OutlinedTextField(maxRateDraft.value, { maxRateDraft.value = it }, Modifier.weight(1f), label = { Text("Max rate") }, singleLine = true)
            // One button saves both bounds from their text drafts.
            Button({ scope.launch { saveVideoQueryRates(store, minRateDraft, maxRateDraft) } }) { Text("Save") }
        }
        ChoiceLine("Like", anyYesNo, q.isLike) { scope.launch { saveVideoQueryIsLike(store, it) } }
        ChoiceLine("Favor", anyYesNo, q.isFavor) { scope.launch { saveVideoQueryIsFavor(store, it) } }
        // Status is saved exactly as typed, and a blank draft reads back as no filter.
        DraftLine("Status", statusDraft) { scope.launch { saveVideoQueryStatus(store, statusDraft.value) } }
        Button({ scope.launch { logOut(store, onLoggedOut) } }, Modifier.padding(top = 16.dp)) { Text("Log out") }
    }
}

@Composable
private fun DraftLine(label: String, draft: MutableState<String>, onSave: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(draft.value, { draft.value = it }, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        Button(onSave) { Text("Save") }
    }
}

@Composable
private fun <T> ChoiceLine(label: String, options: List<Pair<String, T>>, selected: T?, onPick: (T) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, Modifier.width(96.dp))
        // Options are compared with ==, so the values must be distinct, or several chips light up
        // together.
        options.forEach { (text, value) -> FilterChip(value == selected, { onPick(value) }, { Text(text) }) }
    }
}
