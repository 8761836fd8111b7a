/*
 * Queries a remote admin HTTP service about one cluster and turns its JSON replies, parsed with
 * Gson, into a broker list or approval entries. getBrokers returns broker addresses directly.
 * initializeTopicsConfig and initializeGroupConfig instead push each returned status into the
 * shared AdminApprovalManager, so they must run before statuses are looked up there. Failures,
 * including parse errors and null fields, are rethrown as KafkaException.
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
import org.apache.kafka.clients.admin.AdminApprovalTopicObject;
import org.apache.kafka.clients.admin.AdminApprovalTopicsRespObject;
import org.apache.kafka.clients.admin.AdminConsumingGroupObject;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.utils.HttpClient;

public class RemoteKafkaAdminConfig {

	private static volatile RemoteKafkaAdminConfig instance;
	
	private HttpClient httpClient;
	private Gson gson;
	
	private static final String KAFKA_ADMIN_URL_TOPICS_LIST = "/cluster/topic/list?";
	private static final String KAFKA_ADMIN_URL_CLUSTER_DETAIL = "/cluster/details?";
	private static final String KAFKA_ADMIN_URL_GROUP_LIST = "/cluster/consumergroup/list?";
	
	public static RemoteKafkaAdminConfig getInstance() {
		if (instance == null) {
			synchronized (RemoteKafkaAdminConfig.class) {
				if (instance == null) {
					instance = new RemoteKafkaAdminConfig();
				}
			}
		}
		return instance;
	}
	
	/**
	 * This constructor is public, so callers can build their own instance with its own HTTP client
	 * and parser besides the shared one.
	 */
	public RemoteKafkaAdminConfig() {
		httpClient = new HttpClient();
		gson = new Gson();
	}
	

	public List<String> getBrokers(String address, String cluster) {
		try {
			// The path constant already ends in "?", so address must be the bare service base URL
			// and the query starts directly with name=.
			HttpResponse response = httpClient.get( address + KAFKA_ADMIN_URL_CLUSTER_DETAIL + "name=" + cluster);
			
			if (response.getEntity() != null) {
				// get the brokers list
				AdminApprovalClusterDetailRespObject adminApproval = gson.fromJson(
															EntityUtils.toString(response.getEntity(), "UTF-8"), 
															AdminApprovalClusterDetailRespObject.class);
				if( adminApproval.getResult() != null && adminApproval.getResult().getBrokers() != null){
				String urls = adminApproval.getResult().getBrokers();
				// Splits on commas and drops empty tokens, so "h1:9092,,h2:9092" yields two
				// entries.
				StringTokenizer st=new StringTokenizer(urls,",");
				List<String> addr = new ArrayList<String>();
				while(st.hasMoreElements()){
					addr.add(st.nextToken());
				}
				return addr;} else {
					return Collections.emptyList();
				}
			}
			// A reply with no body gives an empty list rather than an error.
			return Collections.emptyList();
		
		} catch (Exception e) {
			// Any exception, including a JSON parse failure, surfaces as KafkaException carrying
			// the topics message.
			throw new KafkaException(
					"initialize topics configuration from remote server failed.",
					e);
		}
	}
	
	public void initializeTopicsConfig(String address, String cluster)  throws KafkaException{
		try {
			// Requests only the first page, with a page size of 2000.
			HttpResponse response = httpClient.get(address
					+ KAFKA_ADMIN_URL_TOPICS_LIST + "cluster_name=" + cluster
					+ "&page_start=0&page_size=2000");

			if (response.getEntity() != null) {
				AdminApprovalTopicsRespObject adminApproval = gson.fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), AdminApprovalTopicsRespObject.class);
				// A reply missing result or content throws NullPointerException here, which the
				// catch below wraps.
				for (AdminApprovalTopicObject content : adminApproval.getResult().getContent()) {
					// Running this again replaces each topic's stored entry with a fresh object.
					AdminApprovalManager.getInstance().addTopic(content.getName(), content.getApprovalStatus());
				}
			}

		} catch (Exception e) {
			throw new KafkaException("initialize topics configuration from remote server failed.", e);
		}
	}


	public void initializeGroupConfig(String address, String cluster)  throws KafkaException{
		try {
			HttpResponse response = httpClient.get(address + KAFKA_ADMIN_URL_GROUP_LIST + "cluster_name=" + cluster + "&page_start=0&page_size=2000" );
			
			if (response.getEntity() != null) {
				AdminApprovalGroupRespObject adminApproval = gson.fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), AdminApprovalGroupRespObject.class);
				for (AdminConsumingGroupObject content : adminApproval.getResult().getContent()) {
					// Groups already present keep their object and only take the new status.
					AdminApprovalManager.getInstance().addGroup(content.getName(), content.getApprovalStatus());
				}
			}
		
		} catch (Exception e) {
			// Writes the exception to standard output before wrapping and rethrowing it.
			System.out.println("异常："+e.toString());
			throw new KafkaException(
					"initialize group configuration from remote server failed.",
					e);
		}
	}
}
