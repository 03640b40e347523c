/*
 * Two playback states, playing and paused, with no stopped value.
 */
package tech.quadatec.travelmatechina.Models;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
