package com.welvilio.websocket;

/** One WebSocket frame (RFC 6455 §5.2), by its opcode. */
public final class WebSocketFrame {
    private final int opcode;

    public WebSocketFrame(int opcode) {
        this.opcode = opcode;
    }

    /** A close, ping or pong frame (opcodes 0x8 and up), which carries no message of the app's. */
    public boolean isControl() {
        return (opcode & 0x8) != 0;
    }
}
