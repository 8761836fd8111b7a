package org.apache.kafka.connect.runtime.model.task;

/**
 * One field of a record identifier, e.g. name "SCN" and value "12345".
 */
public class IdentifierInfo {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
