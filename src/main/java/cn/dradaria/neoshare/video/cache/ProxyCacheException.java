package cn.dradaria.neoshare.video.cache;

/**
 * A failure of the video proxy cache: the cache file or the source could not be used.
 */
public class ProxyCacheException extends Exception {

    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
