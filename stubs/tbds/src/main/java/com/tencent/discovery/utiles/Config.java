// Stand-in for the service discovery client's configuration (com.tencent.discovery.utiles.Config):
// the cluster name comes from the system property discovery.cluster.name (default "local").
package com.tencent.discovery.utiles;

public class Config {

    public static String getClusterName() {
        return System.getProperty("discovery.cluster.name", "local");
    }
}
