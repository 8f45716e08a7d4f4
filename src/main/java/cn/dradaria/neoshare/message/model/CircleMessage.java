package cn.dradaria.neoshare.message.model;

/**
 * One message of the circle message list (an application, invitation or notice of a circle).
 */
public class CircleMessage extends NeoMessage {

    public CircleMessage(MessageType type) {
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
