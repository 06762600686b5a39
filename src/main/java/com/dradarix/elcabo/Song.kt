/*
 * Holds one song's display name, tempo and list of tone labels.
 */
package com.dradarix.elcabo

data class Song(val name: String, val tempo: Int, val tones: List<String>)
