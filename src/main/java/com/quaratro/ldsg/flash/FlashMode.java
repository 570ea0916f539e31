/*
 * The three states FlashController keeps: steady light, off, or alternating flashing.
 */
package com.quaratro.ldsg.flash;

public enum FlashMode {
    ON, OFF, TOGGLE
}
