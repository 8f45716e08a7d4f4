/*
 * Holds a single command number, set once in the constructor and read back through getCommand.
 */
package cn.dradaria.neopush.protocol.message;

public class FrameHeader {

    private int command;

    public FrameHeader(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }
}
