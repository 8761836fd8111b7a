/*
 * Resolves the file path a script gives for a TLS keystore or truststore. Outside the server there is
 * no folder of the script's own to resolve it against, so the path is used as given.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;

public class KafkaServerPaths {
    public static String resolve(Environment env, String path) throws aussomException {
        return path;
    }
}
