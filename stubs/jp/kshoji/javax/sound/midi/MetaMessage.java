// Stand-in for jp.kshoji's MetaMessage (no reachable registry serves it): the JDK's javax.sound.midi does the work.
package jp.kshoji.javax.sound.midi;

public class MetaMessage extends javax.sound.midi.MetaMessage {
}
