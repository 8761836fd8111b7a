/*
 * Checks how PathAwareSniHostName splits an SNI hostname into an optional routing path prefix, an
 * id embedded as an lkc- label, a stripped hostname and, when a subdomain string is passed, a
 * subdomain. The cases cover V3 and V4 style names with and without an lkc- label, with and
 * without a "pb-" prefix, and with a resolver function from createAltLkcMapper. When that resolver
 * returns a value, the value replaces logicalClusterId, while routingLogicalClusterId keeps the id
 * parsed from the hostname. Two tests attach a log capture appender and check that a resolved id
 * is written to the log. Each test builds its own instances, so no state is shared between tests.
 */
package org.apache.kafka.common.security.authenticator;

import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.kafka.common.utils.LogCaptureAppender;
import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class PathAwareSniHostnameTest {

    /**
     * Builds the resolver passed to the constructor: it returns lkcId only for a raw hostname
     * exactly equal to the given one and null for anything else, so a mapper keyed to a different
     * region's hostname leaves the parsed result in place.
     */
    private static Function<String, String> createAltLkcMapper(String hostname, String lkcId) {
        if (hostname == null) {
            return rawHostname -> null;
        } else {
            // String.equals makes this a whole-string, case-sensitive match, so the key must be
            // the hostname as given to the constructor; the prefixed-hostname test below shows the
            // key includes "pb-".
            return rawHostname -> rawHostname.equals(hostname) ? lkcId : null;
        }
    }

    @Test
    public void testV3BootstrapHostname() {
        // A bootstrap name with no lkc- label and no prefix yields null for every id and the
        // prefix, and the stripped hostname is the input unchanged.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("pkc-abc.us-west-2.aws.confluent.cloud");
        assertNull(sniHostName.routingPathPrefix());
        assertNull(sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
        assertEquals("pkc-abc.us-west-2.aws.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV3BrokerHostname() {
        // Broker labels of one, two and three digits are tried; the loop stops before brokerLen
        // reaches this bound.
        int MAX_BROKER_LEN = 3;
        for (int brokerLen = 0; brokerLen < MAX_BROKER_LEN; brokerLen++) {
            // "%.0f" prints the double from Math.pow with no decimals, so brokerLen 0, 1 and 2
            // give b1, b10 and b100 as the first label.
            String hostname = String.format("b%.0f-pkc-abc.us-west-2.aws.confluent.cloud", Math.pow(10, brokerLen));
            PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname);
            assertNull(sniHostName.routingPathPrefix());
            assertNull(sniHostName.logicalClusterId());
            assertNull(sniHostName.routingLogicalClusterId());
            // With no path prefix, nothing is removed, so the stripped hostname must equal the
            // input.
            assertEquals(hostname, sniHostName.strippedHostname());
        }
    }

    @Test
    public void testV3AltResolverHostname() {
        String hostname = "pkc-abc.us-west-2.aws.confluent.cloud";

        // The resolver matches, so logicalClusterId is the resolved "lkc-foobar" even though the
        // hostname has no lkc- label; routingLogicalClusterId stays null because only a parsed
        // label feeds it.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-foobar"));
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-foobar", sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
        assertEquals(hostname, sniHostName.strippedHostname());

        // The mapper is keyed to the us-east-1 name, so for this us-west-2 name it returns null
        // and every id stays null.
        sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper("pkc-abc.us-east-1.aws.confluent.cloud", "lkc-foobar"));
        assertNull(sniHostName.routingPathPrefix());
        assertNull(sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
        assertEquals(hostname, sniHostName.strippedHostname());
    }

    @Test
    public void testV4BootstrapAltResolverOverridesEmbeddedLkc() {
        String hostname = "lkc-1234-x092.us-west-2.aws.glb.confluent.cloud";

        // An lkc-1234 label is present, but the resolver's "lkc-alias" wins for logicalClusterId;
        // the routing id still reports the parsed lkc-1234.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-alias"));
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-alias", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals(hostname, sniHostName.strippedHostname());

        // The resolver misses, so logicalClusterId falls back to the parsed lkc-1234 and both ids
        // agree.
        sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper("lkc-1234-x092.us-east-1.aws.glb.confluent.cloud", "lkc-alias"));
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-1234", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals(hostname, sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerWithPathPrefixAltResolver() {
        // A "pb-" prefix in front of an lkc- broker name, used to check that prefix stripping and
        // resolver lookup work together.
        String hostname = "pb-lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud";

        // The mapper is keyed by the full hostname with its "pb-" prefix and still matches, while
        // strippedHostname drops "pb-"; the resolver therefore sees the hostname before stripping.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-alias"));
        assertEquals("pb", sniHostName.routingPathPrefix());
        assertEquals("lkc-alias", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());

        // A miss on the resolver leaves the prefix and stripped hostname unchanged and both ids
        // equal to the parsed lkc-1234.
        sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper("pb-lkc-1234-00aa-usw2-az1-x092.us-east-1.aws.glb.confluent.cloud", "lkc-alias"));
        assertEquals("pb", sniHostName.routingPathPrefix());
        assertEquals("lkc-1234", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerNoLkcAltResolver() {
        // An "e-" broker name has no lkc- label, so only the resolver can supply an id here.
        String hostname = "e-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud";

        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-resolved"));
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-resolved", sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
        assertEquals(hostname, sniHostName.strippedHostname());

        // With no resolver match and no label, the id fields all stay null.
        sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper("e-00aa-usw2-az1-x092.us-east-1.aws.glb.confluent.cloud", "lkc-resolved"));
        assertNull(sniHostName.routingPathPrefix());
        assertNull(sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
        assertEquals(hostname, sniHostName.strippedHostname());
    }

    @Test
    public void testV4WithSubdomainAndAltResolver() {
        String hostname = "lkc-2v531-lg1y3.us-west-1.aws.confluent.cloud";

        // The three-argument form takes a subdomain string between hostname and resolver;
        // subdomain() returns the hostname's tail starting at that string, here "lg1y3.us-west-1"
        // extended with the rest of the domain.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname, "lg1y3.us-west-1", createAltLkcMapper(hostname, "lkc-alias"));
        assertEquals("lg1y3.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-alias", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());

        // Changing the resolver key has no effect on subdomain, only on whether the alias replaces
        // the parsed lkc-2v531.
        sniHostName = new PathAwareSniHostName(hostname, "lg1y3.us-west-1", createAltLkcMapper("lkc-2v531-lg1y3.us-east-1.aws.confluent.cloud", "lkc-alias"));
        assertEquals("lg1y3.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testAltLkcResolverNotNull() {
        // The cast selects the Function overload; a bare null would be ambiguous with the (String,
        // String) constructor used elsewhere in this class. A null resolver is rejected with
        // NullPointerException.
        assertThrows(NullPointerException.class,
            () -> new PathAwareSniHostName("lkc-1234.us-west-2.aws.confluent.cloud", (Function<String, String>) null)
        );
    }

    @Test
    public void testV3BootstrapOnV4() {
        // A V3 name parsed with a subdomain argument still gets a subdomain, but no lkc- label
        // means both ids are null.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("pkc-2396y.us-west-1.aws.confluent.cloud", "us-west-1");
        assertEquals("us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertNull(sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testv4DNS() {
        // The id ends at the dash before "lg1y3", so "lkc-2v531-lg1y3" yields lkc-2v531 rather
        // than the whole first label.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-2v531-lg1y3.us-west-1.aws.confluent.cloud", "lg1y3.us-west-1");
        assertEquals("lg1y3.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());

        // Extra dash-joined segments ("-00aa-usw1-az1") between the id and the subdomain do not
        // change the parsed lkc-2v531.
        sniHostName = new PathAwareSniHostName("lkc-2v531-00aa-usw1-az1-lg1y3.us-west-1.aws.confluent.cloud", "lg1y3.us-west-1");
        assertEquals("lg1y3.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testV4PrivateDNSPhase1() {
        // Here a dot, not a dash, separates the lkc- label from the subdomain string.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-2v531.domz6wj0p.us-west-1.aws.confluent.cloud", "domz6wj0p.us-west-1");
        assertEquals("domz6wj0p.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());

        // The "-00aa" suffix and an extra "usw1-az1" label before the subdomain are both allowed;
        // the id is still lkc-2v531.
        sniHostName = new PathAwareSniHostName("lkc-2v531-00aa.usw1-az1.domz6wj0p.us-west-1.aws.confluent.cloud", "domz6wj0p.us-west-1");
        assertEquals("domz6wj0p.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testV4PrivateDNSPhase2() {
        // Same shape as the previous case with a different first subdomain label, so parsing
        // depends on the subdomain argument rather than a fixed label.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-2v531.lg1y3.us-west-1.aws.confluent.cloud", "lg1y3.us-west-1");
        assertEquals("lg1y3.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());

        // A broker-style name under this subdomain gives the same subdomain and id as the
        // bootstrap name above it.
        sniHostName = new PathAwareSniHostName("lkc-2v531-00aa.usw1-az1.lg1y3.us-west-1.aws.confluent.cloud", "lg1y3.us-west-1");
        assertEquals("lg1y3.us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testEnterpriseSKUPrivate() {
        // The subdomain argument is only the region; subdomain() then includes the ".private"
        // labels that follow it.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-2v531.us-west-1.aws.private.confluent.cloud", "us-west-1");
        assertEquals("us-west-1.aws.private.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());

        // A single "az1" label between "lkc-2v531-00aa" and the region is accepted.
        sniHostName = new PathAwareSniHostName("lkc-2v531-00aa.az1.us-west-1.aws.private.confluent.cloud", "us-west-1");
        assertEquals("us-west-1.aws.private.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testEnterpriseSKUPublic() {
        // Public form of the previous case: no ".private" label, same region-only subdomain
        // argument.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-2v531.us-west-1.aws.confluent.cloud", "us-west-1");
        assertEquals("us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());

        // Broker form with "-00aa" and a "usw1-az1" label before the region still parses to
        // lkc-2v531.
        sniHostName = new PathAwareSniHostName("lkc-2v531-00aa.usw1-az1.us-west-1.aws.confluent.cloud", "us-west-1");
        assertEquals("us-west-1.aws.confluent.cloud", sniHostName.subdomain());
        assertEquals("lkc-2v531", sniHostName.logicalClusterId());
        assertEquals("lkc-2v531", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testV4Bootstrap() {
        // The single-argument constructor parses the lkc- label with no resolver, so
        // logicalClusterId and routingLogicalClusterId are both lkc-1234.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-1234-x092.us-west-2.aws.glb.confluent.cloud");
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-1234", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-1234-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BootstrapWithPathPrefix() {
        // Prefix "pb" is reported separately and removed with its dash, so the stripped hostname
        // starts at "lkc-1234".
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("pb-lkc-1234-x092.us-west-2.aws.glb.confluent.cloud");
        assertEquals("pb", sniHostName.routingPathPrefix());
        assertEquals("lkc-1234", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-1234-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerNoLogicalCluster() {
        // An "e-" broker label carries no id, so both ids are null and nothing is stripped.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("e-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud");
        assertNull(sniHostName.routingPathPrefix());
        assertNull(sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
        assertEquals("e-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerNoLogicalClusterWithPathPrefix() {
        // The "pb-" prefix is still recognised and removed even when no lkc- label follows it.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("pb-e-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud");
        assertEquals("pb", sniHostName.routingPathPrefix());
        assertNull(sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
        assertEquals("e-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerWithLogicalCluster() {
        // The lkc- label is followed by "-00aa-usw2-az1-x092"; only "lkc-1234" is taken as the id.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud");
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-1234", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerWithNoDashInRegionName() {
        // A region with no dash ("centralus") is passed as the subdomain argument, and the id
        // "lkc-stgcq607r2" still ends at the following dot.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-stgcq607r2.centralus.azure.private.stag.devzone.example", "centralus");
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-stgcq607r2", sniHostName.logicalClusterId());
        assertEquals("lkc-stgcq607r2", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-stgcq607r2.centralus.azure.private.stag.devzone.example", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerWithLogicalClusterWithPathPrefix() {
        // Prefix and lkc- broker label combined: "pb" is split off and the stripped name begins
        // with the lkc- label.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("pb-lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud");
        assertEquals("pb", sniHostName.routingPathPrefix());
        assertEquals("lkc-1234", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud", sniHostName.strippedHostname());
    }

    @Test
    public void testV4BrokerWithLogicalClusterWithPathPrefixNoDashInRegionName() {
        // No subdomain argument is given, yet the prefix and id still parse with the dashless
        // "centralus" region.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("pb-lkc-1234-00aa-usw2-az1-x092.centralus.azure.private.stag.devzone.example");
        assertEquals("pb", sniHostName.routingPathPrefix());
        assertEquals("lkc-1234", sniHostName.logicalClusterId());
        assertEquals("lkc-1234", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-1234-00aa-usw2-az1-x092.centralus.azure.private.stag.devzone.example", sniHostName.strippedHostname());
    }

    @Test
    public void testV4EastWestHostname() {
        // The subdomain argument here is the whole remainder after the first label, so subdomain()
        // returns it unchanged.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName("lkc-abc123.us-west-2.aws.intranet.confluent.cloud",
                "us-west-2.aws.intranet.confluent.cloud");
        assertNull(sniHostName.routingPathPrefix());
        assertEquals("lkc-abc123", sniHostName.logicalClusterId());
        assertEquals("lkc-abc123", sniHostName.routingLogicalClusterId());
        assertEquals("lkc-abc123.us-west-2.aws.intranet.confluent.cloud", sniHostName.strippedHostname());
        assertEquals("us-west-2.aws.intranet.confluent.cloud", sniHostName.subdomain());

        // Broker form under the same subdomain: "-9ae1" and a "usw2-az1" label sit between id and
        // subdomain, and the id is still lkc-abc123.
        PathAwareSniHostName sniHostName1 = new PathAwareSniHostName("lkc-abc123-9ae1.usw2-az1.us-west-2.aws.intranet.confluent.cloud",
                "us-west-2.aws.intranet.confluent.cloud");
        assertNull(sniHostName1.routingPathPrefix());
        assertEquals("lkc-abc123", sniHostName1.logicalClusterId());
        assertEquals("lkc-abc123", sniHostName1.routingLogicalClusterId());
        assertEquals("lkc-abc123-9ae1.usw2-az1.us-west-2.aws.intranet.confluent.cloud", sniHostName1.strippedHostname());
        assertEquals("us-west-2.aws.intranet.confluent.cloud", sniHostName1.subdomain());
    }

    @Test
    public void testHostnameNotNull() {
        // The single-argument constructor rejects a null hostname with NullPointerException.
        assertThrows(NullPointerException.class,
            () -> new PathAwareSniHostName(null));
    }

    @Test
    public void testRoutingLogicalClusterIdPreservedWhenAliased() {
        // The first label after "lkc-" is "original", so the parsed id is "lkc-original" and the
        // suffix is ignored.
        String hostname = "lkc-original-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud";
        // With a matching resolver the two accessors diverge: logicalClusterId takes the alias,
        // routingLogicalClusterId keeps the parsed id.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-aliased"));
        assertEquals("lkc-aliased", sniHostName.logicalClusterId());
        assertEquals("lkc-original", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testRoutingLogicalClusterIdMatchesLogicalClusterIdWithoutAliasing() {
        String hostname = "lkc-original-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud";
        // Without a resolver both accessors return the same parsed id.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname);
        assertEquals("lkc-original", sniHostName.logicalClusterId());
        assertEquals("lkc-original", sniHostName.routingLogicalClusterId());
    }

    @Test
    public void testAltResolverLogsDebugMessageWhenResolved() {
        String hostname = "lkc-1234-00aa-usw2-az1-x092.us-west-2.aws.glb.confluent.cloud";
        // The appender is registered for PathAwareSniHostName's logger and closed when the try
        // block ends, so captured messages come only from this block.
        try (LogCaptureAppender appender = LogCaptureAppender.createAndRegister(PathAwareSniHostName.class)) {
            // capture all log messages
            appender.setClassLogger(PathAwareSniHostName.class, Level.ALL);

            // The instance is discarded; only the log output from construction is checked.
            new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-alias"));

            // getMessages() is read after construction, so it holds any messages logged while the
            // resolver was applied.
            Stream<String> logs = appender.getMessages().stream();
            // One single message must hold the hostname, the parsed lkc-1234 and the alias
            // together; matches split across messages fail this check.
            assertTrue(logs.anyMatch(msg ->
                msg.contains(hostname)
                    && msg.contains("lkc-1234")
                    && msg.contains("lkc-alias")));
        }
    }

    @Test
    public void testAltResolverLogsDebugMessageForNoEmbeddedLkc() {
        // A V3 name with no lkc- label, so any logged message can only name the resolved id.
        String hostname = "pkc-abc.us-west-2.aws.confluent.cloud";
        try (LogCaptureAppender appender = LogCaptureAppender.createAndRegister(PathAwareSniHostName.class)) {
            // capture all log messages
            appender.setClassLogger(PathAwareSniHostName.class, Level.ALL);

            // The resolver matches this exact hostname and returns "lkc-resolved".
            new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-resolved"));

            Stream<String> logs = appender.getMessages().stream();
            // Only the hostname and resolved id are required, since there is no parsed id to
            // report.
            assertTrue(logs.anyMatch(msg ->
                msg.contains(hostname)
                    && msg.contains("lkc-resolved")));
        }
    }

    @Test
    public void testRoutingLogicalClusterIdNullWhenNoLkcInHostname() {
        // ALT resolver returns a different logical cluster but there's no lkc embedded in hostname,
        // so routingLogicalClusterId remains null
        String hostname = "pkc-abc.us-west-2.aws.confluent.cloud";
        // The resolver supplies logicalClusterId, but routingLogicalClusterId is set only from a
        // parsed label and so stays null.
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(hostname, createAltLkcMapper(hostname, "lkc-resolved"));
        assertEquals("lkc-resolved", sniHostName.logicalClusterId());
        assertNull(sniHostName.routingLogicalClusterId());
    }
}
