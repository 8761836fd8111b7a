/*
 * Talks to a remote admin server over HTTP through one lazily created shared instance, with the
 * same HttpClient and Gson reused by every call. Each method takes the server base address,
 * appends a fixed path and query, and parses the JSON reply with Gson. reportMetrics posts a
 * metrics snapshot, getBrokers turns the cluster detail into a broker list, and the two initialize
 * methods register approved topics or consumer groups with AdminApprovalManager and set the
 * producing or consuming service key. Exceptions raised while requesting or parsing are rethrown
 * as KafkaException.
 */
package org.apache.kafka.common.config;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.clients.admin.AdminApprovalClusterDetailRespObject;
import org.apache.kafka.clients.admin.AdminApprovalGroupRespObject;
import org.apache.kafka.clients.admin.AdminApprovalManager;
import org.apache.kafka.clients.admin.AdminApprovalStatus;
import org.apache.kafka.clients.admin.AdminApprovalTopicObject;
import org.apache.kafka.clients.admin.AdminApprovalTopicsRespObject;
import org.apache.kafka.clients.admin.AdminConsumingGroupObject;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.metrics.CustomizedKafkaMetrics;
import org.apache.kafka.common.utils.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteKafkaAdminConfig {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to threads that skip the lock.
     */
    private static volatile RemoteKafkaAdminConfig instance;

    private static Logger logger = LoggerFactory.getLogger(RemoteKafkaAdminConfig.class);

    private HttpClient httpClient = new HttpClient();

    private Gson gson = new Gson();

    private static final String KAFKA_ADMIN_URL_TOPICS_LIST = "/cluster/topic/list?";

    private static final String KAFKA_ADMIN_URL_CLUSTER_DETAIL = "/cluster/details?";

    private static final String KAFKA_ADMIN_URL_GROUP_LIST = "/cluster/consumergroup/list?";

    private static final String KAFKA_ADMIN_URL_METRICS_REPORT = "/metrics/upload";

    private String cosumingServiceKey;

    private String producingServiceKey;

    private static final String KAFKA_MESSAGE_SHARED_KEY = "<SHARED_KEY_PLACEHOLDER>";

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static RemoteKafkaAdminConfig getInstance() {
        if(instance == null) {
            synchronized (RemoteKafkaAdminConfig.class) {
                if(instance == null) {
                    instance = new RemoteKafkaAdminConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Posts the metrics as JSON to address plus /metrics/upload. A reply without an entity counts
     * as a failure. Whenever a response arrived, its body is logged in the finally block, and
     * errors while reading it are only logged.
     */
    public void reportMetrics(String address, CustomizedKafkaMetrics metrics) {
        HttpResponse response = null;
        try {
            response = httpClient.post(address +
                    KAFKA_ADMIN_URL_METRICS_REPORT, gson.toJson(metrics).getBytes());

            if(response.getEntity() == null) {
                throw new KafkaException("response is null.");
            }
        } catch (Exception e) {
            throw new KafkaException("report metrics to remote server failed." + e.getMessage(), e);
        } finally {
            if(response != null) {
                try {
                    logger.info(EntityUtils.toString(response.getEntity(), "UTF-8"));
                } catch (Exception exc) {
                    logger.error("close http response stream failed." + exc.getMessage());
                }
            }
        }
    }

    /**
     * Asks the cluster detail endpoint for the named service and splits its comma-separated broker
     * string, so "h1:9092,h2:9092" becomes [h1:9092, h2:9092]. StringTokenizer drops empty pieces,
     * so "h1,,h2" gives two entries.
     */
    public List<String> getBrokers(String address, String service) {
        try {
            HttpResponse response = httpClient.get(address + KAFKA_ADMIN_URL_CLUSTER_DETAIL +
                    "service_name=" + service);

            // A missing body, like a missing result or broker string below, yields an empty
            // immutable list rather than an exception.
            if(response.getEntity() == null) {
                return Collections.emptyList();
            }

            AdminApprovalClusterDetailRespObject adminApproval =
                    gson.fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"),
                            AdminApprovalClusterDetailRespObject.class);

            if(adminApproval.getResult() == null || adminApproval.getResult().getBrokers() == null) {
                return Collections.emptyList();
            }

            String urls = adminApproval.getResult().getBrokers();

            StringTokenizer st = new StringTokenizer(urls, ",");

            List<String> addr = new ArrayList<String>();

            while(st.hasMoreElements()) {
                addr.add(st.nextToken());
            }

            return addr;
        } catch (Exception e) {
            // Network and parse errors both end here, wrapped with the cause kept.
            throw new KafkaException("fetching broker's information from remote server failed.", e);
        }
    }

    /**
     * Sets the producing key first, so it stays set even if the request below fails. It then
     * requests only the first page, up to 2000 topics, and registers just those whose status
     * matches the approved value ignoring case; other topics are skipped here.
     */
    public void initializeTopicsConfig(String address, String service) throws KafkaException {
        try {
            this.producingServiceKey = KAFKA_MESSAGE_SHARED_KEY;

            HttpResponse response = httpClient.get(address + KAFKA_ADMIN_URL_TOPICS_LIST +
                    "service_name=" + service + "&page_start=0&page_size=2000");

            if (response.getEntity() != null) {
                AdminApprovalTopicsRespObject adminApproval =
                        gson.fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"),
                                AdminApprovalTopicsRespObject.class);

                // A reply without a result or content list throws NullPointerException here, which
                // the catch turns into KafkaException.
                for (AdminApprovalTopicObject content : adminApproval.getResult().getContent()) {
                    if (AdminApprovalStatus.ADMIN_APPROVAL_ST_APPROVED.
                            getApprovalStatus().equalsIgnoreCase(content.getApprovalStatus())) {

                        AdminApprovalManager.getInstance().addTopic(content.getName(), content.getApprovalStatus());
                    }
                }
            }
        } catch (Exception e) {
            throw new KafkaException("initialize topics configuration from remote server failed.", e);
        }
    }

    /**
     * Mirrors initializeTopicsConfig for consumer groups: it sets the consuming key before the
     * request, reads one page of up to 2000 groups, and registers the approved ones with
     * AdminApprovalManager.
     */
    public void initializeGroupConfig(String address, String service) throws KafkaException {
        try {
            this.cosumingServiceKey = KAFKA_MESSAGE_SHARED_KEY;
            HttpResponse response = httpClient.get(address + KAFKA_ADMIN_URL_GROUP_LIST +
                    "service_name=" + service + "&page_start=0&page_size=2000");

            if (response.getEntity() != null) {
                AdminApprovalGroupRespObject adminApproval =
                        gson.fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"),
                                AdminApprovalGroupRespObject.class);

                for (AdminConsumingGroupObject content : adminApproval.getResult().getContent()) {
                    if (AdminApprovalStatus.ADMIN_APPROVAL_ST_APPROVED.getApprovalStatus().
                            equalsIgnoreCase(content.getApprovalStatus())) {

                        AdminApprovalManager.getInstance().addGroup(content.getName(), content.getApprovalStatus());
                    }
                }
            }
        } catch (Exception e) {
            throw new KafkaException("initialize group configuration from remote server failed.", e);
        }
    }

    /**
     * Null until initializeGroupConfig or the setter assigns it.
     */
    public String getCosumingServiceKey() {
        return cosumingServiceKey;
    }

    public void setCosumingServiceKey(String cosumingServiceKey) {
        this.cosumingServiceKey = cosumingServiceKey;
    }

    /**
     * Null until initializeTopicsConfig or the setter assigns it.
     */
    public String getProducingServiceKey() {
        return producingServiceKey;
    }

    public void setProducingServiceKey(String producingServiceKey) {
        this.producingServiceKey = producingServiceKey;
    }
}
