/*
 * Builds, once at class initialization, a fixed table of usage texts for the command-line tools,
 * keyed by an option name written without leading dashes. The static block puts together each
 * tool's text from a shared header and divider, then stores it in the public map. Callers read
 * allHelper to get the whole usage block for a given option. Because divideLine is assigned before
 * the static block runs, every text gets the same separator.
 */
package org.apache.kafka.server.util;

import java.util.HashMap;

public class CommandLineHelper {
    /**
     * This is the separator between sections and the closing line of every usage text, with a
     * newline on each side. It is public and not final, but reassigning it later has no effect on
     * the stored texts, because they are concatenated only once, when the static block runs.
     */
    public static String divideLine = "\n-----------------------------------------------------\n";

    /**
     * This maps an option name such as "hmac" to that tool's full usage text. A lookup for a name
     * that is not among the keys put below returns null, so callers must handle that case. The map
     * is public, mutable and shared, so any later put with an existing key silently replaces that
     * tool's text for every reader.
     */
    public static HashMap<String, String> allHelper = new HashMap<>();

    static {
        // The header prefix, followed by a divider, that starts every usage text below. Each text
        // therefore begins with "Command Usage:" and a separator line before its first command
        // form.
        String usageHeader = "Command Usage:" + divideLine;
        // The empty string literals added throughout these builders do not change the result. Each
        // single-form text is header, one command line and a closing divider.
        String producerUsage = usageHeader + "" +
                "  kafka-console-producer.sh --broker-list <IP1:PORT, IP2:PORT,...> --topic <topic name> " +
                "--producer.config <config file> " + divideLine;

        // Consumer form, stored below under "from-beginning", an option this text does not itself
        // show.
        String consumerUsage = usageHeader + "" +
                "  kafka-console-consumer.sh --topic <topic name> --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --consumer.config <config file>" + divideLine;

        // The "<Long: count>" placeholder marks --messages as taking a long integer count.
        String consumerPerfTestUsage = usageHeader + "" +
                "  kafka-consumer-perf-test.sh --group <group id> --topic <topic name>" +
                " --messages <Long: count> --broker-list <IP1:PORT, IP2:PORT,...>" +
                " --consumer.config <config file>" + divideLine;

        // Mirror form, where --whitelist takes a Java regular expression given as a string.
        String mirrorMakerUsage = usageHeader + "" +
                "  kafka-mirror-maker.sh --consumer.config <config file>" +
                " --producer.config <config file>" +
                " --whitelist <Java regex (String)>" + divideLine;

        // This text holds two command forms, separated by a plain newline rather than a divider,
        // so they read as alternatives within one section. One form uses the --zookeeper
        // connection string and the other uses --bootstrap-server.
        String preferredReplicaElectionUsage = usageHeader + "" +
                "This tool is deprecated. Please use kafka-leader-election tool. Tracking issue: KAFKA-8405 \n" +
                "  kafka-preferred-replica-election.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>" +
                " --path-to-json-file < file name>\n" +
                "  kafka-preferred-replica-election.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --admin.config <config file> --path-to-json-file < file name>" + divideLine;

        // Three subcommand sections (generate, execute, verify), each ending in divideLine. The
        // finished text therefore has four separators: one after the header and one after each
        // section.
        String reassignPatitionsUsage = usageHeader + "" +
                " generate:\n" +
                "     kafka-reassign-partitions.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --topics-to-move-json-file <topics to reassign json file path>" +
                " --broker-list <broker list in the form of \"0,1,2\">" +
                " --generate" + divideLine + "" +

                " execute:\n" +
                "     kafka-reassign-partitions.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --reassignment-json-file <manual assignment json file path>" +
                " --execute" + divideLine + "" +

                " verify:\n" +
                "     kafka-reassign-partitions.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --reassignment-json-file <manual assignment json file path>" +
                " --verify" + divideLine;

        // Single-form text for replica verification, ending in the usual closing divider.
        String replicaVerificationUsage = usageHeader + "" +
                "  kafka-replica-verification.sh --broker-list <IP1:PORT, IP2:PORT,...>" +
                " --consumer.config <config file>" + divideLine;

        // Five subcommand sections (create, delete, alter, list, describe), each closed by
        // divideLine. Added to the header's divider, that gives six separators in the finished
        // string.
        String topicsUsage = usageHeader + "" +
                " create:\n" +
                "     kafka-topics.sh --create --topic <topic name>" +
                " --partitions <Integer: the number of partitions>" +
                " --replication-factor <Integer: replication factor>" +
                " --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" + divideLine + "" +

                " delete:\n" +
                "     kafka-topics.sh --delete --topic <topic name>" +
                " --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" + divideLine + "" +

                " alter:\n" +
                "     kafka-topics.sh --alter --topic <topic name>" +
                " --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --partitions <Integer: the number of partitions>" + divideLine + "" +

                " list:\n" +
                "     kafka-topics.sh --list" +
                " --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" + divideLine + "" +

                " describe:\n" +
                "     kafka-topics.sh --describe" +
                " --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" + divideLine;

        // Three sections: list, producer grants and consumer grants. Within each grant section a
        // blank line ("\n\n") sets apart the plain form from the "--resource-pattern-type
        // prefixed" form. Each form is shown twice, once through --authorizer-properties and once
        // through --bootstrap-server with --command-config.
        String aclsUsage = usageHeader + "" +
                " View the permission control list of a topic:\n" +
                "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>" +
                " --list --topic <topic name>\n" +
                "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --list --topic <topic name>" + divideLine + "" +

                " Add or remove Producer permissions to a user:\n" +
                "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>" +
                " --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name>\n" +
                "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name>\n\n" +

                "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>" +
                " --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name> --resource-pattern-type prefixed\n" +
                "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name> --resource-pattern-type prefixed"
                + divideLine + "" +

                " Add or remove Consumer permissions to a user:\n" +
                "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>" +
                " --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name> --group <consumer group name>\n" +
                "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name> --group <consumer group name>\n\n" +

                "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>" +
                " --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name>" +
                " --group <consumer group name> --resource-pattern-type prefixed\n" +
                "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" +
                " --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name>" +
                " --group <consumer group name> --resource-pattern-type prefixed"
                + divideLine;

        // Two sections, update and view, each listing a --zookeeper form and a --bootstrap-server
        // form. Only the --bootstrap-server forms include --command-config.
        String configUsage = usageHeader + "" +
                " Update the configuration properties:\n" +
                "     kafka-configs.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --alter" +
                " --add-config <The KV pair of the configuration attributes to be added, like k1 = v1, k2 = v2,...>" +
                " --entity-name <topic name or client id>" +
                " --entity-type <topics or clients>\n" +
                "     kafka-configs.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --alter --add-config <The KV pair of the configuration attributes to be added, like k1 = v1, k2 = v2,...>" +
                " --entity-name <topic name or client id>" +
                " --entity-type <topics or clients>" +
                " --command-config <config file>" + divideLine + "" +

                " View the configuration properties:\n" +
                "     kafka-configs.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --describe" +
                " --entity-name <topic name or client id>" +
                " --entity-type <topics or clients>\n" +
                "     kafka-configs.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --describe" +
                " --entity-name <topic name or client id>" +
                " --entity-type <topics or clients>" +
                " --command-config <config file>" + divideLine;

        // Two sections, list and describe. The map key used below, "shift-by", does not appear in
        // this text.
        String consumerGroupUsage = usageHeader + "" +
                " list:\n" +
                "     kafka-consumer-groups.sh --list --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --command-config <config file>" + divideLine + "" +

                " describe:\n" +
                "     kafka-consumer-groups.sh --describe" +
                " --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --group <group name>" +
                " --command-config <config file>" + divideLine;

        // Single-form text, where --offset-json-file names a JSON file of offsets.
        String deleteRecordUsage = usageHeader + "" +
                "  kafka-delete-records.sh --bootstrap-server <IP1:PORT, IP2:PORT,...>" +
                " --offset-json-file <offset json file path>" +
                " --command-config <config file>" + divideLine;

        // Four sections: create, describe, renew and expire. The time periods are given in
        // milliseconds as longs, and the renew and expire forms identify the token by --hmac.
        String delegationTokensUsage = usageHeader + "" +
                " create:\n" +
                "     kafka-delegation-tokens.sh --create " +
                "--bootstrap-server <IP1:PORT, IP2:PORT,...> " +
                "--max-life-time-period <Long: max life period in milliseconds>" +
                " --command-config <config file> " +
                " --renewer-principal User:<user name> " + divideLine + "" +

                " describe:\n" +
                "     kafka-delegation-tokens.sh --describe " +
                "--bootstrap-server <IP1:PORT, IP2:PORT,...> " +
                "--command-config <config file> " +
                "--owner-principal User:<user name>" + divideLine + "" +

                " renewer:\n" +
                "     kafka-delegation-tokens.sh --renew " +
                "--bootstrap-server <IP1:PORT, IP2:PORT,...> " +
                "--renew-time-period <Long: renew time period in milliseconds>" +
                " --command-config <config file> " +
                "--hmac <String: HMAC of the delegation token>" + divideLine + "" +

                " expire:\n" +
                "     kafka-delegation-tokens.sh --expire " +
                "--bootstrap-server <IP1:PORT, IP2:PORT,...> " +
                "--expiry-time-period <Long: expiry time period in milliseconds>" +
                " --command-config <config file> " +
                "--hmac <String: HMAC of the delegation token>" + divideLine;

        // Single-form text, where --describe is combined with --topic-list.
        String logDirsUsage = usageHeader + "" +
                "  kafka-log-dirs.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> " +
                "--describe " +
                "--topic-list <topic name>" +
                " --command-config <config file>" + divideLine;

        // The election type is written as one of the two listed values in brackets.
        String kafkaLeaderElectionUsage = usageHeader + "" +
                "  kafka-leader-election.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> " +
                "--election-type <[PREFERRED,UNCLEAN]>" +
                " --path-to-json-file < file name> " +
                "--admin.config <config file>" + divideLine;

        // Each key is an option name without leading dashes, and a key need not appear in its own
        // text. For example, "max-memory-bytes" maps to the producer text, which never mentions
        // it. The fifteen keys put here are all distinct, so none of these puts overwrites
        // another.
        allHelper.put("max-memory-bytes", producerUsage);
        allHelper.put("from-beginning", consumerUsage);
        allHelper.put("from-latest", consumerPerfTestUsage);
        allHelper.put("num.streams", mirrorMakerUsage);
        // "path-to-json-file" returns the preferred-replica-election text, even though the
        // leader-election text also uses that option. Leader election is reached only through
        // "election-type".
        allHelper.put("path-to-json-file", preferredReplicaElectionUsage);
        allHelper.put("reassignment-json-file", reassignPatitionsUsage);
        allHelper.put("report-interval-ms", replicaVerificationUsage);
        // This entry is placed out of textual order, but since the keys differ, the order of the
        // puts does not affect the finished map.
        allHelper.put("shift-by", consumerGroupUsage);
        allHelper.put("authorizer-properties", aclsUsage);
        allHelper.put("add-config", configUsage);
        // "replication-factor", which appears only in the create section, returns the whole topics
        // text with all five sections.
        allHelper.put("replication-factor", topicsUsage);
        allHelper.put("offset-json-file", deleteRecordUsage);
        // "hmac" returns the entire delegation-token text, not just the renew or expire sections
        // where --hmac appears.
        allHelper.put("hmac", delegationTokensUsage);
        allHelper.put("topic-list", logDirsUsage);
        // After this put the map holds exactly fifteen entries, unless other code later changes
        // the shared map.
        allHelper.put("election-type", kafkaLeaderElectionUsage);
    }
}
