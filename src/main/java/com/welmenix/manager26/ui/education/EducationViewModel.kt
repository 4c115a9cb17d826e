/*
 * Keeps the education screen's state in a StateFlow that the UI observes. Choosing a video sets
 * the state at once with the tutorial's default title, then starts a coroutine in viewModelScope
 * that asks the oEmbed service for a title and swaps it in. Title lookups can overlap, so each
 * result is applied only if its video is still selected. The player calls only change the open and
 * error flags.
 */
package com.welmenix.manager26.ui.education

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welmenix.manager26.data.education.EducationCatalog
import com.welmenix.manager26.data.education.EducationTutorial
import com.welmenix.manager26.data.education.YouTubeOEmbedService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EducationViewModel(
    private val oEmbed: YouTubeOEmbedService = YouTubeOEmbedService(),
) : ViewModel() {
    val tutorials: List<EducationTutorial> = EducationCatalog.tutorials

    private val _uiState = MutableStateFlow(
        EducationUiState(
            selectedVideoId = tutorials.first().id,
            videoTitle = tutorials.first().defaultTitle,
        ),
    )
    val uiState: StateFlow<EducationUiState> = _uiState.asStateFlow()

    init {
        // Starts a lookup for the first tutorial, so the initial state can get the fetched title
        // rather than keeping the default title.
        loadTitle(tutorials.first().id, tutorials.first().defaultTitle)
    }

    val selectedTutorial: EducationTutorial?
        get() = tutorials.firstOrNull { it.id == _uiState.value.selectedVideoId }

    /**
     * Passing openPlayer as false changes the selection without showing the player. The error flag
     * is cleared so an earlier failure does not carry over to the new video.
     */
    fun selectVideo(tutorial: EducationTutorial, openPlayer: Boolean = true) {
        _uiState.update {
            it.copy(
                selectedVideoId = tutorial.id,
                videoTitle = tutorial.defaultTitle,
                playerOpen = openPlayer,
                playerError = false,
            )
        }
        loadTitle(tutorial.id, tutorial.defaultTitle)
    }

    fun openPlayer() {
        _uiState.update { it.copy(playerOpen = true, playerError = false) }
    }

    fun closePlayer() {
        _uiState.update { it.copy(playerOpen = false) }
    }

    fun onPlayerError() {
        _uiState.update { it.copy(playerError = true) }
    }

    fun clearPlayerError() {
        _uiState.update { it.copy(playerError = false) }
    }

    private fun loadTitle(videoId: String, fallback: String) {
        viewModelScope.launch {
            // A null result falls back to the catalog title, so the state always gets a non-null
            // title.
            val title = oEmbed.fetchTitle(videoId) ?: fallback
            // Only apply the title if the user has not switched to another video meanwhile.
            _uiState.update { state ->
                if (state.selectedVideoId == videoId) {
                    state.copy(videoTitle = title)
                } else {
                    state
                }
            }
        }
    }
}
