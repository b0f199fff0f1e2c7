// Stand-in for jp.kshoji's MidiEvent (no reachable registry serves it): the JDK's javax.sound.midi does the work.
package jp.kshoji.javax.sound.midi;

public class MidiEvent extends javax.sound.midi.MidiEvent {
    public MidiEvent(javax.sound.midi.MidiMessage message, long tick) {
        super(message, tick);
    }
}
