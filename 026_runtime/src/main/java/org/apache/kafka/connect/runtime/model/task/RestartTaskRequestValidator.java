/*
 * Checks the body of a restart-task request and rejects it with a ConfigException at the first
 * problem. validateBasicParameters requires the start_record_identifier key and a list value, and
 * through validatePropertyInputs a non-empty list of maps. Only then does validateParameterValues
 * check each entry's name, picking the allowed names from the list length: one entry for SCN, two
 * for txId or lsn, three for file, gtid or pos.
 */
package org.apache.kafka.connect.runtime.model.task;

import com.huawei.cdc.common.rest.validation.EndpointInputValidator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartTaskRequestValidator {
    public static final Logger log = LoggerFactory.getLogger(RestartTaskRequestValidator.class);

    public static void validateBasicParameters(Map<String, Object> restartTaskParameters) {

        if (!restartTaskParameters.containsKey("start_record_identifier")) {
            throw new ConfigException("Missing parameter : start_record_identifier");
        }

        // Validation - Properties
        if (! (restartTaskParameters.get("start_record_identifier") instanceof List<?>)) {
            throw new ConfigException("Wrong Input : start_record_identifier");
        }

        // Must run before validateParameterValues, which casts each entry to a map without
        // checking its type.
        validatePropertyInputs(restartTaskParameters.get("start_record_identifier"));

        //Check the values

        validateParameterValues(restartTaskParameters);

    }


    public static void validateParameterValues(Map<String, Object> restartTaskParameters) {
        List<Object> propertiesData = (List<Object>)restartTaskParameters.get("start_record_identifier");
        for(Object k : propertiesData){
            Object field = ((LinkedHashMap) k).get("name");
            if (field == null) {
                throw new ConfigException("Invalid Parameter Error start_record_identifier");
            }
            // A missing value becomes the text "null" rather than a null reference before it
            // reaches the database-specific validator.
            String value = String.valueOf(((LinkedHashMap) k).get("value"));
            // The size is the same for every entry, so it selects one family for the whole list.
            // For example, two entries named txId and lsn both go to the Postgres check, and any
            // list longer than three fails on its first entry. Names are not checked for
            // uniqueness, so two txId entries also pass this step.
            if(propertiesData.size() == 1 ){
                if(field.toString().equalsIgnoreCase("SCN")){
                    EndpointInputValidator.validateOracleRestartTaskPayload(field.toString(), value);
                } else {
                    throw new ConfigException("Invalid Parameter Error "+field.toString());
                }
            } else if(propertiesData.size() == 2 ){
                if(field.toString().equalsIgnoreCase("txId") || field.toString().equalsIgnoreCase("lsn")) {
                    EndpointInputValidator.validatePostgresRestartTaskPayload(field.toString(), value);
                } else {
                    throw new ConfigException("Invalid Parameter Error "+field.toString());
                }
            } else if(propertiesData.size() == 3 ){
                if(field.toString().equalsIgnoreCase("file") || field.toString().equalsIgnoreCase("gtid") ||
                        field.toString().equalsIgnoreCase("pos")) {
                    EndpointInputValidator.validateMysqlRestartTaskPayload(field.toString(), value);
                } else {
                    throw new ConfigException("Invalid Parameter Error "+field.toString());
                }
            } else {
                throw new ConfigException("Invalid Parameter Error start_record_identifier");
            }
        }

    }


    public static void validatePropertyInputs(Object properties) {

        if(((List<?>) properties).size() == 0){
            throw new ConfigException("Invalid Parameter Error start_record_identifier");
        } else{
            for (Object item : (List<?>) properties) {
                if (!(item instanceof Map<?, ?>)) {
                    throw new ConfigException("Invalid Parameter Error start_record_identifier");
                }
            }
        }


    }
}
