package bridano;

/** One queued notification sound; repeatCount is counted down by Playback as it plays. */
final class SoundRequest {
    String path;
    int volume;
    /**
     * Changes while the sound plays, so it no longer holds the queued value.
     */
    int repeatCount;
    int delay;

    SoundRequest(String path, int volume, int repeatCount, int delay) {
        this.path = path;
        this.volume = volume;
        this.repeatCount = repeatCount;
        this.delay = delay;
    }
}
