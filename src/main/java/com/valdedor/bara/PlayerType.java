/*
 * The single playing mode, STREAM, which PodcastPreferences also uses as its default.
 */
package com.valdedor.bara;

/**
 * How the audio is played. Stored by name().
 */
enum PlayerType {
    STREAM
}
