// Stand-in for the service discovery client (com.tencent.discovery.client.ServiceClient). There is no discovery
// service on this machine: an endpoint is found in the system property
// discovery.<service>.<component>.<endpoint> = host:port (for example -Ddiscovery.portal.portal.rpc=localhost:18901),
// read at every look-up. One instance per endpoint, taken as the master; unset means unknown (null).
package com.tencent.discovery.client;

import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.ServiceRole;

public class ServiceClient {

    private static final ServiceClient INSTANCE = new ServiceClient();

    public static ServiceClient getInstance() {
        return INSTANCE;
    }

    public ServiceInfo getServiceInfo(String clusterName, String service, String component, String endpoint,
                                      ServiceRole role) {
        String address = System.getProperty("discovery." + service + "." + component + "." + endpoint);
        int colon = address == null ? -1 : address.lastIndexOf(':');
        if (colon < 0 || role != ServiceRole.MASTER) {
            return null;
        }
        return new ServiceInfo(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1).trim()));
    }
}
