package org.apache.kafka.coordinator.group;

import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;
import com.google.re2j.RegexAstComplexityGuard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Tests for {@link RegexAstComplexityGuard}.
 *
 * <p>Two test buckets:
 * <ul>
 *   <li>Complexity guard behavior: that {@code checkComplexity} rejects known attack shapes
 *       and accepts normal trigger patterns.</li>
 *   <li>Estimator accuracy: that for any pattern that RE2J successfully compiles,
 *       our predicted program size matches what RE2J actually produces
 *       ({@code Pattern.programSize()}).</li>
 * </ul>
 */
public class RegexAstComplexityGuardTest {

    /** Verifies that nested repeats whose size product overflows are rejected. */
    @Test
    void testArithmeticOverflowIsRejected() {
        // Eight nested {512} repeats multiply to 512^8 = 2^72 copies of the literal, which is past
        // the range of a long. The guard must throw here instead of letting the product wrap
        // around to a small value that would pass.
        String regex = "(?:(?:(?:(?:(?:(?:(?:a{512}){512}){512}){512}){512}){512}){512}){512}";
        assertThrows(PatternSyntaxException.class,
            () -> RegexAstComplexityGuard.checkComplexity(regex));
    }

    /**
     * Patterns RE2J accepts. The estimate must match {@code programSize()}.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "()", "abc", "\uD83D\uDE00", "[abc]", "[a-z]",
        ".", "(?s).",
        "^", "$", "(?m)^", "(?m)$", "\\A", "\\z", "\\b", "\\B",
        "(a)", "a*", "a+", "a?", "ab", "a|b", "a|b|c",
        "a{3}", "a{3,}", "a{0,}", "a{1,}", "a{0}", "a{2,5}", "a{0,5}", "a{1,1}",
        "\\b*",                         // STAR over an empty-width assertion.
        "(?:a?)*",                      // STAR over QUEST.
        "()*"                           // STAR over an empty-match body.
    })
    void testCheckComplexityMatchesRealProgramSize(String regex) {
        // The long estimate is compared with RE2J's int program size after widening. Any pattern
        // added to this list must compile in RE2J, or the test fails before the comparison.
        long est = RegexAstComplexityGuard.checkComplexity(regex);
        int real = Pattern.compile(regex).programSize();
        assertEquals(real, est, () -> "mismatch for " + regex);
    }

    /**
     * Each pattern's repeat bounds multiply to roughly 10^9 or more. The last two show that bodies
     * matching nothing, an empty group or a{0}, still have to count toward the size, not be
     * treated as free.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "(((a{1000}){1000}){1000}){999}",
        "((a{0,1000}){0,1000}){0,1000}",
        "((a{500}|b{500}){500}){500}",
        "(((()){1000}){1000}){1000}",
        "(((a{0}){1000}){1000}){1000}"
    })
    void testCheckComplexityRejectsAttackPatterns(String regex) {
        assertThrows(PatternSyntaxException.class,
            () -> RegexAstComplexityGuard.checkComplexity(regex));
    }

    /**
     * 2000 nested groups around a literal must be rejected as {@link PatternSyntaxException}.
     */
    @Test
    void testCheckComplexityRejectsExcessiveNestingDepth() {
        // There is no repeat here, only 2000 levels of capture groups. Depth alone must lead to
        // rejection, and it must surface as PatternSyntaxException like the size checks.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            sb.append('(');
        }
        sb.append('a');
        for (int i = 0; i < 2000; i++) {
            sb.append(')');
        }
        String deeplyNested = sb.toString();

        assertThrows(PatternSyntaxException.class,
            () -> RegexAstComplexityGuard.checkComplexity(deeplyNested));
    }

    /**
     * Realistic subscription patterns. All must pass under {@link RegexAstComplexityGuard#checkComplexity}.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "some-long-topic-name-[0-9]+",
        "long-topic-name-a|long-topic-name-b|long-topic-name-c",
        "some-uuid-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
        "foo", "foo.*", "foo|bar|baz",
        "^prefix-.*-suffix$",
        "[a-zA-Z0-9_.-]+", "[[:alnum:]_-]+", "[[abc]",
        "\\d+-\\w+", "topic-[0-9]{1,4}", "(topic-a|topic-b|topic-c){0,1}",
        "(?:topic-a|topic-b)",
        "(?i)topic-.*", "(?<name>foo-[0-9]+)", "(?P<name>foo-[0-9]+)",
        "(?i:foo)", "(?-i:foo)",
        "foo.*?bar", "a{2,3}?", "\\Qliteral.{with}(metachars)\\E",
        "\\p{L}+\\p{N}*", "\\x{1F600}", "\\x41", "\\pL",
        "((ab){1,3}){1,3}", "(prefix-[a-z]{1,20}){1,3}",
        "()", "(?:)", "a{0}", "(a{500}b{500}){5}", "((()))",
        "((\\x41){1000}){4}", "((\\pL){1000}){4}"
    })
    void testCheckComplexityAcceptsNormalUsagePatterns(String regex) {
        // The cast selects the ThrowingSupplier overload of assertDoesNotThrow, whose lambda
        // returns the estimate.
        assertDoesNotThrow((ThrowingSupplier<Long>) () -> RegexAstComplexityGuard.checkComplexity(regex));
    }
}
