package cn.dradaria.neoshare.network.request;

/**
 * The JSON envelope parser ({@link JsonBaseParser}) under the name the circle message parser
 * extends.
 */
public abstract class ResponseParser<T> extends JsonBaseParser<T> {
}
