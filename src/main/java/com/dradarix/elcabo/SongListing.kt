/*
 * Supplies a fixed list of thirteen songs, each a Song with a numbered title, a tempo between 100
 * and 320, and four tone labels.
 */
package com.dradarix.elcabo

object SongListing {
    /**
     * Titles carry their position as a prefix, and nothing derives it, so reordering entries means
     * renumbering by hand; repeated tones within one song are allowed.
     */
    val songs : List<Song> = listOf(
        Song("1. Del negociante (Arial Camacho y los Plebes del Rancho)", 180, listOf("G1", "A#1", "D1", "F2")),
        Song("2. Fiamelo (Cecilio G)", 100, listOf("E2", "F#2", "G#2", "F#1")),
        Song("3. Granada (El Cabo)", 170, listOf("E1", "F1", "G1", "A1")),
        Song("4. Fiesta (Joan Manuel Serrat)", 170, listOf("G1", "C2", "D1", "B1")),
        Song("5. Me gustas (Joan Sebastian)", 160, listOf("E1", "B1", "A1", "D2")),
        Song("6. Eres tú (El Cabo)", 140, listOf("C1", "A1", "F2", "G2")),
        Song("7. Pour un flirt (Michel Delpech)", 240, listOf("D1", "B1", "E1", "A2")),
        Song("8. True love will find you in the end (Daniel Johnston)", 210, listOf("G1", "C1", "E1", "A1")),
        Song("9. I'd love you to want me (Lobo)", 280, listOf("G1", "A1", "C1", "D2")),
        Song("10. Suspicious minds (Elvis Prestley)", 180, listOf("G1", "C1", "D1", "B1")),
        Song("11. To be on my side (El Cabo)", 320, listOf("D2", "G2", "D2", "A2")),
        Song("12. Samara (Camarón de la isla)", 180, listOf("A2", "A#1", "C2", "A#1")),
        Song("13. Jesús (Los Planetas)", 220, listOf("C1", "A1", "F1", "G2")),
    )
}
