// Stand-in for the service discovery client's role of a service instance (com.tencent.discovery.common.ServiceRole).
package com.tencent.discovery.common;

public enum ServiceRole {
    MASTER
}
