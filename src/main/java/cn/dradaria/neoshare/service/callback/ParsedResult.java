package cn.dradaria.neoshare.service.callback;

/**
 * A parsed answer handed on to the screen that asked for it: {@link #getData} is the parsed
 * object.
 */
public class ParsedResult {

    private final Object data;

    public ParsedResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
