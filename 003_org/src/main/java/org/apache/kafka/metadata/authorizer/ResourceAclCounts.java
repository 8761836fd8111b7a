package org.apache.kafka.metadata.authorizer;

import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.server.immutable.ImmutableMap;
import org.apache.kafka.server.immutable.ImmutableNavigableMap;

/// Efficiently tracks the number of ACLs for all resource names with the same resource type and
/// operation. This implementation is optimized for read-operations against the structure,
/// implemented using persistent immutable collections so that all copies provide a consistent
/// point-in-time view of ACL counts, whilst ensuring memory is shared for all data that has not
/// changed between copies.
///
/// Assuming the resource names are `a-literal`, `b-prefix`, `bc-prefix`, then instances will
/// contain:
/// ```
/// literals: {
///     "a-literal": 1
/// }
/// prefixes: {
///     "b-prefix": 1,
///     "bc-prefix": 2
/// }
/// ```
/// with all counts here being greater than zero.
///
/// `ResourceAclCounts` instances are immutable and their update methods will return a new instance
/// containing the update count.
final class ResourceAclCounts {

    /**
     * Start value; all counts are built up from it through `added`.
     */
    static final ResourceAclCounts EMPTY = new ResourceAclCounts(ImmutableMap.empty(), ImmutableNavigableMap.empty());

    /// Holds the count of ACLs per literal resource name.
    /// Key is the resource name.
    /// Value is the corresponding ACL count.
    /// No count will be zero.
    private final ImmutableMap<String, Integer> literals;

    /// Holds the count of ACLs per prefixed resource name.
    /// Key is the resource name.
    /// Value is the corresponding ACL count.
    /// No count will be zero.
    private final ImmutableNavigableMap<String, Integer> prefixes;

    /**
     *
     * @param literals The literal resource name index.
     * @param prefixes The prefix resource name index.
     * @see ResourceAclCounts
     */
    private ResourceAclCounts(
            final ImmutableMap<String, Integer> literals,
            final ImmutableNavigableMap<String, Integer> prefixes
    ) {
        this.literals = literals;
        this.prefixes = prefixes;
    }

    /// Returns an instance with the passed ACL counted.
    ///
    /// @param acl        The ACL to count. The acl is assumed to have a `PatternType` equal to
    ///                   `LITERAL` or `PREFIXED`.
    /// @return the new instance.
    ResourceAclCounts added(final StandardAcl acl) {
        final String name = acl.resourceName();

        // Only the map for the ACL's pattern type changes; the other map instance is reused
        // unchanged.
        if (acl.patternType() == PatternType.LITERAL) {
            return new ResourceAclCounts(
                    literals.updated(name, literals.getOrDefault(name, 0) + 1),
                    prefixes
            );
        }

        // Every pattern type other than LITERAL is counted as a prefix.
        return new ResourceAclCounts(
                literals,
                prefixes.updated(name, prefixes.getOrDefault(name, 0) + 1)
        );
    }

    /// Returns an instance with the passed ACL removed from the count.
    ///
    /// @param acl        The ACL to remove from the count. The acl is assumed to have a `PatternType` equal to
    ///                   `LITERAL` or `PREFIXED`.
    /// @return the new instance.
    ResourceAclCounts removed(final StandardAcl acl) {
        final String name = acl.resourceName();
        final ImmutableMap<String, Integer> updatedLiterals;
        final ImmutableNavigableMap<String, Integer> updatedPrefixes;
        if (acl.patternType() == PatternType.LITERAL) {
            // Removing an ACL whose literal name was never counted throws IllegalStateException
            // rather than going negative.
            final int curValue = countOf(literals, name);
            // A count of 1 drops the key instead of storing 0, keeping the no-zero-count rule that
            // `isEmpty` and `matches` rely on.
            updatedLiterals = curValue == 1
                    ? literals.removed(name)
                    : literals.updated(name, curValue - 1);
            updatedPrefixes = prefixes;
        } else {
            updatedLiterals = literals;
            // Same rule as the literal branch, applied to the prefix index.
            final int curValue = countOf(prefixes, name);
            updatedPrefixes = curValue == 1
                    ? prefixes.removed(name)
                    : prefixes.updated(name, curValue - 1);
        }
        return new ResourceAclCounts(updatedLiterals, updatedPrefixes);
    }

    private static int countOf(final Map<String, Integer> map, final String name) {
        final Integer curValue = map.get(name);
        if (curValue == null) {
            throw new IllegalStateException("No ACL count for resource name " + name);
        }
        return curValue;
    }

    /**
     * @return {@code true} if there are no reference counts for any resource name.
     */
    boolean isEmpty() {
        return literals.isEmpty() && prefixes.isEmpty();
    }

    /**
     * @param resourceName the resource name to lookup.
     * @return {@code  true} if any ACLs' resource name matches the passed {@code resourceName}.
     */
    boolean matches(final String resourceName) {
        // A literal `*` entry matches every resource name.
        return literals.containsKey("*")
                || literals.containsKey(resourceName)
                || hasPrefixOf(resourceName);
    }

    /**
     * Returns true if any key in `prefixes` is a prefix of `resourceName`, including the empty
     * key.
     */
    private boolean hasPrefixOf(final String resourceName) {
        String upper = resourceName;
        while (true) {
            // in lexicographically sorted order, find the candidate floor of the prefix to match
            // i.e. find the next greatest prefix that is lower (or equal to) `upper`
            final String prefix = prefixes.floorKey(upper);
            if (prefix == null) {
                // there's nothing less-than-or-equal to `upper` that can possibly be a prefix of `upper`, so done:
                return false;
            } else if (resourceName.startsWith(prefix)) {
                // we found a prefix:
                return true;
            } else {
                // find prefix information that may be useful to the next loop iteration:
                // - consider a scenario with upper == `abcd`, floor is `abca`, and abcd does not start with abca
                //   `abca` can't be a prefix of `abcd`, but some shorter shared prefix of `abca` may exist in `prefixes`,
                //   so try again using that `upper` to see if there is a floor that has a shorter shared prefix with `abcd`
                final int commonPrefixLength = commonPrefixLength(upper, prefix);
                // With nothing shared, only the empty prefix could still be a prefix of
                // `resourceName`.
                if (commonPrefixLength == 0) {
                    // there is no floor for `upper` under `prefixes` that shares any prefix characters,
                    // but `upper` may still have the '' prefix, in which case it matches:
                    return prefixes.containsKey("");
                }
                // Shrink `upper` to the part it shares with the failed floor. Any shorter key that
                // is a prefix of `resourceName` must sort at or below this string. Example: name
                // `abcd`, prefixes {`ab`, `abca`}: the floor of `abcd` is `abca` with 3 shared
                // chars, so `upper` becomes `abc`; its floor `ab` then matches. `upper` gets
                // strictly shorter on each pass, so the loop ends.
                upper = resourceName.substring(0, commonPrefixLength);
            }
        }
    }

    /**
     * Returns the number of leading chars two strings share, e.g. 3 for `abcd` and `abca`.
     */
    private static int commonPrefixLength(final String a, final String b) {
        final int limit = Math.min(a.length(), b.length());
        int i = 0;
        while (i < limit && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as `equals`, so equal instances hash equally.
        return Objects.hash(literals, prefixes);
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof final ResourceAclCounts other) {
            return literals.equals(other.literals) && prefixes.equals(other.prefixes);
        }
        return false;
    }

    @Override
    public String toString() {
        return "ResourceAclCounts(" +
                "literals=" + literals +
                ", prefixes=" + prefixes +
                ')';
    }

}
