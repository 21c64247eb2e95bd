package net.mivorio.dev734430.app825240;

/**
 * How tracks are played: streamed by the app's own service from their source.
 */
public enum PlayerType {
    STREAM
}
