/*
 * Stand-in for afinal's BitmapDisplayConfig (not served by any registry): the display settings
 * handed to a Displayer.
 */
package net.tsz.afinal.bitmap.core;

/**
 * Empty in this stub, unlike afinal's, which carries display settings such as bitmap size and
 * animation.
 */
public class BitmapDisplayConfig {
}
