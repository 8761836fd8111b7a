/*
 * Checks that AclLoader turns a map of ACLs keyed by Uuid into the indexes the authorizer reads:
 * the ID map, per-principal literal maps, per-resource-type PrefixNode trees, an
 * inactive-by-resource map and optional resource ACL counts. Most tests either build a loader from
 * one of three shared snapshots or chain loaders. Chaining feeds the previous Result's maps, plus
 * a change map, into the second constructor, so each build applies one delta on top of the last.
 * One test drives StandardAuthorizerData instead, to see that resource lookups follow the default
 * authorization result. Expected indexes are rebuilt by hand and compared with assertEquals.
 */
package org.apache.kafka.metadata.authorizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.resource.Resource;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.immutable.ImmutableMap;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * JUnit fails any test in this class that runs longer than 40 seconds, seconds being the
 * annotation's default unit.
 */
@Timeout(value = 40)
public class AclLoaderTest {
    /**
     * Three fixed snapshots, built once when the class loads and shared by every test. Each is
     * wrapped unmodifiable, so a test that passes one to AclLoader or StandardAuthorizerData
     * cannot change what another test sees.
     */
    private static final List<Map<Uuid, ConfluentStandardAcl>> SNAPSHOTS = List.of(Collections.unmodifiableMap(generateSnapshot0()),
        Collections.unmodifiableMap(generateSnapshot1()), Collections.unmodifiableMap(generateSnapshot2()));

    /**
     * Snapshot 0 holds the first three literal ACLs and the first prefix ACL, each stored under
     * the id that withIds paired with it.
     */
    private static Map<Uuid, ConfluentStandardAcl> generateSnapshot0() {
        Map<Uuid, ConfluentStandardAcl> snapshot = new HashMap<>();

        // The delta tests later look these ACLs up by idForAcl, so their expected results hold
        // only while that helper yields the same Uuid that withIds attached here.
        StandardAuthorizerTestConstants.withIds(StandardAuthorizerTestConstants.LITERAL_ACLS.subList(0, 3)).forEach(aclWithId -> snapshot.put(aclWithId.id(), aclWithId.acl()));
        StandardAuthorizerTestConstants.withIds(StandardAuthorizerTestConstants.PREFIX_ACLS.subList(0, 1)).forEach(aclWithId -> snapshot.put(aclWithId.id(), aclWithId.acl()));

        return snapshot;
    }

    /**
     * Snapshot 1 holds two wildcard ACLs, the same three literals and the first five prefix ACLs.
     * testLoadSnapshot1 expects the wildcards on root nodes of the prefix trees and prefixes 1 to
     * 4 under GROUP.
     */
    private static Map<Uuid, ConfluentStandardAcl> generateSnapshot1() {
        Map<Uuid, ConfluentStandardAcl> snapshot = new HashMap<>();

        StandardAuthorizerTestConstants.withIds(StandardAuthorizerTestConstants.WILDCARD_ACLS.subList(0, 2)).forEach(aclWithId -> snapshot.put(aclWithId.id(), aclWithId.acl()));
        StandardAuthorizerTestConstants.withIds(StandardAuthorizerTestConstants.LITERAL_ACLS.subList(0, 3)).forEach(aclWithId -> snapshot.put(aclWithId.id(), aclWithId.acl()));
        StandardAuthorizerTestConstants.withIds(StandardAuthorizerTestConstants.PREFIX_ACLS.subList(0, 5)).forEach(aclWithId -> snapshot.put(aclWithId.id(), aclWithId.acl()));

        return snapshot;
    }

    /**
     * Snapshot 2 uses the same ACLs as snapshot 0 but passes them through withIdsAndDeletedState.
     * testLoadSnapshot2 expects none of them to reach the active literal, prefix or by-resource
     * indexes.
     */
    private static Map<Uuid, ConfluentStandardAcl> generateSnapshot2() {
        Map<Uuid, ConfluentStandardAcl> snapshot = new HashMap<>();

        StandardAuthorizerTestConstants.withIdsAndDeletedState(StandardAuthorizerTestConstants.LITERAL_ACLS.subList(0, 3)).forEach(aclWithId -> snapshot.put(aclWithId.id(), aclWithId.acl()));
        StandardAuthorizerTestConstants.withIdsAndDeletedState(StandardAuthorizerTestConstants.PREFIX_ACLS.subList(0, 1)).forEach(aclWithId -> snapshot.put(aclWithId.id(), aclWithId.acl()));

        return snapshot;
    }

