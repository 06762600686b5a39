/*
 * The app offers two modes from a start menu. One is a metronome that pulses a circle and plays a
 * synthesized tone on each beat of the chosen song; the other sends text lines over Bluetooth to
 * the first paired device and logs traffic in both directions. MainActivity keeps the mode, song
 * index and play flag in Compose state. MetronomeScreen shows the song, and TempoPulse runs the
 * beat loop, calling noteToFrequency and then playToneCustom on every beat. For Bluetooth, connect
 * starts a worker thread that opens the socket, starts a reader thread and drains the outbox; both
 * threads log through report.
 */
package com.dradarix.elcabo

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradarix.elcabo.ui.theme.ElCaboTheme
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

/**
 * The caller owns the song and the play flag. TempoPulse is composed only while isPlaying, so
 * pausing removes it from the composition and cancels its beat loop.
 */
@Composable
fun MetronomeScreen(
    modifier: Modifier = Modifier,
    currentSong: Song,
    isPlaying: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onTogglePlay: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = currentSong.name,
            style = TextStyle(
                fontSize = 44.sp,
                lineHeight = 48.sp
            )
        )

        Spacer(Modifier.height(26.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text("Tempo: ${currentSong.tempo} BPM", fontSize = 32.sp)
                Spacer(Modifier.height(12.dp))
                Text("Tonos: ${currentSong.tones}", fontSize = 32.sp)
            }
            // The weighted spacer takes the leftover width, which pushes the pulse circle to the
            // right edge of the row.
            Spacer(Modifier.weight(1f))
            if (isPlaying) {
                TempoPulse(bpm = currentSong.tempo, tones = currentSong.tones)
            }
        }

        Spacer(Modifier.height(24.dp))

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Button(onClick = onPrev) { Text("|<") }
            Spacer(Modifier.width(12.dp))
            Button(onClick = onNext){ Text(">|") }
            Spacer(Modifier.width(12.dp))
            Button(onClick = onTogglePlay) { Text(if (isPlaying) "Parar" else "Reanudar") }
            Spacer(Modifier.width(12.dp))
            Button(onClick = onBack) { Text("<--") }
        }
    }
}

@Composable
fun TempoPulse(bpm: Int, tones: List<String>) {
    var scale by remember { mutableStateOf(1f) }
    // This is integer division: 120 BPM gives 500 ms per beat and 90 BPM gives 666 ms. A bpm of
    // zero throws ArithmeticException.
    val beatDuration = (60000 / bpm).toLong()

    var beatCount by remember { mutableStateOf(0) }
    var bpmColor by remember { mutableStateOf(Color.White) }

    // A new bpm or tone list cancels the running loop and starts a new one, but beatCount survives
    // through remember. An empty tones list throws on the modulo.
    LaunchedEffect(bpm, tones) {
        while (true) {
            // change note for each beat
            beatCount = (beatCount + 1) % tones.size

            // 1st note should be red and have a bigger size
            if (beatCount == 0) {
                // The counter is incremented before it is read, so the first beat after a start
                // plays tones[1] when there are two or more tones, and the red accent falls on
                // each wrap to index 0. With a single tone, every beat is accented.
                scale = 1.3f
                bpmColor = Color.Red
            } else {
                scale = 1f
                bpmColor = Color.White
            }

            // play sound
            val note = tones[beatCount]
            val freq = noteToFrequency(note)
            // Synthesis and the write happen in the effect's coroutine before the delay, so their
            // running time is added to each beat's period.
            playToneCustom(freq, (beatDuration * 0.9).toInt())

            delay(beatDuration)
        }
    }

    Box(
        modifier = Modifier
            .size(80.dp)
            .graphicsLayer(scaleX = scale, scaleY = scale)
            .background(bpmColor, shape = CircleShape)
    )
}

/**
 * Pitches use equal temperament from A4 = 440 Hz and are then raised three octaves by the factor
 * of 8. For example, A4 gives 3520 Hz, and C5 gives 440 × 2^(3/12) × 8 ≈ 4186 Hz.
 */
