/*
 * Plain holder for a command's name, its boolean result and a reason string; toString prints all
 * three for logging.
 */
package cn.dradaria.neopush.sdk;

public class CommandMessage {
    private String command;
    private boolean result;
    private String reason;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setReason(String reason ){
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "NeoPushCommandMessage{" +
            "command='" + command + '\'' +
            ", result=" + result +
            ", reason='" + reason + '\'' +
            '}';
    }
}
