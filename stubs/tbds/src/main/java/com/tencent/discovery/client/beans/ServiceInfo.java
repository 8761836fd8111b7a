// Stand-in for the service discovery client's answer (com.tencent.discovery.client.beans.ServiceInfo): where an
// endpoint of a service listens.
package com.tencent.discovery.client.beans;

public class ServiceInfo {

    private final String ip;
    private final int port;

    public ServiceInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
