// Stand-in for jp.kshoji's Track (no reachable registry serves it): hands on to the JDK's javax.sound.midi.Track.
package jp.kshoji.javax.sound.midi;

public class Track {
    final javax.sound.midi.Track track;

    Track(javax.sound.midi.Track track) {
        this.track = track;
    }

    public boolean add(MidiEvent event) {
        return track.add(event);
    }
}
