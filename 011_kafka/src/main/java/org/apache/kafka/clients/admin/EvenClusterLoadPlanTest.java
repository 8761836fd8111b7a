/*
 * Checks the text that EvenClusterLoadPlan.printableForm produces for a rebalance plan assembled
 * from nested stats objects: replica movement, broker lists, cluster totals, per-broker balance
 * and per-goal statistics. The first test builds one fully populated plan and asserts that many
 * expected fragments appear somewhere in the output. The second test builds three small plans that
 * differ only in their movement counts, and checks how the move summary is worded for intra-broker
 * moves, inter-broker moves and no moves. Each test builds its own objects, and the tests share no
 * state.
 */
package org.apache.kafka.clients.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class EvenClusterLoadPlanTest {

    @Test
    public void testEvenClusterLoadPlanPrintableForm() {
        // These two values fill the inter-broker slots of the replica movement stats below; the
        // intra-broker slots there are passed as zero.
        int interBrokerMoves = 10;
        double interBrokerMovesMB = 15.5;

        // Network resources values
        double avgNetworkInboundKbps = 28240.951;
        // Each produce figure is one third of the matching network figure, e.g. 28240.951 / 3 =
        // 9413.650333…; the format assertions read the value back through accessors, so it need
        // not be round.
        double avgProduceInboundKbps = avgNetworkInboundKbps / 3;
        double maxNetworkInboundKbps = 29985.133;
        double maxProduceInboundKbps = maxNetworkInboundKbps / 3;
        double minNetworkInboundKbps = 25717.080;
        double minProduceInboundKbps = minNetworkInboundKbps / 3;
        double stdNetworkInboundKbps = 1286.804;
        double stdProduceInboundKbps = stdNetworkInboundKbps / 3;

        // Outbound figures follow the same one-third rule, e.g. 27849.211 / 3 ≈ 9283.0703 for the
        // consumer average.
        double avgNetworkOutboundKbps = 27849.211;
        double avgConsumeOutboundKbps = avgNetworkOutboundKbps / 3;
        double maxNetworkOutboundKbps = 29369.832;
        double maxConsumeOutboundKbps = maxNetworkOutboundKbps / 3;
        double minNetworkOutboundKbps = 25808.670;
        double minConsumeOutboundKbps = minNetworkOutboundKbps / 3;
        double stdNetworkOutboundKbps = 1440.964;
        double stdConsumeOutboundKbps = stdNetworkOutboundKbps / 3;

        // Only passed into the movement stats; this test makes no assertion about leadership text.
        int leadershipMoves = 19;

        // The assertions below search for each list's List.toString form, e.g. "[7, 8]", so the
        // output must render lists in that bracketed, comma-space style.
        List<Integer> brokersExcludedForLeadership = Arrays.asList(7, 8);
        // An empty list prints as "[]", so the assertion on it only needs that literal to appear
        // somewhere in the output.
        List<Integer> brokersExcludedForReplicaMove = new ArrayList<>();
        List<Integer> newBrokers = Arrays.asList(3, 7);
        List<Integer> deadOrRemovedBrokers = Arrays.asList(2, 4);

        int recentWindows = 1;
        double partitionCoveragePercent = 90.5;
        List<String> excludedTopics = Arrays.asList("topic1", "topic2");

        // Expected to appear as the single fragment "10 brokers 500 replicas 20 topics".
        int totalBrokers = 10;
        int totalReplicas = 500;
        int totalTopics = 20;

        // The balancedness scores go into the plan but no assertion checks them.
        double balancednessScorePreRebalance = 80.7;
        double balancednessScorePostRebalance = 99.7;
        List<String> movementGeneratingGoals = Arrays.asList("ReplicaDistributionGoal", "RackAwareGoal");

        // All five brokers carry identical metric values and differ only in the first two
        // arguments.
        EvenClusterLoadPlanBrokerStats brokerStats01 =
                new EvenClusterLoadPlanBrokerStats(0, "host0", 35209.719, 14.030, 23.649, 9833.179, 13814.700, 29368.961, 75145.148, 47, 71);
        EvenClusterLoadPlanBrokerStats brokerStats02 =
                new EvenClusterLoadPlanBrokerStats(1, "host1", 35209.719, 14.030, 23.649, 9833.179, 13814.700, 29368.961, 75145.148, 47, 71);
        EvenClusterLoadPlanBrokerStats brokerStats03 =
                new EvenClusterLoadPlanBrokerStats(2, "host2", 35209.719, 14.030, 23.649, 9833.179, 13814.700, 29368.961, 75145.148, 47, 71);
        EvenClusterLoadPlanBrokerStats brokerStats04 =
                new EvenClusterLoadPlanBrokerStats(3, "host3", 35209.719, 14.030, 23.649, 9833.179, 13814.700, 29368.961, 75145.148, 47, 71);
        EvenClusterLoadPlanBrokerStats brokerStats05 =
                new EvenClusterLoadPlanBrokerStats(4, "host4", 35209.719, 14.030, 23.649, 9833.179, 13814.700, 29368.961, 75145.148, 47, 71);
        // Broker stats pre-rebalance and post-rebalance are the same
        List<EvenClusterLoadPlanBrokerStats> brokerStatsPreRebalance =
                Arrays.asList(brokerStats01, brokerStats02, brokerStats03, brokerStats04, brokerStats05);
        // The same five objects are reused, so any text from the post-rebalance list is identical
        // to the pre-rebalance list, and the assertions cannot tell which section matched.
        List<EvenClusterLoadPlanBrokerStats> brokerStatsPostRebalance =
                Arrays.asList(brokerStats01, brokerStats02, brokerStats03, brokerStats04, brokerStats05);

        //// Goal Stats
        // CPU goal resources stats
        EvenClusterLoadPlanGoalStatsResources avgResourcesCpu = new EvenClusterLoadPlanGoalStatsResources(
                28.835, avgNetworkInboundKbps, avgProduceInboundKbps, avgNetworkOutboundKbps, avgConsumeOutboundKbps, 45366.010, 87839.004, 157, 52, 8);
        // Max, min and std tuples take the same argument order as the average one: CPU, the four
        // network figures, two further doubles, then three integer counts.
        EvenClusterLoadPlanGoalStatsResources maxResourcesCpu = new EvenClusterLoadPlanGoalStatsResources(
                31.273, maxNetworkInboundKbps, maxProduceInboundKbps, maxNetworkOutboundKbps, maxConsumeOutboundKbps, 48095.633, 91267.646, 172, 58, 50);
        EvenClusterLoadPlanGoalStatsResources minResourcesCpu = new EvenClusterLoadPlanGoalStatsResources(
                24.939, minNetworkInboundKbps, minProduceInboundKbps, minNetworkOutboundKbps, minConsumeOutboundKbps, 43224.656, 79481.926, 143, 47, 0);
        EvenClusterLoadPlanGoalStatsResources stdResourcesCpu = new EvenClusterLoadPlanGoalStatsResources(
                1.965, stdNetworkInboundKbps, stdProduceInboundKbps, stdNetworkOutboundKbps, stdConsumeOutboundKbps, 1927.479, 4050.075, 14, 5, 6);
        // Overview stats
        String goalStatusCpu = "VIOLATED";
        // Reused as the goal name here, as a rejecting goal of the second goal, and in the "name
        // (status)" assertion.
        String cpuUsageDistributionGoal = "CpuUsageDistributionGoal";
        int generatedProposalsCpu = 467;
        int rejectedProposalsCpu = 455;
        // Rejected and accepted shares are fractions, not percentages: 455 / 467 ≈ 0.974 and 12 /
        // 467 ≈ 0.026, and they are stored as given.
        double rejectedProposalsPercentCpu = 0.97;
        int acceptedProposalsCpu = 12;
        double acceptedProposalsPercentCpu = 0.026;
        int movesCpu = 1;
        int swapsCpu = 0;
        // Only the first entry is asserted, as "ReplicaDistributionGoal: 60".
        List<EvenClusterLoadPlanGoalStatsOverviewRejectingGoal> rejectingGoalsCpu = Arrays.asList(
                new EvenClusterLoadPlanGoalStatsOverviewRejectingGoal("ReplicaDistributionGoal", 60),
                new EvenClusterLoadPlanGoalStatsOverviewRejectingGoal("NetworkInboundUsageDistributionGoal", 37),
                new EvenClusterLoadPlanGoalStatsOverviewRejectingGoal("RackAwareGoal", 172),
                new EvenClusterLoadPlanGoalStatsOverviewRejectingGoal("NetworkOutboundUsageDistributionGoal", 4));
        // Argument order is the status, then the rejecting goals, then generated, rejected,
        // rejected share, accepted, accepted share, moves, swaps.
        EvenClusterLoadPlanGoalStatsOverview overviewCpu = new EvenClusterLoadPlanGoalStatsOverview(
                goalStatusCpu, rejectingGoalsCpu,
                generatedProposalsCpu, rejectedProposalsCpu, rejectedProposalsPercentCpu,
                acceptedProposalsCpu, acceptedProposalsPercentCpu, movesCpu, swapsCpu);
        // A goal bundles its name, four resource tuples and the overview.
        EvenClusterLoadPlanGoalStats goalStatsCpu = new EvenClusterLoadPlanGoalStats(
                cpuUsageDistributionGoal, avgResourcesCpu, maxResourcesCpu, minResourcesCpu, stdResourcesCpu, overviewCpu);


        // LeaderBytesIn goal resources stats
        EvenClusterLoadPlanGoalStatsResources avgResourcesLeaderBytesIn = new EvenClusterLoadPlanGoalStatsResources(
                28.835, avgNetworkInboundKbps, avgProduceInboundKbps, avgNetworkOutboundKbps, avgConsumeOutboundKbps, 45366.010, 87839.004, 157, 52, 8);
        // These tuples match the CPU goal's exactly, so an AVG/MAX/MIN/STD assertion below may be
        // satisfied by either goal's block.
        EvenClusterLoadPlanGoalStatsResources maxResourcesLeaderBytesIn = new EvenClusterLoadPlanGoalStatsResources(
                31.273, maxNetworkInboundKbps, maxProduceInboundKbps, maxNetworkOutboundKbps, maxConsumeOutboundKbps, 48095.633, 91267.646, 172, 58, 50);
        EvenClusterLoadPlanGoalStatsResources minResourcesLeaderBytesIn = new EvenClusterLoadPlanGoalStatsResources(
                24.939, minNetworkInboundKbps, minProduceInboundKbps, minNetworkOutboundKbps, minConsumeOutboundKbps, 43224.656, 79481.926, 143, 47, 0);
        EvenClusterLoadPlanGoalStatsResources stdResourcesLeaderBytesIn = new EvenClusterLoadPlanGoalStatsResources(
                1.965, stdNetworkInboundKbps, stdProduceInboundKbps, stdNetworkOutboundKbps, stdConsumeOutboundKbps, 1927.479, 4050.075, 14, 5, 6);
        // Overview stats
        String networkInboundUsageDistributionGoal = "NetworkInboundUsageDistributionGoal";
        // Differs from the CPU goal's "VIOLATED", so both statuses must appear in the output.
        String leaderBytesInStatus = "FIXED";
        List<EvenClusterLoadPlanGoalStatsOverviewRejectingGoal> rejectingGoalsLeaderBytesIn = Arrays.asList(
                new EvenClusterLoadPlanGoalStatsOverviewRejectingGoal(cpuUsageDistributionGoal, 1));
        // Two proposals split evenly, one rejected and one accepted, which gives the 0.5 shares.
        int generatedProposalsLeaderBytesIn = 2;
        int rejectedProposalsLeaderBytesIn = 1;
        double rejectedProposalsPercentLeaderBytesIn = 0.5;
        int acceptedProposalsLeaderBytesIn = 1;
        double acceptedProposalsPercentLeaderBytesIn = 0.5;
        int movesLeaderBytesIn = 0;
        int swapsLeaderBytesIn = 0;
        EvenClusterLoadPlanGoalStatsOverview overviewLeaderBytesIn = new EvenClusterLoadPlanGoalStatsOverview(
                leaderBytesInStatus, rejectingGoalsLeaderBytesIn,
                generatedProposalsLeaderBytesIn, rejectedProposalsLeaderBytesIn, rejectedProposalsPercentLeaderBytesIn,
                acceptedProposalsLeaderBytesIn, acceptedProposalsPercentLeaderBytesIn, movesLeaderBytesIn, swapsLeaderBytesIn);
        EvenClusterLoadPlanGoalStats goalStatsLeaderBytesIn = new EvenClusterLoadPlanGoalStats(
                networkInboundUsageDistributionGoal,
                avgResourcesLeaderBytesIn, maxResourcesLeaderBytesIn, minResourcesLeaderBytesIn, stdResourcesLeaderBytesIn, overviewLeaderBytesIn);

        // No goal is listed as violated after optimization.
        List<String> violatedGoalsBeforeOptimization = Arrays.asList("ReplicaDistributionGoal", "RackAwareGoal");
        List<String> violatedGoalsAfterOptimization = new ArrayList<>();

        // The argument order, confirmed by the second test, is inter-broker moves, inter-broker
        // MB, intra-broker moves, intra-broker MB, leadership moves.
        EvenClusterLoadPlanReplicaMovementStats replicaMovementStats =
                new EvenClusterLoadPlanReplicaMovementStats(interBrokerMoves, interBrokerMovesMB, 0, 0, leadershipMoves);
        EvenClusterLoadPlanBrokerRelatedStats brokerRelatedStats =
                new EvenClusterLoadPlanBrokerRelatedStats(brokersExcludedForLeadership, brokersExcludedForReplicaMove, newBrokers, deadOrRemovedBrokers);
        // Arguments are windows, coverage percent, excluded topics, then the broker, replica and
        // topic totals.
        EvenClusterLoadPlanClusterRelatedStats clusterRelatedStats =
                new EvenClusterLoadPlanClusterRelatedStats(recentWindows, partitionCoveragePercent, excludedTopics, totalBrokers, totalReplicas, totalTopics);
        EvenClusterLoadPlanDetailedClusterBalanceStats clusterBalanceStats =
                new EvenClusterLoadPlanDetailedClusterBalanceStats(balancednessScorePreRebalance, balancednessScorePostRebalance,
                        brokerStatsPreRebalance, brokerStatsPostRebalance);
        // Both goal stats are passed in this order, CPU first.
        EvenClusterLoadPlanGoalRelatedStats goalRelatedStats =
                new EvenClusterLoadPlanGoalRelatedStats(movementGeneratingGoals,
                        Arrays.asList(goalStatsCpu, goalStatsLeaderBytesIn),
                        violatedGoalsBeforeOptimization,
                        violatedGoalsAfterOptimization);
        // The plan is built only from the five stats groups; printableForm derives its text from
        // them.
        EvenClusterLoadPlan evenClusterLoadPlan =
                new EvenClusterLoadPlan(replicaMovementStats, brokerRelatedStats, clusterRelatedStats, clusterBalanceStats, goalRelatedStats);

        String printableForm = evenClusterLoadPlan.printableForm();
        // Non-null and non-empty are checked first, so a blank result fails here before the
        // substring checks.
        Assertions.assertNotNull(printableForm);
        Assertions.assertFalse(printableForm.isEmpty());

        assertStringContains(newBrokers.toString(), printableForm);
        assertStringContains(deadOrRemovedBrokers.toString(), printableForm);
        assertStringContains(excludedTopics.toString(), printableForm);
        assertStringContains(brokersExcludedForLeadership.toString(), printableForm);
        assertStringContains(brokersExcludedForReplicaMove.toString(), printableForm);
        // The format yields "10 brokers 500 replicas 20 topics", so the words and single spaces
        // must match exactly.
        assertStringContains(String.format("%d brokers %d replicas %d topics", totalBrokers, totalReplicas, totalTopics), printableForm);

        assertStringContains(String.format("%s (%s)", cpuUsageDistributionGoal, goalStatusCpu), printableForm);
        // The expected line comes from the tuple's own accessors through %.2f, with %% for a
        // literal percent sign and \t after each colon; the output must match this layout
        // character for character, e.g. disk 45366.010 appears as "45366.01MB".
        assertStringContains(String.format("AVG: {cpu:\t%.2f%% networkInbound:\t%.2fKBps producerInbound:\t%.2fKBps networkOutbound:\t%.2fKBps consumerOutbound:\t%.2fKBps disk:\t%.2fMB potentialNwOut:\t%.2fKBps replicas:\t%d leaderReplicas:\t%d topicReplicas:\t%d}",
                avgResourcesCpu.cpuPercent(), avgResourcesCpu.networkInboundKBps(), avgResourcesCpu.producerInboundKBps(), avgResourcesCpu.networkOutboundKBps(), avgResourcesCpu.consumerOutboundKBps(), avgResourcesCpu.diskMB(), avgResourcesCpu.potentialNwOutKBps(), avgResourcesCpu.replicas(), avgResourcesCpu.leaderReplicas(), avgResourcesCpu.topicReplicas()), printableForm);
        // Same layout with a MAX prefix, e.g. disk 48095.633 becomes "48095.63MB" and the counts
        // 172, 58, 50 print as plain integers.
        assertStringContains(String.format("MAX: {cpu:\t%.2f%% networkInbound:\t%.2fKBps producerInbound:\t%.2fKBps networkOutbound:\t%.2fKBps consumerOutbound:\t%.2fKBps disk:\t%.2fMB potentialNwOut:\t%.2fKBps replicas:\t%d leaderReplicas:\t%d topicReplicas:\t%d}",
                maxResourcesCpu.cpuPercent(), maxResourcesCpu.networkInboundKBps(), maxResourcesCpu.producerInboundKBps(), maxResourcesCpu.networkOutboundKBps(), maxResourcesCpu.consumerOutboundKBps(), maxResourcesCpu.diskMB(), maxResourcesCpu.potentialNwOutKBps(), maxResourcesCpu.replicas(), maxResourcesCpu.leaderReplicas(), maxResourcesCpu.topicReplicas()), printableForm);
        // MIN line; the zero topic-replica count prints as "topicReplicas:\t0".
        assertStringContains(String.format("MIN: {cpu:\t%.2f%% networkInbound:\t%.2fKBps producerInbound:\t%.2fKBps networkOutbound:\t%.2fKBps consumerOutbound:\t%.2fKBps disk:\t%.2fMB potentialNwOut:\t%.2fKBps replicas:\t%d leaderReplicas:\t%d topicReplicas:\t%d}",
                minResourcesCpu.cpuPercent(), minResourcesCpu.networkInboundKBps(), minResourcesCpu.producerInboundKBps(), minResourcesCpu.networkOutboundKBps(), minResourcesCpu.consumerOutboundKBps(), minResourcesCpu.diskMB(), minResourcesCpu.potentialNwOutKBps(), minResourcesCpu.replicas(), minResourcesCpu.leaderReplicas(), minResourcesCpu.topicReplicas()), printableForm);
        // STD line; e.g. disk 1927.479 becomes "1927.48MB".
        assertStringContains(String.format("STD: {cpu:\t%.2f%% networkInbound:\t%.2fKBps producerInbound:\t%.2fKBps networkOutbound:\t%.2fKBps consumerOutbound:\t%.2fKBps disk:\t%.2fMB potentialNwOut:\t%.2fKBps replicas:\t%d leaderReplicas:\t%d topicReplicas:\t%d}",
                stdResourcesCpu.cpuPercent(), stdResourcesCpu.networkInboundKBps(), stdResourcesCpu.producerInboundKBps(), stdResourcesCpu.networkOutboundKBps(), stdResourcesCpu.consumerOutboundKBps(), stdResourcesCpu.diskMB(), stdResourcesCpu.potentialNwOutKBps(), stdResourcesCpu.replicas(), stdResourcesCpu.leaderReplicas(), stdResourcesCpu.topicReplicas()), printableForm);
        // Plain concatenation gives fragments such as "467 proposals generated" and "455
        // rejected".
        assertStringContains(generatedProposalsCpu + " proposals generated", printableForm);
        assertStringContains(rejectedProposalsCpu + " rejected", printableForm);
        assertStringContains(acceptedProposalsCpu + " accepted", printableForm);
        // Expects "1 moves" and "0 swaps" literally, so the count is not pluralised by value.
        assertStringContains(movesCpu + " moves", printableForm);
        assertStringContains(swapsCpu + " swaps", printableForm);
        // Builds "ReplicaDistributionGoal: 60" from the first rejecting goal's accessors.
        assertStringContains(String.format("%s: %d", rejectingGoalsCpu.get(0).goalName(), rejectingGoalsCpu.get(0).proposalsRejected()), printableForm);
        // Shows the second goal appears with its own status, "NetworkInboundUsageDistributionGoal
        // (FIXED)".
        assertStringContains(String.format("%s (%s)", networkInboundUsageDistributionGoal, leaderBytesInStatus), printableForm);
        // Each broker's own printable form must appear verbatim inside the plan's output.
        assertStringContains(brokerStats01.getPrintableForm(), printableForm);
        assertStringContains(brokerStats02.getPrintableForm(), printableForm);
        assertStringContains(brokerStats03.getPrintableForm(), printableForm);
        assertStringContains(brokerStats04.getPrintableForm(), printableForm);
        assertStringContains(brokerStats05.getPrintableForm(), printableForm);
    }

    @Test
    public void testEvenClusterLoadPlanPrintableFormIntraBroker() {
        // Only intra-broker moves are non-zero in the first plan of this test.
        int intraBrokerMoves = 5;
        double intraBrokerMovesMB = 8.5;
        // With zero leadership moves, the output is expected to omit the phrase "leadership
        // moves".
        int leadershipMoves = 0;

        // One broker serves as both the pre- and post-rebalance list in all three plans.
        EvenClusterLoadPlanBrokerStats brokerStats =
                new EvenClusterLoadPlanBrokerStats(0, "host0", 35209.719, 14.030, 23.649, 9833.179, 13814.700, 29368.961, 75145.148, 47, 71);

        // Test with intra-broker moves present
        EvenClusterLoadPlan plan = new EvenClusterLoadPlan(
                new EvenClusterLoadPlanReplicaMovementStats(0, 0, intraBrokerMoves, intraBrokerMovesMB, leadershipMoves),
                new EvenClusterLoadPlanBrokerRelatedStats(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()),
                new EvenClusterLoadPlanClusterRelatedStats(1, 90.5, new ArrayList<>(), 10, 500, 20),
                new EvenClusterLoadPlanDetailedClusterBalanceStats(80.7, 99.7, Arrays.asList(brokerStats), Arrays.asList(brokerStats)),
                new EvenClusterLoadPlanGoalRelatedStats(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));

        // The three plans share cluster, broker and goal inputs; only the movement stats change,
        // so differences in output come from that group.
        String printable = plan.printableForm();
        // A non-zero intra-broker count must produce the "intra-broker replica" phrase.
        assertStringContains("intra-broker replica", printable);
        // Should not contain leadership moves
        Assertions.assertFalse(printable.contains("leadership moves"));

        // Test with inter-broker moves present (no intra-broker)
        EvenClusterLoadPlan interPlan = new EvenClusterLoadPlan(
                new EvenClusterLoadPlanReplicaMovementStats(3, 5.0, 0, 0, 2),
                new EvenClusterLoadPlanBrokerRelatedStats(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()),
                new EvenClusterLoadPlanClusterRelatedStats(1, 90.5, new ArrayList<>(), 10, 500, 20),
                new EvenClusterLoadPlanDetailedClusterBalanceStats(80.7, 99.7, Arrays.asList(brokerStats), Arrays.asList(brokerStats)),
                new EvenClusterLoadPlanGoalRelatedStats(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        // Three inter-broker moves of 5.0 MB and two leadership moves, with no intra-broker moves.
        String interPrintable = interPlan.printableForm();
        // Both the inter-broker phrase and "leadership moves" must appear once leadership moves
        // are non-zero.
        assertStringContains("inter-broker replica", interPrintable);
        assertStringContains("leadership moves", interPrintable);

        // Test with no moves at all
        EvenClusterLoadPlan zeroPlan = new EvenClusterLoadPlan(
                new EvenClusterLoadPlanReplicaMovementStats(0, 0, 0, 0, 0),
                new EvenClusterLoadPlanBrokerRelatedStats(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()),
                new EvenClusterLoadPlanClusterRelatedStats(1, 90.5, new ArrayList<>(), 10, 500, 20),
                new EvenClusterLoadPlanDetailedClusterBalanceStats(80.7, 99.7, Arrays.asList(brokerStats), Arrays.asList(brokerStats)),
                new EvenClusterLoadPlanGoalRelatedStats(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        // All five movement values are zero.
        String zeroPrintable = zeroPlan.printableForm();
        // With nothing moved, the summary must contain "no moves".
        assertStringContains("no moves", zeroPrintable);
    }

    /**
     * The substring comes first and the searched text second; the failure message embeds the whole
     * output so a mismatch can be read directly.
     */
    private void assertStringContains(String substring, String string) {
        Assertions.assertTrue(string.contains(substring), "Expected string to contain '" + substring + "', but it was " + string);
    }
}
