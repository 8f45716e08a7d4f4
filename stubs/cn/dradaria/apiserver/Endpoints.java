package cn.dradaria.apiserver;

/**
 * Part of the stand-in for the app's content API server: one group of endpoints. A class of
 * cn.dradaria.apiserver implementing this, listed in ApiServer.ENDPOINTS, is installed by ApiServer.start().
 */
public interface Endpoints {

    /** Registers the group's handlers with ApiServer.register. */
    void install();
}
