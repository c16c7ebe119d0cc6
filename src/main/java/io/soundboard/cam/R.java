package io.soundboard.cam;

/**
 * Resource class without entries.
 */
public final class R {
    private R() {
    }
}
