/*
 * Stand-in for the unserved se.emilsjolander:android-flipview library (see README): how a FlipView
 * reacts when it is pulled past its first or last page.
 */
package se.emilsjolander.flipview;

public enum OverFlipMode {
    GLOW, RUBBER_BAND
}
