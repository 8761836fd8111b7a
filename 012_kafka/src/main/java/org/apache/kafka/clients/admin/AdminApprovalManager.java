/*
 * Keeps one process-wide, in-memory registry of approval statuses for topics and groups, each
 * keyed by name in a concurrent map. Callers get the shared instance from getInstance, fill it
 * with addTopic and addGroup, then read statuses back by name; null means the name was never
 * added.
 */
package org.apache.kafka.clients.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdminApprovalManager {

	/**
	 * Volatile so that the double-checked locking in getInstance never gives another thread a
	 * reference to a half-built object.
	 */
	private static volatile AdminApprovalManager instance;

	private Map<String, AdminApprovalGroup> groups = new ConcurrentHashMap<String, AdminApprovalGroup>();
	private Map<String, AdminApprovalTopic> topics = new ConcurrentHashMap<String, AdminApprovalTopic>();
	
	public static AdminApprovalManager getInstance() {
		if (instance == null) {
			synchronized (AdminApprovalManager.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (instance == null) {
					instance = new AdminApprovalManager();
				}
			}
		}
		return instance;
	}
	
	public void addTopic(String topic, String topicApprovalStatus) {
		AdminApprovalTopic adminTopic = new AdminApprovalTopic();
		adminTopic.setApprovalStatus(topicApprovalStatus);
		adminTopic.setTopic(topic);
		
		// Replaces any earlier entry for the same topic; a null topic name makes ConcurrentHashMap
		// throw NullPointerException.
		topics.put(topic, adminTopic);
	}
	
	public void addGroup(String group, String groupApprovalStatus) {
		AdminApprovalGroup adminGroup = groups.get(group);
		if (adminGroup == null) {
			adminGroup =  new AdminApprovalGroup();
			adminGroup.setGroup(group);
			adminGroup.setGroupApprovalStatus(groupApprovalStatus);
			
			groups.put(group, adminGroup);
		} else {
			// An existing group keeps its object and name, and only its status changes.
			adminGroup.setGroupApprovalStatus(groupApprovalStatus);
		}
	}
	
	/**
	 * When the given group is not exist, the null value will be returned, so 
	 * caller should invoke this method to check the group whether exist firstly.  
	 */
	public String getGroupApprovalStatus(String group) {
		AdminApprovalGroup adminGroup = groups.get(group);
		if (adminGroup == null) {
			return null;
		}
		
		return adminGroup.getGroupApprovalStatus();
	}
	
	public String getTopicApprovalStatus(String topic) {
		AdminApprovalTopic adminTopic = topics.get(topic);
		if (adminTopic == null) {
			return null;
		}
		
		return adminTopic.getApprovalStatus();
	}
	
	
}
