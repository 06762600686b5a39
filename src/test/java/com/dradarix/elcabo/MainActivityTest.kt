/*
 * Drives MainActivity under Robolectric through its metronome and Arduino modes, checking the
 * tones played, the Bluetooth lines sent and the screens shown. ToneShadow stands in for
 * AudioTrack.write and records each tone and its track in shared lists. turnBluetoothOn empties
 * those lists before every test, grants BLUETOOTH_CONNECT and enables the adapter. The helpers
 * lean on the Compose rule's waiting and clock: expectSent reads the socket output in order, and
 * pulseTurnsRed advances time and scans drawn frames.
 */
package com.dradarix.elcabo

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioTrack
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBluetoothDevice

/** Keeps the tones that playToneCustom writes, and the tracks it writes them to, which Robolectric's own shadow does not see. */
@Implements(AudioTrack::class)
class ToneShadow : ShadowAudioTrack() {
    /**
     * The AudioTrack behind this shadow, recorded with each write so a test can reach the track
     * that played a tone.
     */
    @RealObject lateinit var track: AudioTrack

    @Implementation
    fun write(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int): Int {
        // copyOfRange copies only the written slice, so later changes to the caller's buffer leave
        // the recorded tone as it was.
        tones += audioData.copyOfRange(offsetInShorts, offsetInShorts + sizeInShorts)
        tracks += track
        // Reports every requested short as written, so the caller sees a full write.
        return sizeInShorts
    }

    companion object {
        /**
         * These lists belong to the companion, so they are shared by all tracks and outlive a
         * single test; each test clears them first.
         */
        val tones = mutableListOf<ShortArray>()
        val tracks = mutableListOf<AudioTrack>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToneShadow::class])
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looks the adapter up again on every use, from whichever activity the rule holds at that
     * moment.
     */
    private val adapter get() = shadowOf(rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter)

    @Before
    fun turnBluetoothOn() {
        ToneShadow.tones.clear()
        ToneShadow.tracks.clear()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.setEnabled(true)
    }

    /**
     * Counts upward zero crossings, one per cycle, and scales by samples per second over sample
     * count. For example, 4410 samples with 44 crossings give 44 × 44100 / 4410 = 440 Hz.
     */
    private fun frequencyOf(tone: ShortArray) =
        (1 until tone.size).count { tone[it - 1] < 0 && tone[it] >= 0 } * 44100.0 / tone.size

    private fun show(text: String) = rule.onNodeWithText(text).assertExists()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun expectSent(sink: InputStream, line: String) {
        // Waits up to ten seconds for the whole line. readNBytes then consumes exactly that many
        // bytes, so consecutive calls check the lines in the order they were sent.
        rule.waitUntil(10_000) { sink.available() >= line.length }
        assertEquals(line, String(sink.readNBytes(line.length)))
    }

    /** Draws the window every half second, a little more than four beats at 100 BPM, and looks for the red beat. */
    private fun pulseTurnsRed() = (1..5).any {
        rule.mainClock.advanceTimeBy(500)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The decor view is drawn on the UI thread, and only an exact Color.RED pixel counts as
        // the red beat.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val pixels = IntArray(view.width * view.height)
        bitmap.getPixels(pixels, 0, view.width, 0, 0, view.width, view.height)
        Color.RED in pixels
    }

    @Test
    fun metronomePlaysTheSongUntilStopped() {
        rule.onNodeWithText("Metrónomo").performClick()
        show(SongListing.songs[0].name)
        show("Tempo: 180 BPM")
        show("Tonos: [G1, A#1, D1, F2]")
        // The first beat plays the second tone, A#1, three octaves up.
        assertEquals(noteToFrequency("A#1"), frequencyOf(ToneShadow.tones.first()), 5.0)
        // The device tells the track that its last sample has played, and the track is let go.
        AudioTrack::class.java.getDeclaredMethod(
            "postEventFromNative", Any::class.java, Int::class.java, Int::class.java, Int::class.java, Any::class.java
        ).apply { isAccessible = true }.invoke(null, WeakReference(ToneShadow.tracks.first()), 3, 0, 0, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the main looper handles the end event, the released track reports
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ToneShadow.tracks.first().state)

        rule.onNodeWithText(">|").performClick()
        show(SongListing.songs[1].name)
        var played = ToneShadow.tones.size
        // At 100 BPM a beat lasts 600 ms, so 1800 ms of clock time should add three tones.
        rule.mainClock.advanceTimeBy(1800)
        assertEquals(played + 3, ToneShadow.tones.size)
        rule.onNodeWithText("Parar").performClick()
        show("Reanudar")
        played = ToneShadow.tones.size
        // After Parar, the same 1800 ms must add no tones.
        rule.mainClock.advanceTimeBy(1800)
        assertEquals(played, ToneShadow.tones.size)

        rule.onNodeWithText("<--").performClick()
        show("Metrónomo")
        show("Arduino")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h800dp")
    fun arduinoModeSendsSongsAndStopOverBluetooth() {
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        adapter.setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))

        rule.onNodeWithText("Arduino").performClick()
        // Opening Arduino mode sends the first song at once, and NX then sends the next one.
        expectSent(socket.outputStreamSink, "180|G1,A#1,D1,F2\n")
        rule.onNodeWithText("NX").performClick()
        expectSent(socket.outputStreamSink, "100|E2,F#2,G#2,F#1\n")
        assertTrue(pulseTurnsRed())
        rule.onNodeWithText("SP").performClick()
        expectSent(socket.outputStreamSink, "STOP\n")
        // After SP, none of the five frames may show the red beat.
        assertFalse(pulseTurnsRed())
        waitFor("Enviado: STOP")

        // Feeds bytes into the socket's input, as the remote side would when it replies.
        socket.inputStreamFeeder.write("OK\n".toByteArray())
        waitFor("Recibido: OK")
    }

    @Test
    fun arduinoModeShowsAnErrorWhenNothingIsPaired() {
        rule.onNodeWithText("Arduino").performClick()
        // No bonded devices are set in this test, so the connection fails while the song list
        // still shows.
        waitFor("Error: ningún dispositivo emparejado")
        show(SongListing.songs[0].name)
    }

    @Test
    fun previewShowsItsMessages() {
        // Replaces the activity's content with the preview composable, which supplies its own
        // sample song and messages.
        rule.runOnUiThread { rule.activity.setContent { ArduinoScreenPreview() } }
        show("Demo Song")
        show("Enviado: Hola")
        show("Recibido: OK")
    }
}
