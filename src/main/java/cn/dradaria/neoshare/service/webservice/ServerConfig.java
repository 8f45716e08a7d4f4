package cn.dradaria.neoshare.service.webservice;

/**
 * Settings of the local web server: the port that it listens on, on the loopback address. The
 * Java system property neoshare.webserver.port overrides the default port.
 */
public class ServerConfig {

    static final int DEFAULT_PORT = 9877;

    private static int port = DEFAULT_PORT;

    static void init() {
        port = Integer.getInteger("neoshare.webserver.port", DEFAULT_PORT);
    }

    static int getPort() {
        return port;
    }
}
