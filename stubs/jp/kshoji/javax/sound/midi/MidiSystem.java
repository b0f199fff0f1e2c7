// Stand-in for jp.kshoji's MidiSystem (no reachable registry serves it): the JDK's MidiSystem writes the Standard MIDI File.
package jp.kshoji.javax.sound.midi;

import java.io.File;
import java.io.IOException;

public class MidiSystem {
    public static int write(Sequence in, int type, File out) throws IOException {
        return javax.sound.midi.MidiSystem.write(in.sequence, type, out);
    }
}
