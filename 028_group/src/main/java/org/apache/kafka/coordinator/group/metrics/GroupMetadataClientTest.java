/*
 * Checks that GroupMetadataClientService forwards each metadata query to a mocked GroupCoordinator
 * and returns the coordinator's future result. A fresh mock and client are created before every
 * test, so stubs from one test never affect another. Each test stubs one coordinator method,
 * matching any request context and exact arguments, then calls the client and blocks on get. It
 * then compares the result with an expected value. If the client forwarded different arguments,
 * the stub would not match and the comparison would fail.
 */
package org.apache.kafka.coordinator.group.metrics;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.message.StreamsGroupDescribeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.coordinator.group.GroupCoordinator;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.apache.kafka.common.GroupState.STABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class GroupMetadataClientTest {
    private GroupCoordinator groupCoordinator;
    private GroupMetadataClientService client;

    private final String fooTopic = "foo";
    private final String barTopic = "bar";
    /**
     * These IDs are shared by the stubs and the client calls. The eq matchers compare lists built
     * from them, and list equality depends on order, so both sides must list group1 before group2.
     */
    private final String groupId1 = "group1";
    private final String groupId2 = "group2";

    /**
     * Runs before each test so every test starts with an unstubbed coordinator and a client bound
     * to it.
     */
    @BeforeEach
    public void setup() {
        groupCoordinator = mock(GroupCoordinator.class);
        client = new GroupMetadataClientService(groupCoordinator);
    }

    @Test
    public void testListGroups() throws Exception {
        ListGroupsRequestData request = new ListGroupsRequestData();
        ListGroupsResponseData.ListedGroup group1 = new ListGroupsResponseData.ListedGroup()
                .setGroupId(groupId1)
                .setProtocolType("consumer")
                .setGroupState(STABLE.toString());
        ListGroupsResponseData.ListedGroup group2 = new ListGroupsResponseData.ListedGroup()
                .setGroupId(groupId2)
                .setProtocolType("consumer")
                .setGroupState(STABLE.toString());

        ListGroupsResponseData expectedResponse = new ListGroupsResponseData()
                .setGroups(List.of(group1, group2))
                .setErrorCode(Errors.NONE.code());

        // any() accepts whatever request context the client supplies on its own. eq(request)
        // requires that the forwarded request equals the one passed to the client.
        when(groupCoordinator.listGroups(any(AuthorizableRequestContext.class), eq(request)))
            .thenReturn(CompletableFuture.completedFuture(expectedResponse));

        // The client takes only the request and supplies the context itself, which is why the stub
        // ignores the context.
        CompletableFuture<ListGroupsResponseData> future = client.listGroups(request);
        ListGroupsResponseData result = future.get();

        // The expected response is the same object the stub returns, so equality shows the
        // completed value passes through unchanged.
        assertEquals(expectedResponse, result);
    }

    @Test
    public void testClassicGroupDescribe() throws Exception {
        // The expected list is built apart from the stubbed list, so the assertion relies on value
        // equality of the generated message classes.
        List<DescribeGroupsResponseData.DescribedGroup> expectedResponse =
            List.of(new DescribeGroupsResponseData.DescribedGroup()
                .setGroupId(groupId1)
                .setProtocolType("consumer")
                .setGroupState(STABLE.toString()),
                new DescribeGroupsResponseData.DescribedGroup()
                    .setGroupId(groupId2)
                    .setProtocolType("consumer")
                    .setGroupState(STABLE.toString()));

        // The stub matches only when the client forwards a list equal to [group1, group2] in that
        // order.
        when(groupCoordinator.describeGroups(any(AuthorizableRequestContext.class), eq(List.of(groupId1, groupId2))))
            .thenReturn(CompletableFuture.completedFuture(List.of(
                new DescribeGroupsResponseData.DescribedGroup()
                    .setGroupId(groupId1)
                    .setProtocolType("consumer")
                    .setGroupState(STABLE.toString()),
                new DescribeGroupsResponseData.DescribedGroup()
                    .setGroupId(groupId2)
                    .setProtocolType("consumer")
                    .setGroupState(STABLE.toString())
            )));

        CompletableFuture<List<DescribeGroupsResponseData.DescribedGroup>> future = client.classicGroupDescribe(List.of(groupId1, groupId2));
        List<DescribeGroupsResponseData.DescribedGroup> result = future.get();

        assertEquals(expectedResponse, result);
    }

    @Test
    public void testConsumerGroupDescribe() throws Exception {
        List<ConsumerGroupDescribeResponseData.DescribedGroup> expectedResponse =
            List.of(new ConsumerGroupDescribeResponseData.DescribedGroup()
                .setGroupId(groupId1)
                .setGroupState(STABLE.toString()),
                new ConsumerGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(groupId2)
                    .setGroupState(STABLE.toString()));

        // This is the same pattern as the classic describe: any context, and an exact, ordered
        // list of group IDs.
        when(groupCoordinator.consumerGroupDescribe(any(AuthorizableRequestContext.class), eq(List.of(groupId1, groupId2))))
            .thenReturn(CompletableFuture.completedFuture(List.of(
                new ConsumerGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(groupId1)
                    .setGroupState(STABLE.toString()),
                new ConsumerGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(groupId2)
                    .setGroupState(STABLE.toString())
            )));

        CompletableFuture<List<ConsumerGroupDescribeResponseData.DescribedGroup>> future = client.consumerGroupDescribe(List.of(groupId1, groupId2));
        List<ConsumerGroupDescribeResponseData.DescribedGroup> result = future.get();

        assertEquals(expectedResponse, result);
    }

    @Test
    public void testStreamsGroupDescribe() throws Exception {
        List<StreamsGroupDescribeResponseData.DescribedGroup> expectedResponse =
            List.of(new StreamsGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(groupId1)
                    .setGroupState(STABLE.toString()),
                new StreamsGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(groupId2)
                    .setGroupState(STABLE.toString()));

        // The third argument must be false for the stub to match. The client call below passes no
        // such flag, so the client itself must supply false.
        when(groupCoordinator.streamsGroupDescribe(
            any(AuthorizableRequestContext.class), eq(List.of(groupId1, groupId2)), eq(false)))
            .thenReturn(CompletableFuture.completedFuture(List.of(
                new StreamsGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(groupId1)
                    .setGroupState(STABLE.toString()),
                new StreamsGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(groupId2)
                    .setGroupState(STABLE.toString())
            )));

        // Only the group IDs are passed; the boolean seen by the coordinator comes from the
        // client.
        CompletableFuture<List<StreamsGroupDescribeResponseData.DescribedGroup>> future = client.streamsGroupDescribe(List.of(groupId1, groupId2));
        List<StreamsGroupDescribeResponseData.DescribedGroup> result = future.get();

        assertEquals(expectedResponse, result);
    }

    @Test
    public void testFetchAllOffsets() throws Exception {
        // An empty response group with default fields. The stub returns a different empty
        // instance, so the final check compares by value.
        OffsetFetchResponseData.OffsetFetchResponseGroup expectedResponse = new OffsetFetchResponseData.OffsetFetchResponseGroup();

        // Null topics requests the offsets of all topics.
        when(groupCoordinator.fetchOffsets(any(AuthorizableRequestContext.class),
            eq(new OffsetFetchRequestData.OffsetFetchRequestGroup().setGroupId(groupId1).setTopics(null)), eq(false)))
            .thenReturn(CompletableFuture.completedFuture(new OffsetFetchResponseData.OffsetFetchResponseGroup()));

        // Only the group ID is given. To match the stub, the client must build a request group
        // with that ID and null topics, and pass false as the last argument.
        CompletableFuture<OffsetFetchResponseData.OffsetFetchResponseGroup> future = client.fetchAllOffsets(groupId1);
        OffsetFetchResponseData.OffsetFetchResponseGroup result = future.get();
        assertEquals(expectedResponse, result);
    }
}
