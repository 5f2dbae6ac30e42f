/*
 * Defines the fixed command frames and single-byte values of the audio protocol, plus two status
 * queries that implementers supply. Every frame is three bytes starting with 0xff. Each
 * initCommand method returns a new array, and the constant fields call those methods once while
 * the interface initializes. AudioConnection sends COMMAND_START or COMMAND_STOP during its
 * handshake.
 */
package com.velraria.protocol;

public interface AudioCommands {
    static byte[] initCommandStart() {
        return new byte[]{(byte) 0xff, 0x01, 0x00};
    }

    static byte[] initCommandStop() {
        return new byte[]{(byte) 0xff, 0x00, 0x00};
    }

    static byte[] initCommandPause() {
        return new byte[]{(byte) 0xff, 0x02, 0x00};
    }

    static byte[] initCommandPing() {
        return new byte[]{(byte) 0xff, 0x03, 0x00};
    }

    static byte[] initCommandQuery() {
        return new byte[]{(byte) 0xff, 0x0D, 0x00};
    }

    static byte[] initCommandSelect() {
        return new byte[]{(byte) 0xff, 0x08, 0x00};
    }

    static byte[] initCommandVolumeUp() {
        return new byte[]{(byte) 0xff, 0x09, 0x00};
    }

    static byte[] initCommandAckC() {
        return new byte[]{(byte) 0xff, 0x0A, 0x00};
    }

    static byte[] initCommandReset() {
        return new byte[]{(byte) 0xff, 0x0B, 0x00};
    }

    static byte[] initCommandSync() {
        return new byte[]{(byte) 0xff, 0x0C, 0x00};
    }
    /**
     * Each constant refers to one array that is built once and shared by every user of that
     * constant.
     */
    byte[] COMMAND_START = initCommandStart();
    byte[] COMMAND_STOP = initCommandStop();
    byte[] COMMAND_PAUSE = initCommandPause();
    byte VALUE_0 = 0x00;
    /**
     * COMMAND_ACK_A and COMMAND_ACK_B hold identical bytes, so a frame that matches one also
     * matches the other.
     */
    byte[] COMMAND_ACK_A = new byte[]{(byte) 0xff, 0x03, 0x01};
    byte[] COMMAND_PING = initCommandPing();
    byte VALUE_1 = 0x01;
    byte[] COMMAND_ACK_B = new byte[]{(byte) 0xff, 0x03, 0x01};
    byte[] COMMAND_SET_LEVEL = new byte[]{(byte) 0xff, 0x0D, 0x02};
    byte VALUE_2 = 0x02;
    byte[] COMMAND_SET_MODE = new byte[]{(byte) 0xff, 0x0D, 0x01};
    byte VALUE_3 = 0x03;
    byte[] COMMAND_QUERY = initCommandQuery();
    byte VALUE_4 = 0x04;
    byte[] COMMAND_SELECT = initCommandSelect();
    byte VALUE_5 = 0x05;
    byte VALUE_6 = 0x06;
    byte VALUE_7 = 0x07;
    byte[] COMMAND_VOLUME_UP = initCommandVolumeUp();
    byte VALUE_8 = 0x08;
    byte[] COMMAND_ACK_C = initCommandAckC();
    byte VALUE_9 = (byte) 0x09;
    byte[] COMMAND_RESET = initCommandReset();
    byte VALUE_10 = (byte) 0x0a;
    byte[] COMMAND_SYNC = initCommandSync();
    byte VALUE_11 = (byte) 0x0b;

    boolean isReady();

    boolean isActive();

    byte VALUE_12 = (byte) 0x0c;
}
