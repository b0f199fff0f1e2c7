// Stand-in for jp.kshoji's ShortMessage (no reachable registry serves it): the JDK's javax.sound.midi does the work.
package jp.kshoji.javax.sound.midi;

public class ShortMessage extends javax.sound.midi.ShortMessage {
}
