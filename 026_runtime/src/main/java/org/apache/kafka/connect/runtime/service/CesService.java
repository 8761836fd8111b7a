/*
 * Sends metric data to an endpoint built from the configured project id, and manages background
 * upload tasks per connector. startUpload submits an UploadCesTaskWithResult to a shared static
 * executor and records it in a static list. stopUpload finds the first recorded task for a
 * connector name, closes it and drops it from the list. uploadToCes gets a token from IamService,
 * turns the metric list into JSON and posts it through httpPostWithJson. That method throws
 * ConnectException for any status other than 200, 201, 202 or 204. The executor and the task list
 * are static, so every instance shares them.
 */
package org.apache.kafka.connect.runtime.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cloud.api.ces.model.MetricData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.builder.DefaultExecutorFactory;
import org.apache.kafka.connect.runtime.core.UploadCesTaskWithResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CesService {
    private static final Logger log = LoggerFactory.getLogger(CesService.class);

    /**
     * Built by substituting the project id into the CES_ENDPOINT format string.
     */
    private final String cesUrl;

    private final String projectId = CommonConfiguration.USER_PROJECT_ID;

    /**
     * Shared by all instances; it is only set by initializeThreadPool.
     */
    private static ExecutorService executorService;

    /**
     * Gets one entry per startUpload call, so the same connector name can appear more than once;
     * stopUpload removes only the first match.
     */
    private static final List<UploadCesTaskWithResult> TASK_WITH_RESULTS = new ArrayList<>();

    public CesService() throws IOException {
        cesUrl = String.format(CommonConfiguration.CES_ENDPOINT,projectId);
    }

    /**
     * start uploading data to ces, multiple calls will reuse the existing thread pool.
     */
    public void startUpload(String connectorName, String connectorType) throws IOException {
        // The current static executor is passed in, so an existing pool is kept and a new default
        // one is made only while none exists.
        initializeThreadPool(executorService);
        UploadCesTaskWithResult uploadCesTaskWithResult =
                new UploadCesTaskWithResult(connectorName, connectorType);
        // The task runs on the pool without blocking; startUpload returns once it is submitted and
        // recorded.
        Future<?> future = executorService.submit(uploadCesTaskWithResult);
        future.isDone();
        TASK_WITH_RESULTS.add(uploadCesTaskWithResult);
        log.info("Start Uploading data, connector name: {}, connector type: {}.", connectorName,  connectorType);
    }

    /**
     * stop the upload task of a connector.
     * @param connectorName – name of the connector whose upload stops.
     */
    public void stopUpload(String connectorName) {
        // get() throws NoSuchElementException when no upload was started for this name.
        UploadCesTaskWithResult uploadCesTaskWithResult =
                TASK_WITH_RESULTS.stream().filter(m -> connectorName.equals(m.connectorName))
                        .findFirst().get();
        uploadCesTaskWithResult.closeThread();
        TASK_WITH_RESULTS.remove(uploadCesTaskWithResult);
        log.info("Stop Upload data, connector name: {}.", connectorName);
    }

    /**
     * initial thread pool
     */
    private void initializeThreadPool(ExecutorService executorService) {
        // Provided executorService we would use it, otherwise get a new default one.
        CesService.executorService = executorService == null ?
                new DefaultExecutorFactory().newExecutor() : executorService;
    }

    /**
     * upload metric data to ces
     * @param toCesMetricList – ces data list
     * @throws IOException ex
     */
    public void uploadToCes(List<MetricData> toCesMetricList) throws IOException {
        // Every failure is logged and rethrown. ConnectException from httpPostWithJson is
        // unchecked, so it passes through the second catch unchanged.
        try {
            IamService iamService = new IamService();
            final String userToken = iamService.getTokenByAkSk();
            ObjectMapper objectMapper = new ObjectMapper();
            // The whole list goes out as one JSON array in a single request.
            String jsonCesMetric = objectMapper.writeValueAsString(toCesMetricList);
            log.info("CesMetric:" + jsonCesMetric);
            httpPostWithJson(jsonCesMetric, cesUrl, userToken);
        } catch (IOException e) {
            log.error("upload ces error:" + e.getMessage());
            throw e;
        } catch (Exception ex) {
            log.error("upload ces error:" + ex.getMessage());
            throw ex;
        }
    }

    /**
     * http post with json
     */
    public static void httpPostWithJson(String jsonCesMetric, String url, String token) {
        boolean isSuccess = false;
        HttpPost post = null;
        CloseableHttpClient httpClient = null;
        try {
            // Connect and socket timeouts are each 2000 ms, so a stalled endpoint fails within
            // about two seconds per phase and surfaces as ConnectException.
            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder = requestBuilder.setConnectTimeout(2000);
            requestBuilder = requestBuilder.setSocketTimeout(2000);

            // A new client is built for each call and closed in the finally block.
            httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestBuilder.build()).build();

            // create http post
            post = new HttpPost(url);
            post.setHeader("Content-type", "application/json; charset=utf-8");
            post.setHeader("X-Auth-Token", token);

            StringEntity entity = new StringEntity(jsonCesMetric, StandardCharsets.UTF_8);
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);

            // execute post
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // The response body is consumed right away, so only the status code is used
            // afterwards.
            EntityUtils.consume(response.getEntity());

            // Only 200, 201, 202 and 204 count as success; for example 203 or 400 leads to the
            // throw below.
            switch (statusCode) {
                case 200:
                    isSuccess = true;
                    break;
                case 201:
                    isSuccess = true;
                    break;
                case 202:
                    isSuccess = true;
                    break;
                case 204:
                    isSuccess = true;
                    break;
                default:
                    isSuccess = false;
                    break;
            }
            if (!isSuccess) {
                log.error("upload metrics data to ces failed:" + response.toString());
                // Thrown inside the try, so the general catch logs it a second time and rethrows
                // the same ConnectException without wrapping it.
                throw new ConnectException(response.toString());
            }
        } catch (SocketTimeoutException e) {
            log.error("Upload metrics data time out :" + e.getMessage(), e);
            throw new ConnectException(e);
        } catch (Exception ex) {
            log.error("upload metrics data to ces failed:" + ex.getMessage(), ex);
            throw ex instanceof ConnectException ? (ConnectException) ex : new ConnectException(ex);
        } finally {
            // A failure to close is only logged, so it does not replace the outcome of the post.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    log.warn("close http client error:" + e.getMessage());
                }
            }
        }
    }
}
