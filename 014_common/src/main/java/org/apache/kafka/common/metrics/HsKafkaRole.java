package org.apache.kafka.common.metrics;

/**
 * The role a reporting client plays, as the remote admin service records it.
 */
public enum HsKafkaRole {
    PRODUCER("producer"),
    CONSUMER("consumer");

    private final String role;

    HsKafkaRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
