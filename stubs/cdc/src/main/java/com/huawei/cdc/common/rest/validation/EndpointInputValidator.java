// Stand-in for the CDC common library's REST input checks (com.huawei.cdc.common.rest.validation.EndpointInputValidator).
package com.huawei.cdc.common.rest.validation;

import jakarta.ws.rs.BadRequestException;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the REST input checks of the CDC common library (outside code that cannot be had).
 * A failed check throws BadRequestException, which the REST layer answers with 400.
 */
public final class EndpointInputValidator {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern BINLOG_FILE = Pattern.compile("[A-Za-z0-9._-]+\\.\\d+");
    private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    private static final Pattern GTID_SET =
            Pattern.compile(UUID + "(:\\d+(-\\d+)?)+(,\\s*" + UUID + "(:\\d+(-\\d+)?)+)*");

    private EndpointInputValidator() {
    }

    public static void validateNonEmptyNoSpecialCharacters(String name, String value) {
        if (value == null || !NAME.matcher(value).matches()) {
            throw new BadRequestException(name + " must be non-empty and hold only letters, digits, '.', '_' or '-': " + value);
        }
    }

    public static void validateNonEmptyNoSpecialCharacters(Map<String, String> paramToValue) {
        paramToValue.forEach(EndpointInputValidator::validateNonEmptyNoSpecialCharacters);
    }

    public static void validateNumeric(String name, String value) {
        if (value == null || !DIGITS.matcher(value).matches()) {
            throw new BadRequestException(getNumericViolationMessage(name, value));
        }
    }

    public static String getNumericViolationMessage(String name, String value) {
        return name + " must be a non-negative integer: " + value;
    }

    /** The Oracle start point is an SCN. */
    public static void validateOracleRestartTaskPayload(String field, String value) {
        validateNumeric(field, value);
    }

    /** Both Postgres values (lsn, txId) are numbers. */
    public static void validatePostgresRestartTaskPayload(String field, String value) {
        validateNumeric(field, value);
    }

    /** MySQL: file is a binlog file name (name.number), pos a number, gtid a GTID set. */
    public static void validateMysqlRestartTaskPayload(String field, String value) {
        if (field.equalsIgnoreCase("pos")) {
            validateNumeric(field, value);
        } else if (!(field.equalsIgnoreCase("file") ? BINLOG_FILE : GTID_SET).matcher(value).matches()) {
            throw new BadRequestException("Invalid value of " + field + ": " + value);
        }
    }
}
