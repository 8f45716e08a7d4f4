package cn.dradaria.apiserver;

/**
 * Part of the stand-in for the app's content API server: one part's endpoints. A class named
 * cn.dradaria.apiserver.P<n>Endpoints implementing this is installed by ApiServer.start().
 */
public interface Endpoints {

    /** Registers the part's handlers with ApiServer.register. */
    void install();
}