fun noteToFrequency(note: String): Double {
    val noteMap = mapOf(
        "C" to 0, "C#" to 1, "D" to 2, "D#" to 3, "E" to 4,
        "F" to 5, "F#" to 6, "G" to 7, "G#" to 8, "A" to 9,
        "A#" to 10, "B" to 11
    )
    // Any input that does not match exactly falls back to plain 440.0 without the ×8. That
    // includes lowercase letters, flats and two-digit octaves.
    val match = Regex("([A-G]#?)(\\d)").matchEntire(note)
        ?: return 440.0
    val (pitch, octaveStr) = match.destructured
    // The regex admits "E#" and "B#", which are not in the map, so they play as C of the same
    // octave.
    val semitone = noteMap[pitch] ?: 0
    val octave = octaveStr.toInt()
    return 440.0 * 2.0.pow(((octave - 4) * 12 + semitone - 9) / 12.0) * 8.0
}

/**
 * The tone is one mono 16-bit buffer made of a sine plus its second and third harmonics. It gets
 * short linear fades, is normalized to full scale and is handed to a fresh AudioTrack.
 */
fun playToneCustom(frequency: Double, durationMs: Int = 400) {
    val sampleRate = 44100
    // At the default 400 ms this gives 44100 × 0.4 = 17640 samples.
    val numSamples = (sampleRate.toDouble() * durationMs / 1000.0).toInt()
    val samples = ShortArray(numSamples)

    // 44100 × 0.005 = 220 samples, so the ramps are clicks-free edges of about 5 ms.
    val fadeSamples = (sampleRate * 0.005).toInt() // 5ms fade-in/out

    for (i in samples.indices) {
        val angle = 2.0 * PI * i * frequency / sampleRate
        // The harmonic weights sum to 1.0, so the raw value stays within ±1 before it is scaled to
        // Short.
        var sample = sin(angle) * 0.6 + sin(2 * angle) * 0.3 + sin(3 * angle) * 0.1

        // fade-in
        if (i < fadeSamples) sample *= i.toDouble() / fadeSamples
        // fade-out
        else if (i > samples.size - fadeSamples) sample *= (samples.size - i).toDouble() / fadeSamples

        samples[i] = (sample * Short.MAX_VALUE).toInt().toShort()
    }

    // normalize to full scale
    val maxSample = samples.maxOf { abs(it.toInt()) }.toDouble()
    if (maxSample > 0) {
        for (i in samples.indices) {
            // Every sample is scaled by the same factor, so the fades keep their shape while the
            // loudest sample reaches Short.MAX_VALUE.
            samples[i] = ((samples[i] / maxSample) * Short.MAX_VALUE).toInt().toShort()
        }
    }

    // The buffer is exactly the sound's size in bytes (two per sample), so the single write below
    // fits in full.
    val track = AudioTrack(
        AudioManager.STREAM_MUSIC,
        sampleRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        samples.size * 2,
        AudioTrack.MODE_STREAM
    )
    // Once the last sample has played, the track lets go of its native resources.
    track.notificationMarkerPosition = samples.size
    // A new track is built on every beat. The marker callback is what releases each one.
    track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
        override fun onMarkerReached(track: AudioTrack) = track.release()
        override fun onPeriodicNotification(track: AudioTrack) {}
    })
    track.write(samples, 0, samples.size)
    track.play()
}

/** The serial port profile of the Bluetooth module that the Arduino sits behind. */
private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

