// Stand-in for jp.kshoji's Sequence (no reachable registry serves it): hands on to the JDK's javax.sound.midi.Sequence.
package jp.kshoji.javax.sound.midi;

public class Sequence {
    final javax.sound.midi.Sequence sequence;

    public Sequence(float divisionType, int resolution) throws javax.sound.midi.InvalidMidiDataException {
        sequence = new javax.sound.midi.Sequence(divisionType, resolution);
    }

    public Track createTrack() {
        return new Track(sequence.createTrack());
    }
}
