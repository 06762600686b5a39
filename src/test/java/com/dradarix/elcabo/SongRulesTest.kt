/*
 * Checks the pitch and line-format rules: metronome notes sound three octaves up, Arduino notes
 * keep their pitch, and a song becomes its tempo, a pipe, comma-joined tones and a newline.
 */
package com.dradarix.elcabo

import org.junit.Assert.assertEquals
import org.junit.Test

class SongRulesTest {
    @Test
    fun metronomeNotesSoundThreeOctavesUpAndUnknownNotesFallBackTo440() {
        // Three octaves up is 2³, so the pitch is multiplied by 8.
        assertEquals(554.37 * 8, noteToFrequency("C#5"), 0.1)
        assertEquals(440.0, noteToFrequency("Bb4"), 0.0)
    }

    @Test
    fun arduinoNotesSoundAtTheirPitch() {
        assertEquals(523.25, noteToFrequencyArduino("C5"), 0.01)
    }

    @Test
    fun songLineIsTempoPipeAndTones() {
        assertEquals("180|G1,A#1,D1,F2\n", formatSongForArduino(SongListing.songs[0]))
        // An empty tone list leaves nothing between the pipe and the newline.
        assertEquals("120|\n", formatSongForArduino(Song("Sin tonos", 120, emptyList())))
    }
}