class MainActivity : ComponentActivity() {
    // The Arduino screen reads this snapshot list. It is changed only on the UI thread, through
    // report.
    private val messages = mutableStateListOf<String>()
    // Lines wait here until the connection is up, then go out in order.
    private val outbox = LinkedBlockingQueue<String>()
    // The socket is written on the worker thread and closed on the main thread in onDestroy, so
    // writes must be visible across threads.
    @Volatile private var socket: BluetoothSocket? = null
    private var link: Thread? = null
    // The launcher is registered during construction because the Activity Result API requires
    // registration before the activity starts.
    private val askPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) connect() else report("Error: permiso de Bluetooth denegado")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ElCaboTheme {
                // An empty mode shows the start menu.
                var mode by remember { mutableStateOf("") }
                var songIndex by remember { mutableStateOf(0) }
                var isPlaying by remember { mutableStateOf(true) }
                val hideTempo = remember { mutableStateOf(false) }
                val songs = SongListing.songs
                // Adding songs.size before subtracting keeps the index non-negative: with 5 songs,
                // going back from 0 lands on 4.
                val onPrev = { songIndex = (songIndex + songs.size - 1) % songs.size }
                val onNext = { songIndex = (songIndex + 1) % songs.size }
                Scaffold { padding ->
                    val modifier = Modifier.padding(padding)
                    // In Arduino mode, hideTempo becomes true only when the line sent is exactly
                    // "STOP\n". Any other line clears it.
                    when (mode) {
                        "metronome" -> MetronomeScreen(
                            modifier, songs[songIndex], isPlaying, onPrev, onNext,
                            onTogglePlay = { isPlaying = !isPlaying }, onBack = { mode = "" }
                        )
                        "arduino" -> ArduinoScreen(modifier, messages, songs[songIndex], onPrev, onNext, sendData = {
                            outbox.put(it)
                            hideTempo.value = it == "STOP\n"
                        }, hideTempo)
                        else -> Column(modifier.padding(16.dp)) {
                            Button(onClick = { isPlaying = true; mode = "metronome" }) { Text("Metrónomo") }
                            Button(onClick = { mode = "arduino"; startBluetooth() }) { Text("Arduino") }
                        }
                    }
                }
            }
        }
    }

    // The runtime permission applies from Android 12 (S) onward. Older versions connect straight
    // away.
    private fun startBluetooth() {
        val permission = Manifest.permission.BLUETOOTH_CONNECT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
        ) askPermission.launch(permission) else connect()
    }

    /** Connects to the first paired device, then writes each line of the outbox to it. */
    private fun connect() {
        // Opening the connection and waiting on the queue both block, so the whole exchange runs
        // off the main thread.
        link = thread {
            try {
                val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
                // The early returns log the reason and end the thread without connecting.
                if (adapter?.isEnabled != true) return@thread report("Error: Bluetooth apagado o ausente")
                // The device is whichever bonded device the set yields first, with no check on its
                // name.
                val device = adapter.bondedDevices.firstOrNull()
                    ?: return@thread report("Error: ningún dispositivo emparejado")
                // The socket is published before connect() so that onDestroy can close it and
                // abort a connect that is still blocking.
                val connected = device.createRfcommSocketToServiceRecord(SERIAL_PORT).also { socket = it }
                connected.connect()
                // The reader gets its own thread because the worker blocks on take(). Its failures
                // are swallowed by runCatching, so a dropped link shows up only when the next
                // write fails.
                thread {
                    runCatching { connected.inputStream.bufferedReader().forEachLine { report("Recibido: $it") } }
                }
                while (true) {
                    // take() waits for sendData. Lines queued before the socket opened are sent
                    // first, in FIFO order.
                    val line = outbox.take()
                    connected.outputStream.write(line.toByteArray())
                    report("Enviado: ${line.trimEnd('\n')}")
                }
            } catch (e: Exception) {
                // After destruction, the exceptions caused by close and interrupt are expected and
                // are not logged.
                if (!isDestroyed) report("Error: ${e.message ?: e}")
            }
        }
    }

    // Worker threads call this, so the list update is posted to the UI thread.
    private fun report(line: String) = runOnUiThread { messages += line }

    // Closing the socket breaks the reader's stream and any pending connect. Interrupting the
    // worker wakes it from take().
    override fun onDestroy() {
        super.onDestroy()
        socket?.close()
        link?.interrupt()
    }
}
