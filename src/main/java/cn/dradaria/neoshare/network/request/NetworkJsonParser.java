package cn.dradaria.neoshare.network.request;

/**
 * The JSON envelope parser ({@link JsonBaseParser}) under the name the circle topic and circle
 * message list parsers extend.
 */
public abstract class NetworkJsonParser<T> extends JsonBaseParser<T> {
}