    /**
     * Test that the AclLoader can correctly load the first snapshot used in other tests
     */
    @Test
    public void testLoadSnapshot0() {
        // The true flag turns on resource ACL count tracking, as
        // testResourceAclCountsOnlyTrackedWhenEnabled shows; this test does not check the counts.
        AclLoader loader = new AclLoader(SNAPSHOTS.get(0), true);

        // verify new literals
        ImmutableMap<Resource, ResourceAcls> expectedLiteralsForPrincipal = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.LITERAL_ACLS.get(0).resource(),
            new ResourceAcls(List.of(StandardAuthorizerTestConstants.LITERAL_ACLS.get(0))));
        // Expected literals are keyed first by principal and then by exact resource. Each literal
        // gets its own one-entry inner map, so the expectation holds only if the three literals
        // belong to distinct principals; otherwise updated would replace an earlier inner map.
        ImmutableMap<KafkaPrincipal, ImmutableMap<Resource, ResourceAcls>> expectedLiterals = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.LITERAL_ACLS.get(0).kafkaPrincipal(),
            expectedLiteralsForPrincipal);

        expectedLiteralsForPrincipal = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.LITERAL_ACLS.get(1).resource(),
            new ResourceAcls(List.of(StandardAuthorizerTestConstants.LITERAL_ACLS.get(1))));
        // The reassignment keeps the map that updated returns; without it the expectation would
        // keep only the first principal.
        expectedLiterals = expectedLiterals.updated(StandardAuthorizerTestConstants.LITERAL_ACLS.get(1).kafkaPrincipal(), expectedLiteralsForPrincipal);

        expectedLiteralsForPrincipal = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.LITERAL_ACLS.get(2).resource(),
            new ResourceAcls(List.of(StandardAuthorizerTestConstants.LITERAL_ACLS.get(2))));
        expectedLiterals = expectedLiterals.updated(StandardAuthorizerTestConstants.LITERAL_ACLS.get(2).kafkaPrincipal(), expectedLiteralsForPrincipal);

        // verify new prefixed
        ImmutableMap<KafkaPrincipal, PrefixNode> expectedPrefixedForResourceType = ImmutableMap.singleton(
                StandardAuthorizerTestConstants.PREFIX_ACLS.get(0).kafkaPrincipal(),
                new PrefixNode("", ResourceAcls.EMPTY,
                    new PrefixNode[]{new PrefixNode("foo_", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(0))), new PrefixNode[0])})
            );
        // Only TOPIC appears, so the first prefix ACL must be a topic ACL and no other resource
        // type may get a tree.
        ImmutableMap<ResourceType, ImmutableMap<KafkaPrincipal, PrefixNode>> expectedPrefixed = ImmutableMap.singleton(
                ResourceType.TOPIC,
                expectedPrefixedForResourceType
            );

        // build produces all the indexes at once from the snapshot; the ID map must equal the
        // input entry for entry.
        AclLoader.Result result = loader.build();

        Assertions.assertEquals(result.newAclsById(), ImmutableMap.from(SNAPSHOTS.get(0)));
        Assertions.assertEquals(expectedLiterals, result.newLiterals());
        Assertions.assertEquals(expectedPrefixed, result.newPrefixed());
    }

    /**
     * Test that the AclLoader can correctly load the second snapshot used in other tests
     */
    @Test
    public void testLoadSnapshot1() {
        // Snapshot 1 mixes wildcard and prefixed ACLs, so this test checks only the ID map and the
        // prefix trees, not the literals.
        AclLoader loader = new AclLoader(SNAPSHOTS.get(1), true);

        // verify new prefixed
        ImmutableMap<KafkaPrincipal, PrefixNode> expectedPrefixedForPrincipal = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0))),
                new PrefixNode[]{new PrefixNode("foo_", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(0))), new PrefixNode[0])})
        );

        // The second wildcard has its own principal and a tree that is only a root.
        expectedPrefixedForPrincipal = expectedPrefixedForPrincipal.updated(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1))), new PrefixNode[0])
        );

        // The tree map is keyed by the wildcard's resource type, which must equal prefix 0's type
        // for foo_ to sit in the same tree.
        ImmutableMap<ResourceType, ImmutableMap<KafkaPrincipal, PrefixNode>> expectedPrefixed = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).resourceType(),
            expectedPrefixedForPrincipal
        );

        // Prefixes 1 and 2 share a principal under GROUP. mygroup and foo are siblings under the
        // root because neither prefix starts with the other.
        expectedPrefixedForPrincipal = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.PREFIX_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", ResourceAcls.EMPTY,
                new PrefixNode[]{new PrefixNode("mygroup", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(1))), new PrefixNode[0]),
                    new PrefixNode("foo", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(2))), new PrefixNode[0]),
                })
        );

        // Prefixes 3 and 4 share both a principal and the prefix f, so they merge into one node
        // whose ResourceAcls holds both, in that order.
        expectedPrefixedForPrincipal = expectedPrefixedForPrincipal.updated(
            StandardAuthorizerTestConstants.PREFIX_ACLS.get(3).kafkaPrincipal(),
            new PrefixNode("", ResourceAcls.EMPTY,
                new PrefixNode[]{new PrefixNode("f", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(3),
                    StandardAuthorizerTestConstants.PREFIX_ACLS.get(4))), new PrefixNode[0]),
                })
        );

        // The reassignment adds GROUP beside the wildcard type, giving two resource types in the
        // expected map.
        expectedPrefixed = expectedPrefixed.updated(
            ResourceType.GROUP,
            expectedPrefixedForPrincipal
        );

        AclLoader.Result result = loader.build();

        Assertions.assertEquals(SNAPSHOTS.get(1), result.newAclsById());
        Assertions.assertEquals(expectedPrefixed, result.newPrefixed());
    }

    /**
     * The boolean constructor argument decides whether newResourceAclCounts is filled: with false
     * the same snapshot yields an empty count map, with true a non-empty one.
     */
    @Test
    public void testResourceAclCountsOnlyTrackedWhenEnabled() {
        Assertions.assertTrue(new AclLoader(SNAPSHOTS.get(0), false).build().newResourceAclCounts().isEmpty());
        Assertions.assertFalse(new AclLoader(SNAPSHOTS.get(0), true).build().newResourceAclCounts().isEmpty());
    }

    /**
     * Drives StandardAuthorizerData rather than AclLoader, to see that hasAclForResource reports
     * covered resources only while the default result is ALLOWED. Each derived copy must also pass
     * validateAclCaches.
     */
    @Test
    public void testResourceAclCountsFollowAllowEveryoneConfig() {
        // Starting from createEmpty, hasAclForResource reports false even for foo_bar, although
        // the foo_ prefix ACL of snapshot 0 covers it.
        StandardAuthorizerData denyByDefault = StandardAuthorizerData.createEmpty().copyWithAclSnapshot(SNAPSHOTS.get(0));
        Assertions.assertTrue(denyByDefault.validateAclCaches());
        Assertions.assertFalse(denyByDefault.hasAclForResource(ResourceType.TOPIC, "foo_bar"));

        // With ALLOWED as the default result, the same ACLs report foo_bar through the foo_
        // prefix, while bar is expected to stay uncovered.
        StandardAuthorizerData allowEveryone = denyByDefault.copyWithNewConfig(
            -1,
            Set.of(),
            AuthorizationResult.ALLOWED);
        Assertions.assertTrue(allowEveryone.validateAclCaches());
        Assertions.assertTrue(allowEveryone.hasAclForResource(ResourceType.TOPIC, "foo_bar"));
        Assertions.assertFalse(allowEveryone.hasAclForResource(ResourceType.TOPIC, "bar"));

        // Every ACL's own resource type and name must also be reported; the ACL's toString serves
        // as the failure message so the failing entry can be named.
        SNAPSHOTS.get(0).values().forEach(acl -> Assertions.assertTrue(
            allowEveryone.hasAclForResource(acl.standardAcl().resourceType(), acl.standardAcl().resourceName()),
            acl.toString()));

        // A change entry with Optional.empty deletes the ACL with that id. Removing the foo_
        // prefix ACL from the allow-everyone state leaves foo_bar with no covering ACL.
        StandardAuthorizerData prefixRemoved = allowEveryone.copyWithAclChanges(Map.of(
            StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(0)),
            Optional.empty()));
        Assertions.assertTrue(prefixRemoved.validateAclCaches());
        Assertions.assertFalse(prefixRemoved.hasAclForResource(ResourceType.TOPIC, "foo_bar"));

        // This copy is derived from the allow-everyone state, not the deny one. It checks that
        // switching back to DENIED stops reporting foo_bar even though the prefix ACL is still
        // present.
        StandardAuthorizerData off = allowEveryone.copyWithNewConfig(
            -1,
            Set.of(),
            AuthorizationResult.DENIED);
        Assertions.assertTrue(off.validateAclCaches());
        Assertions.assertFalse(off.hasAclForResource(ResourceType.TOPIC, "foo_bar"));
    }

    /**
     * Test that the AclLoader can correctly load the third snapshot used in other tests
     */
    @Test
    public void testLoadSnapshot2() {
        // Snapshot 2's ACLs stay in the ID map, but the loader files them only as inactive.
        AclLoader loader = new AclLoader(SNAPSHOTS.get(2), true);

        AclLoader.Result result = loader.build();

        Assertions.assertEquals(SNAPSHOTS.get(2), result.newAclsById());
        Assertions.assertEquals(result.newAclsByResource().size(), 0);
        // Four inactive keys match the three literal ACLs and one prefix ACL of the snapshot.
        Assertions.assertEquals(result.newInactiveAclsByResource().size(), 4);
        Assertions.assertEquals(result.newPrefixed().size(), 0);
        Assertions.assertEquals(result.newLiterals().size(), 0);
    }

    /**
     * Test that the AclLoader can correctly load a deleted Literal from and
     * added Literal to an existing state
     */
    @Test
    public void testLoadLiteralDelta() {
        // The first build gives the base state. Its Result maps go into the second constructor
        // along with the changes, so the second build applies only the delta.
        AclLoader loader = new AclLoader(SNAPSHOTS.get(0), true);

        AclLoader.Result result = loader.build();

        Map<Uuid, Optional<ConfluentStandardAcl>> changes = new HashMap<>();
        // Putting literal 3 under literal 0's id replaces that ACL in place, which amounts to a
        // remove plus an add under one id.
        changes.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.LITERAL_ACLS.get(0)), Optional.of(new ConfluentStandardAcl(StandardAuthorizerTestConstants.LITERAL_ACLS.get(3), Optional.empty())));
        // Optional.empty deletes literal 1 by its id.
        changes.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.LITERAL_ACLS.get(1)), Optional.empty());

        // The expected ID map is the snapshot with the same two changes applied.
        ImmutableMap<Uuid, ConfluentStandardAcl> newAclsById = ImmutableMap.from(SNAPSHOTS.get(0));
        newAclsById = newAclsById.updated(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.LITERAL_ACLS.get(0)),
            new ConfluentStandardAcl(StandardAuthorizerTestConstants.LITERAL_ACLS.get(3), Optional.empty()));
        newAclsById = newAclsById.removed(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.LITERAL_ACLS.get(1)));

        // Only literal 2's principal is expected to remain. Literals 0 and 1 are gone, and literal
        // 3 is filed under literal 2's principal, so the two must share a principal.
        ImmutableMap<Resource, ResourceAcls> expectedLiteralsForPrincipal = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.LITERAL_ACLS.get(2).resource(),
            new ResourceAcls(List.of(StandardAuthorizerTestConstants.LITERAL_ACLS.get(2))));
        ImmutableMap<KafkaPrincipal, ImmutableMap<Resource, ResourceAcls>> expectedLiterals = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.LITERAL_ACLS.get(2).kafkaPrincipal(),
            expectedLiteralsForPrincipal);

        expectedLiteralsForPrincipal = expectedLiteralsForPrincipal.updated(
            StandardAuthorizerTestConstants.LITERAL_ACLS.get(3).resource(),
            new ResourceAcls(List.of(StandardAuthorizerTestConstants.LITERAL_ACLS.get(3)))
        );
        // Writes the two-resource inner map over the one-resource map stored for the same
        // principal above.
        expectedLiterals = expectedLiterals.updated(StandardAuthorizerTestConstants.LITERAL_ACLS.get(2).kafkaPrincipal(), expectedLiteralsForPrincipal);

        AclLoader loader2 = new AclLoader(result.newAclsById(), result.newAclsByResource(), result.newInactiveAclsByResource(),
            result.newPrefixed(), result.newLiterals(), result.newResourceAclCounts(), true, changes);
        AclLoader.Result result2 = loader2.build();

        Assertions.assertEquals(newAclsById, result2.newAclsById());
        Assertions.assertEquals(expectedLiterals, result2.newLiterals());
        // The changes touch only literal ACLs, so the prefix trees must come through unchanged.
        Assertions.assertEquals(result.newPrefixed(), result2.newPrefixed());
    }

    /**
     * Test that the AclLoader can correctly load a deleted Prefix from and
     * added Prefix to an existing state
     */
    @Test
    public void testLoadPrefixDelta() {
        // Starts from snapshot 1 and applies three deltas in a chain, each loader taking the
        // previous Result's maps.
        AclLoader loader = new AclLoader(SNAPSHOTS.get(1), true);

        AclLoader.Result result1 = loader.build();

        Map<Uuid, Optional<ConfluentStandardAcl>> changes2 = new HashMap<>();
        // Deleting prefix 3 should leave the shared f node holding only prefix 4.
        changes2.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(3)), Optional.empty());

        AclLoader loader2 = new AclLoader(result1.newAclsById(), result1.newAclsByResource(), result1.newInactiveAclsByResource(),
            result1.newPrefixed(), result1.newLiterals(), result1.newResourceAclCounts(), true, changes2);
        AclLoader.Result result2 = loader2.build();

        // The wildcard-rooted trees are untouched by every delta below and are rebuilt identically
        // at each step.
        ImmutableMap<KafkaPrincipal, PrefixNode> expectedPrefixedForPrincipal2 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0))),
                new PrefixNode[]{new PrefixNode("foo_", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(0))), new PrefixNode[0])})
        );

        expectedPrefixedForPrincipal2 = expectedPrefixedForPrincipal2.updated(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1))), new PrefixNode[0])
        );

        ImmutableMap<ResourceType, ImmutableMap<KafkaPrincipal, PrefixNode>> expectedPrefixed2 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).resourceType(),
            expectedPrefixedForPrincipal2
        );

        expectedPrefixedForPrincipal2 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.PREFIX_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", ResourceAcls.EMPTY,
                new PrefixNode[]{new PrefixNode("mygroup", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(1))), new PrefixNode[0]),
                    new PrefixNode("foo", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(2))), new PrefixNode[0]),
                })
        );

        // Prefix 3's principal keeps its tree, now with only prefix 4 in the f node.
        expectedPrefixedForPrincipal2 = expectedPrefixedForPrincipal2.updated(
            StandardAuthorizerTestConstants.PREFIX_ACLS.get(3).kafkaPrincipal(),
            new PrefixNode("", ResourceAcls.EMPTY,
                new PrefixNode[]{new PrefixNode("f", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(4))), new PrefixNode[0]),
                })
        );

        expectedPrefixed2 = expectedPrefixed2.updated(
            ResourceType.GROUP,
            expectedPrefixedForPrincipal2
        );

        // Checked before the next delta, so a failure points at the deletion step.
        Assertions.assertEquals(expectedPrefixed2, result2.newPrefixed());

        Map<Uuid, Optional<ConfluentStandardAcl>> changes3 = new HashMap<>();
        // Deleting prefix 4 empties that principal's last node. Prefix 5, absent from snapshot 1,
        // is added under its own id.
        changes3.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(4)), Optional.empty());
        changes3.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(5)),
            Optional.of(new ConfluentStandardAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(5), Optional.empty())));

        AclLoader loader3 = new AclLoader(result2.newAclsById(), result2.newAclsByResource(), result2.newInactiveAclsByResource(),
            result2.newPrefixed(), result2.newLiterals(), result2.newResourceAclCounts(), true, changes3);
        AclLoader.Result result3 = loader3.build();

        ImmutableMap<KafkaPrincipal, PrefixNode> expectedPrefixedForPrincipal3 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0))),
                new PrefixNode[]{new PrefixNode("foo_", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(0))), new PrefixNode[0])})
        );

        expectedPrefixedForPrincipal3 = expectedPrefixedForPrincipal3.updated(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1))), new PrefixNode[0])
        );

        ImmutableMap<ResourceType, ImmutableMap<KafkaPrincipal, PrefixNode>> expectedPrefixed3 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).resourceType(),
            expectedPrefixedForPrincipal3
        );

        // Prefix 3's principal no longer appears, so a principal whose tree loses every ACL is
        // dropped from the map. Prefix 5 joins prefix 1's principal as node f, and because foo
        // starts with f, the foo node for prefix 2 moves under it rather than staying beside it.
        expectedPrefixedForPrincipal3 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.PREFIX_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", ResourceAcls.EMPTY,
                new PrefixNode[]{new PrefixNode("mygroup", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(1))), new PrefixNode[0]),
                    new PrefixNode("f", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(5))),
                        new PrefixNode[]{new PrefixNode("foo", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(2))), new PrefixNode[0])}),
                })
        );

        expectedPrefixed3 = expectedPrefixed3.updated(
            ResourceType.GROUP,
            expectedPrefixedForPrincipal3
        );

        Assertions.assertEquals(expectedPrefixed3, result3.newPrefixed());

        Map<Uuid, Optional<ConfluentStandardAcl>> changes4 = new HashMap<>();
        // Deleting prefix 5 again must undo that nesting.
        changes4.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(5)), Optional.empty());

        AclLoader loader4 = new AclLoader(result3.newAclsById(), result3.newAclsByResource(), result3.newInactiveAclsByResource(),
            result3.newPrefixed(), result3.newLiterals(), result3.newResourceAclCounts(), true, changes4);
        AclLoader.Result result4 = loader4.build();

        ImmutableMap<KafkaPrincipal, PrefixNode> expectedPrefixedForPrincipal4 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0))),
                new PrefixNode[]{new PrefixNode("foo_", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(0))), new PrefixNode[0])})
        );

        expectedPrefixedForPrincipal4 = expectedPrefixedForPrincipal4.updated(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", new ResourceAcls(List.of(StandardAuthorizerTestConstants.WILDCARD_ACLS.get(1))), new PrefixNode[0])
        );

        ImmutableMap<ResourceType, ImmutableMap<KafkaPrincipal, PrefixNode>> expectedPrefixed4 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.WILDCARD_ACLS.get(0).resourceType(),
            expectedPrefixedForPrincipal4
        );

        // With f gone, foo is again a direct child of the root next to mygroup, the same shape as
        // in snapshot 1.
        expectedPrefixedForPrincipal4 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.PREFIX_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", ResourceAcls.EMPTY,
                new PrefixNode[]{new PrefixNode("mygroup", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(1))), new PrefixNode[0]),
                    new PrefixNode("foo", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(2))), new PrefixNode[0]),
                })
        );

        expectedPrefixed4 = expectedPrefixed4.updated(
            ResourceType.GROUP,
            expectedPrefixedForPrincipal4
        );

        Assertions.assertEquals(expectedPrefixed4, result4.newPrefixed());
    }

    /**
     * Test that the AclLoader can correctly load added Prefixes into an empty
     * state
     */
    @Test
    public void testLoadPrefixDelta2() {
        // All six indexes start empty and the change map is empty, so build must yield empty
        // results, giving a base state without any snapshot.
        AclLoader loader1 = new AclLoader(ImmutableMap.empty(), ImmutableMap.empty(), ImmutableMap.empty(),
            ImmutableMap.empty(), ImmutableMap.empty(), ImmutableMap.empty(), true, Map.of());
        AclLoader.Result result1 = loader1.build();

        Assertions.assertEquals(Map.of(), result1.newPrefixed());

        Map<Uuid, Optional<ConfluentStandardAcl>> changes1 = new HashMap<>();
        // Two additions into the empty state; both ACLs share a principal under GROUP.
        changes1.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(1)),
            Optional.of(new ConfluentStandardAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(1), Optional.empty())));
        changes1.put(StandardAuthorizerTestConstants.idForAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(2)),
            Optional.of(new ConfluentStandardAcl(StandardAuthorizerTestConstants.PREFIX_ACLS.get(2), Optional.empty())));

        AclLoader loader2 = new AclLoader(result1.newAclsById(), result1.newAclsByResource(), result1.newInactiveAclsByResource(),
            result1.newPrefixed(), result1.newLiterals(), result1.newResourceAclCounts(), true, changes1);
        AclLoader.Result result2 = loader2.build();

        // The tree built from these two additions must equal the one snapshot 1 gives for the same
        // principal: mygroup and foo as sibling children of an empty root.
        ImmutableMap<KafkaPrincipal, PrefixNode> expectedPrefixedForPrincipal2 = ImmutableMap.singleton(
            StandardAuthorizerTestConstants.PREFIX_ACLS.get(1).kafkaPrincipal(),
            new PrefixNode("", ResourceAcls.EMPTY,
                new PrefixNode[]{new PrefixNode("mygroup", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(1))), new PrefixNode[0]),
                    new PrefixNode("foo", new ResourceAcls(List.of(StandardAuthorizerTestConstants.PREFIX_ACLS.get(2))), new PrefixNode[0]),
                })
        );

        ImmutableMap<ResourceType, ImmutableMap<KafkaPrincipal, PrefixNode>> expectedPrefixed2 = ImmutableMap.singleton(
            ResourceType.GROUP,
            expectedPrefixedForPrincipal2
        );

        Assertions.assertEquals(expectedPrefixed2, result2.newPrefixed());

    }
}
