/*
 * Builds the Compose screen that sends the current song to a connected Arduino and shows a beat
 * pulse, plus helpers for note pitches and for the text sent over the link. ArduinoScreen resends
 * the song line from formatSongForArduino each time currentSong changes, and its buttons hand
 * navigation and stop back to the caller. It also renders TempoPulse, which loops on a coroutine
 * and updates remembered scale and colour state once per beat. The pitch helpers stand apart from
 * the screen: noteToFrequencyArduino turns a note name into hertz.
 */
package com.dradarix.elcabo

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradarix.elcabo.ui.theme.ElCaboTheme
import kotlinx.coroutines.delay
import kotlin.math.pow

fun playTone(frequency: Double, durationMs: Int = 200) {
    playToneCustom(frequency, durationMs)
}

/**
 * Uses equal temperament around A4 = 440 Hz. Input that doesn't fully match one letter, an
 * optional sharp and a single octave digit (such as "C10" or "c4") returns 440.0. Names like "B#"
 * or "E#" pass the regex but aren't in the map, so they fall back to semitone 0 (C).
 */
fun noteToFrequencyArduino(note: String): Double {
    val noteMap = mapOf(
        "C" to 0, "C#" to 1, "D" to 2, "D#" to 3,
        "E" to 4, "F" to 5, "F#" to 6, "G" to 7,
        "G#" to 8, "A" to 9, "A#" to 10, "B" to 11
    )
    val regex = Regex("([A-G]#?)(\\d)")
    val match = regex.matchEntire(note) ?: return 440.0

    val (key, oct) = match.destructured
    val semitone = noteMap[key] ?: 0
    val octNum = oct.toInt()

    // Worked example for "C5": (5 − 4) * 12 + (0 − 9) = 3 semitones, giving 440 * 2^(3/12) ≈
    // 523.25 Hz.
    val semitonesFromA4 = (octNum - 4) * 12 + (semitone - 9)
    return 440.0 * 2.0.pow(semitonesFromA4 / 12.0)
}

@Composable
fun ArduinoScreen(
    modifier: Modifier = Modifier,
    messages: List<String>,
    currentSong: Song,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    sendData: (String) -> Unit,
    hideTempo: MutableState<Boolean>
) {
    var text by remember { mutableStateOf("") }

    // Auto envío al cambiar canción y al entrar al modo
    LaunchedEffect(currentSong) { sendData(formatSongForArduino(currentSong)) }

    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = currentSong.name,
            style = TextStyle(fontSize = 44.sp, lineHeight = 48.sp),
        )
        Spacer(modifier = Modifier.height(26.dp))

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Tempo: ${currentSong.tempo} BPM", fontSize = 32.sp)
                Spacer(modifier = Modifier.height(12.dp))
                Text("Tonos: ${currentSong.tones}", fontSize = 32.sp)
            }
            // The weighted spacer takes the leftover width, which pushes the pulse to the right
            // edge of the row.
            Spacer(modifier = Modifier.weight(1f))
            TempoPulse(currentSong.tempo, currentSong.tones, hideTempo.value)
        }

        Spacer(modifier = Modifier.height(24.dp))

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(onClick = onPrev) { Text("PV") }
            Spacer(modifier = Modifier.width(12.dp))
            Button(onClick = onNext) { Text("NX") }

            Spacer(modifier = Modifier.width(12.dp))
            // Newline-terminated, like the song line, so the receiver can split messages on '\n'.
            Button(onClick = { sendData("STOP\n") }) { Text("SP") }
        }
        Spacer(modifier = Modifier.height(16.dp))
        messages.forEach { Text(it) }
    }
}

@Composable
fun TempoPulse(bpm: Int, tones: List<String>, hide: Boolean) {
    // When hide is true, nothing below is composed, so the remembered state leaves composition and
    // onDispose releases the ToneGenerator. Showing it again starts a fresh beat cycle.
    if (hide) return
    val scale = remember { mutableStateOf(1f) }
    // Integer milliseconds per beat, for example 120 BPM → 500 ms. It expects a positive bpm.
    val beatDuration = 60000L / bpm
    val beatCount = remember { mutableStateOf(0) }
    val bpmColor = remember { mutableStateOf(Color.White) }
    val toneGen = remember { ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME) }
    DisposableEffect(toneGen) { onDispose { toneGen.release() } }

    // Restarts the loop when bpm changes, but beatCount is remembered and keeps counting from
    // where it was.
    LaunchedEffect(bpm) {
        while (true) {
            // The count starts at 0 and is incremented before use, so the first beat shows state
            // 1. The cycle runs 1, 2, 3, 0, giving scales 0.5, 1, 1.3 (red), 0.1.
            beatCount.value = (beatCount.value + 1) % 4

            when (beatCount.value) {
                0 -> {
                    scale.value = 0.1f
                    bpmColor.value = Color.White
                }

                1 -> {
                    scale.value = 0.5f
                    bpmColor.value = Color.White
                }

                2 -> {
                    scale.value = 1f
                    bpmColor.value = Color.White
                }

                3 -> {
                    scale.value = 1.3f
                    bpmColor.value = Color.Red
                }
            }


            delay(beatDuration)
        }
    }

    // graphicsLayer scales only the drawing, so the 80 dp box keeps its layout size even when it
    // is drawn at 1.3× (about 104 dp).
    Box(
        modifier = Modifier
            .size(80.dp)
            .graphicsLayer(scaleX = scale.value, scaleY = scale.value)
            .background(shape = CircleShape, color = bpmColor.value)

    )
}

// Convierte canción a string para Arduino
fun formatSongForArduino(song: Song): String {
    // Example: tempo 120 with tones [G1, D1] gives "120|G1,D1\n". An empty list gives "120|\n".
    val tonesStr = song.tones.joinToString(",")
    return "${song.tempo}|$tonesStr\n"
}

@Preview(showBackground = true)
@Composable
fun ArduinoScreenPreview() {
    val demoSong = Song(name = "Demo Song", tempo = 120, tones = listOf("G1", "B#1", "D1", "G2"))
    ElCaboTheme {
        ArduinoScreen(
            messages = listOf("Enviado: Hola", "Recibido: OK"),
            currentSong = demoSong,
            onPrev = {},
            onNext = {},
            sendData = {},
            hideTempo = remember { mutableStateOf(false) }
        )
    }
}
