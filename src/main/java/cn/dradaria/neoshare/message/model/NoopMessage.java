package cn.dradaria.neoshare.message.model;

/**
 * A message that only carries its type and count (such as the new-feed count): it shows nothing
 * and does nothing when it is prepared, executed or released.
 */
public class NoopMessage extends NeoMessage {

    public NoopMessage(MessageType type) {
        super(type);
    }

    @Override
    public void prepare() {
    }

    @Override
    public void execute() {
    }

    @Override
    public void release() {
    }
}
