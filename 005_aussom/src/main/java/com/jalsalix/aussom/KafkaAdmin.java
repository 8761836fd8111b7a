/*
 * Wraps the Kafka Admin client so Aussom scripts can manage a cluster's topics, partitions,
 * configs, ACLs, groups, offsets, quotas, SCRAM credentials, delegation tokens and transactions.
 * The object has two phases: before connect() the setters collect settings into the bootstrap
 * field and two config maps, and connect() merges them into Properties and builds the single Admin
 * that every later call shares. Script-facing methods take an Aussom argument list, turn maps and
 * lists into Kafka request objects, block on the returned KafkaFuture, and rebuild the answer as
 * Aussom maps and lists with lower-cased enum names. Failures become a returned AussomException,
 * not a thrown one, and the message is unwrapped from ExecutionException first.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AbortTransactionSpec;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ClassicGroupDescription;
import org.apache.kafka.clients.admin.ClientMetricsResourceListing;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.CreateDelegationTokenOptions;
import org.apache.kafka.clients.admin.DeleteRecordsResult;
import org.apache.kafka.clients.admin.DeletedRecords;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.DescribeDelegationTokenOptions;
import org.apache.kafka.clients.admin.DescribeProducersResult;
import org.apache.kafka.clients.admin.DescribeReplicaLogDirsResult;
import org.apache.kafka.clients.admin.ExpireDelegationTokenOptions;
import org.apache.kafka.clients.admin.FeatureMetadata;
import org.apache.kafka.clients.admin.FeatureUpdate;
import org.apache.kafka.clients.admin.FinalizedVersionRange;
import org.apache.kafka.clients.admin.GroupListing;
import org.apache.kafka.clients.admin.ListConfigResourcesOptions;
import org.apache.kafka.clients.admin.ListGroupsOptions;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.ListShareGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListStreamsGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.LogDirDescription;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.MemberToRemove;
import org.apache.kafka.clients.admin.NewPartitionReassignment;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.PartitionReassignment;
import org.apache.kafka.clients.admin.ProducerState;
import org.apache.kafka.clients.admin.QuorumInfo;
import org.apache.kafka.clients.admin.RaftVoterEndpoint;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.admin.RemoveMembersFromConsumerGroupOptions;
import org.apache.kafka.clients.admin.RenewDelegationTokenOptions;
import org.apache.kafka.clients.admin.ReplicaInfo;
import org.apache.kafka.clients.admin.ScramCredentialInfo;
import org.apache.kafka.clients.admin.ScramMechanism;
import org.apache.kafka.clients.admin.ShareGroupDescription;
import org.apache.kafka.clients.admin.ShareMemberDescription;
import org.apache.kafka.clients.admin.SharePartitionOffsetInfo;
import org.apache.kafka.clients.admin.StreamsGroupDescription;
import org.apache.kafka.clients.admin.SupportedVersionRange;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.admin.TransactionDescription;
import org.apache.kafka.clients.admin.TransactionListing;
import org.apache.kafka.clients.admin.UserScramCredentialAlteration;
import org.apache.kafka.clients.admin.UserScramCredentialDeletion;
import org.apache.kafka.clients.admin.UserScramCredentialUpsertion;
import org.apache.kafka.clients.admin.UserScramCredentialsDescription;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.ElectionType;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.GroupType;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.TopicPartitionReplica;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.quota.ClientQuotaAlteration;
import org.apache.kafka.common.quota.ClientQuotaEntity;
import org.apache.kafka.common.quota.ClientQuotaFilter;
import org.apache.kafka.common.quota.ClientQuotaFilterComponent;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.token.delegation.DelegationToken;

/**
 * Kafka admin client wrapper for Aussom. Cluster, topic, partition, group,
 * ACL, config, and delegation token operations, plus Java-callable helpers.
 * Synchronous methods call KafkaFuture.get() and surface failures as
 * AussomException.
 */
public class KafkaAdmin {
	/**
	 * Bootstrap server list, set only by newAdmin or configBootstrap; connect() writes it over any
	 * bootstrap.servers entry in the two maps. If it is still null at connect time, Properties.put
	 * rejects the null value, so connect() ends in its catch block.
	 */
	private String bootstrap = null;
	/**
	 * Settings given by key through setConfig, setConfigs or configPut, kept in insertion order;
	 * only the script-facing setters pass the key through KafkaUtil.checkConfigKey.
	 */
	private final Map<String, Object> rawCfg = new LinkedHashMap<>();
	/**
	 * Settings written by the dedicated setters (client id, keystore and truststore paths), kept
	 * apart from rawCfg and merged with it by KafkaUtil.buildProps at connect time.
	 */
	private final Map<String, Object> typedCfg = new LinkedHashMap<>();
	/**
	 * The live client, or null when not connected; its null-ness is the connection state that
	 * checkConnected, checkNotConnected and isConnected read. It is volatile so a reset by close
	 * on one thread is seen by callers on another.
	 */
	private volatile Admin admin = null;

	/**
	 * Script constructor: stores the first argument as the bootstrap list and opens nothing; the
	 * network client only exists after connect().
	 */
	public AussomType newAdmin(Environment env, ArrayList<AussomType> args) throws aussomException {
		bootstrap = ((AussomString) args.get(0)).getValueString();
		return new AussomNull();
	}

	public AussomType setClientId(Environment env, ArrayList<AussomType> args) throws aussomException {
		// Each setter refuses to run once connected, because the maps are read only inside
		// connect() and a later change would never reach the running client.
		checkNotConnected("setClientId");
		typedCfg.put(AdminClientConfig.CLIENT_ID_CONFIG, ((AussomString) args.get(0)).getValueString());
		// Returning the script's own instance lets setters be chained before connect().
		return env.getClassInstance();
	}

	public AussomType setConfig(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setConfig");
		String key = ((AussomString) args.get(0)).getValueString();
		// The key is checked before it is stored, so one bad key fails the call without changing
		// the map.
		KafkaUtil.checkConfigKey(key);
		// KafkaUtil.configValue turns the Aussom value into the Java value stored in rawCfg; a
		// repeated key replaces the earlier value.
		rawCfg.put(key, KafkaUtil.configValue(args.get(1)));
		return env.getClassInstance();
	}

	public AussomType setConfigs(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setConfigs");
		// Only a map is accepted; a list or string is refused here with an error that names the
		// method.
		if (!(args.get(0) instanceof AussomMap)) {
			throw new aussomException("KafkaAdmin.setConfigs(): Expected a config map.");
		}
		// Entries are checked and stored one at a time, so a bad key part way through leaves the
		// earlier entries already in rawCfg.
		for (Map.Entry<String, AussomType> e : ((AussomMap) args.get(0)).getValue().entrySet()) {
			KafkaUtil.checkConfigKey(e.getKey());
			rawCfg.put(e.getKey(), KafkaUtil.configValue(e.getValue()));
		}
		return env.getClassInstance();
	}

	public AussomType setSslKeystoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setSslKeystoreFile");
		// The path goes through KafkaProducer.resolveTlsPath with the environment before it is
		// stored, so the keystore setting matches what the producer side does with the same input.
		typedCfg.put(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, KafkaProducer.resolveTlsPath(env, ((AussomString) args.get(0)).getValueString()));
		return env.getClassInstance();
	}

	public AussomType setSslTruststoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setSslTruststoreFile");
		typedCfg.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, KafkaProducer.resolveTlsPath(env, ((AussomString) args.get(0)).getValueString()));
		return env.getClassInstance();
	}

	/**
	 * Builds the Admin from the stored settings; errors, including a second connect, are returned
	 * as an AussomException instead of being thrown to the script.
	 */
	public AussomType connect(Environment env, ArrayList<AussomType> args) {
		try {
			// Called inside the try so that "already connected" comes back as a returned
			// AussomException, like every other failure here.
			checkNotConnected("connect");
			Properties props = KafkaUtil.buildProps(rawCfg, typedCfg);
			// Written after buildProps so the constructor's bootstrap value always replaces a
			// bootstrap.servers key set through setConfig.
			props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
			// The field is set only when Admin.create succeeds, so a failed connect leaves the
			// object unconnected and its settings can still be changed.
			admin = Admin.create(props);
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.connect(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	public AussomType close(Environment env, ArrayList<AussomType> args) {
		try {
			// The reference is copied and the field cleared before closing, so a second close, or
			// a close on another thread, finds null and does nothing; the object reads as
			// disconnected even while the close is still running.
			Admin a = admin;
			admin = null;
			if (a != null) {
				// The optional first argument is a timeout in milliseconds; -1 is the fallback
				// passed to KafkaUtil.optInt, and any negative value takes the plain close()
				// branch, which applies the client's own default wait. For example close(5000)
				// waits at most 5 seconds.
				long timeoutMs = KafkaUtil.optInt(args, 0, -1L);
				if (timeoutMs >= 0) {
					a.close(Duration.ofMillis(timeoutMs));
				} else {
					a.close();
				}
			}
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.close(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	public AussomType isConnected(Environment env, ArrayList<AussomType> args) {
		// Only reports whether a client object exists; it does not contact the brokers.
		return new AussomBool(admin != null);
	}

	public AussomType metrics(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// Client metrics are turned into an Aussom map by the producer class's metricsToMap,
			// so admin and producer metrics have the same shape.
			return KafkaProducer.metricsToMap(admin.metrics());
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.metrics(): " + e.getMessage());
		}
	}

	// -------------------------------------------------------------------------
	// Topics and partitions
	// -------------------------------------------------------------------------
	public AussomType createTopic(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// The first four positional script arguments are name, partitions, replication and
			// configs, the same layout createTopics builds from each spec map.
			NewTopic nt = newTopicFromArgs(args);
			// all().get() blocks until the broker answers; a broker-side failure arrives as
			// ExecutionException and causeMessage takes the text from its cause.
			admin.createTopics(List.of(nt)).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.createTopic(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	/**
	 * Shared by createTopic and createTopics: it reads slot 0 as the name, slots 1 and 2 as counts
	 * with 1 as the fallback for each, and slot 3 as an optional config map. Example: ["orders",
	 * 6, 3, null] gives topic "orders" with 6 partitions, replication factor 3 and no configs.
	 */
	private static NewTopic newTopicFromArgs(ArrayList<AussomType> args) throws aussomException {
		String name = ((AussomString) args.get(0)).getValueString();
		// The partition count is narrowed to int and the replication factor to short, the types
		// the NewTopic constructor takes.
		int partitions = (int) KafkaUtil.optInt(args, 1, 1L);
		short replication = (short) KafkaUtil.optInt(args, 2, 1L);
		NewTopic nt = new NewTopic(name, partitions, replication);
		// A missing or null slot 3 means the topic is created with no per-topic configs.
		if (!KafkaUtil.isNull(args, 3)) {
			if (!(args.get(3) instanceof AussomMap)) {
				throw new aussomException("Topic configs must be a map.");
			}
			Map<String, String> configs = new LinkedHashMap<>();
			for (Map.Entry<String, AussomType> e : ((AussomMap) args.get(3)).getValue().entrySet()) {
				// Every config value is stored as text through String.valueOf, so an int 604800000
				// becomes the string "604800000", which is the form NewTopic.configs takes.
				configs.put(e.getKey(), String.valueOf(KafkaUtil.aussomToJava(e.getValue())));
			}
			nt.configs(configs);
		}
		return nt;
	}

	public AussomType createTopics(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of topic spec maps.");
			}
			List<NewTopic> topics = new ArrayList<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				if (!(item instanceof AussomMap)) {
					throw new aussomException("Each topic spec must be a map.");
				}
				Map<String, AussomType> m = ((AussomMap) item).getValue();
				// Each spec map is turned into the positional list newTopicFromArgs reads, so both
				// entry points share one parser.
				ArrayList<AussomType> specArgs = new ArrayList<>();
				specArgs.add(m.get("name"));
				// Absent optional keys become AussomNull, so they fall back to the same values as
				// omitted positional arguments.
				specArgs.add(m.getOrDefault("partitions", new AussomNull()));
				specArgs.add(m.getOrDefault("replication", new AussomNull()));
				specArgs.add(m.getOrDefault("configs", new AussomNull()));
				// All specs are parsed before any request is sent, so one bad spec fails the whole
				// call and no topic from the batch is created.
				topics.add(newTopicFromArgs(specArgs));
			}
			// The whole batch goes in one request, and all().get() fails if any single topic
			// fails, even when others were created.
			admin.createTopics(topics).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.createTopics(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType deleteTopics(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// stringList checks that every element is a string before the request is built, so a
			// mixed list is refused without any deletion.
			admin.deleteTopics(stringList(args.get(0), "topic names")).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteTopics(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType listTopics(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// The optional boolean argument, false when absent, decides whether internal topics
			// appear in the listing.
			ListTopicsOptions opts = new ListTopicsOptions().listInternal(KafkaUtil.optBool(args, 0, false));
			AussomList out = new AussomList();
			for (TopicListing tl : admin.listTopics(opts).listings().get()) {
				AussomMap m = new AussomMap();
				m.put("name", new AussomString(tl.name()));
				// The topic id is given as text through Uuid.toString, so scripts can store or
				// compare it like any other string.
				m.put("topicId", new AussomString(tl.topicId().toString()));
				m.put("internal", new AussomBool(tl.isInternal()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listTopics(): " + causeMessage(e));
		}
	}

	public AussomType describeTopics(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// allTopicNames() keys the results by name; if any requested topic cannot be
			// described, get() throws and no partial list is returned.
			Map<String, TopicDescription> found = admin.describeTopics(stringList(args.get(0), "topic names"))
					.allTopicNames().get();
			AussomList out = new AussomList();
			for (TopicDescription td : found.values()) {
				AussomMap m = new AussomMap();
				m.put("name", new AussomString(td.name()));
				m.put("topicId", new AussomString(td.topicId().toString()));
				m.put("internal", new AussomBool(td.isInternal()));
				AussomList parts = new AussomList();
				for (TopicPartitionInfo p : td.partitions()) {
					AussomMap pm = new AussomMap();
					pm.put("partition", new AussomInt(p.partition()));
					// A partition with no leader gets null here instead of a broker id, so scripts
					// must allow for a missing leader.
					pm.put("leader", p.leader() == null ? new AussomNull() : new AussomInt(p.leader().id()));
					// Replicas and in-sync replicas are reduced to lists of broker ids through
					// nodeIdList, dropping host and port.
					pm.put("replicas", nodeIdList(p.replicas()));
					pm.put("isr", nodeIdList(p.isr()));
					parts.add(pm);
				}
				m.put("partitions", parts);
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeTopics(): " + causeMessage(e));
		}
	}

	public AussomType createPartitions(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomMap)) {
				throw new aussomException("Expected a map of topic name to partition count.");
			}
			Map<String, NewPartitions> req = new LinkedHashMap<>();
			for (Map.Entry<String, AussomType> e : ((AussomMap) args.get(0)).getValue().entrySet()) {
				// NewPartitions.increaseTo takes the new total count, not the number to add:
				// {"orders": 8} on a 6-partition topic adds 2. A value that is not an AussomInt
				// fails the cast and is returned as an error.
				req.put(e.getKey(), NewPartitions.increaseTo((int) ((AussomInt) e.getValue()).getValue()));
			}
			admin.createPartitions(req).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.createPartitions(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType deleteRecords(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// The input is parsed with the same KafkaUtil.toOffsets used for committing group
			// offsets; only the offset is used, and records before it are deleted.
			Map<TopicPartition, OffsetAndMetadata> offsets = KafkaUtil.toOffsets(args.get(0));
			Map<TopicPartition, RecordsToDelete> req = new LinkedHashMap<>();
			for (Map.Entry<TopicPartition, OffsetAndMetadata> e : offsets.entrySet()) {
				req.put(e.getKey(), RecordsToDelete.beforeOffset(e.getValue().offset()));
			}
			DeleteRecordsResult res = admin.deleteRecords(req);
			AussomList out = new AussomList();
			// Each partition has its own future, and a failure on any one throws out of the loop,
			// so the caller gets an error instead of a partial list.
			for (Map.Entry<TopicPartition, KafkaFuture<DeletedRecords>> e : res.lowWatermarks().entrySet()) {
				AussomMap m = KafkaUtil.tpToMap(e.getKey());
				// lowWatermark is the partition's new first offset after the deletion.
				m.put("lowWatermark", new AussomInt(e.getValue().get().lowWatermark()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteRecords(): " + causeMessage(e));
		}
	}

	// -------------------------------------------------------------------------
	// Configs
	// -------------------------------------------------------------------------
	public AussomType describeConfigs(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// Arguments 0 and 1 are the resource type and name, for example ("topic", "orders") or
			// ("broker", "1").
			ConfigResource res = configResource(args);
			// The single-resource request is looked up again by the same ConfigResource, which
			// works because ConfigResource compares by type and name.
			Config cfg = admin.describeConfigs(List.of(res)).all().get().get(res);
			AussomMap out = new AussomMap();
			for (ConfigEntry e : cfg.entries()) {
				AussomMap m = new AussomMap();
				// A null value (often the case for sensitive entries) becomes Aussom null rather
				// than an empty string.
				m.put("value", e.value() == null ? new AussomNull() : new AussomString(e.value()));
				// The source enum is lower-cased, so DYNAMIC_TOPIC_CONFIG reaches the script as
				// "dynamic_topic_config".
				m.put("source", new AussomString(e.source().name().toLowerCase()));
				m.put("readOnly", new AussomBool(e.isReadOnly()));
				m.put("sensitive", new AussomBool(e.isSensitive()));
				// The result is keyed by config name, with value, source and the read-only and
				// sensitive flags under each name.
				out.put(e.name(), m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeConfigs(): " + causeMessage(e));
		}
	}

	public AussomType alterConfigs(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			ConfigResource res = configResource(args);
			// Argument 2 holds the operations; arguments 0 and 1 are already taken by the resource
			// type and name.
			if (!(args.get(2) instanceof AussomList)) {
				throw new aussomException("Expected a list of config op maps.");
			}
			List<AlterConfigOp> ops = new ArrayList<>();
			for (AussomType item : ((AussomList) args.get(2)).getValue()) {
				if (!(item instanceof AussomMap)) {
					throw new aussomException("Each config op must be a map.");
				}
				Map<String, AussomType> m = ((AussomMap) item).getValue();
				if (!(m.get("name") instanceof AussomString)) {
					throw new aussomException("Each config op needs a string 'name'.");
				}
				String name = ((AussomString) m.get("name")).getValueString();
				// A missing or null 'value' gives a null entry value, which is the form a delete
				// op uses; any other value becomes text, so 86400000 is sent as "86400000".
				String value = (m.get("value") == null || m.get("value").getType() == cType.cNull)
						? null : String.valueOf(KafkaUtil.aussomToJava(m.get("value")));
				// When 'op' is absent or not a string the op is "set"; it is lower-cased, so
				// "DELETE" and "delete" both pick OpType.DELETE.
				String op = (m.get("op") instanceof AussomString) ? ((AussomString) m.get("op")).getValueString().toLowerCase() : "set";
				AlterConfigOp.OpType opType;
				switch (op) {
					case "set": opType = AlterConfigOp.OpType.SET; break;
					case "delete": opType = AlterConfigOp.OpType.DELETE; break;
					case "append": opType = AlterConfigOp.OpType.APPEND; break;
					case "subtract": opType = AlterConfigOp.OpType.SUBTRACT; break;
					default:
						throw new aussomException("Unknown config op '" + op + "'. Expected set, delete, append, or subtract.");
				}
				ops.add(new AlterConfigOp(new ConfigEntry(name, value), opType));
			}
			// incrementalAlterConfigs applies only the listed changes and leaves other keys on the
			// resource as they were; all ops go in one request for the one resource.
			admin.incrementalAlterConfigs(Map.of(res, ops)).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterConfigs(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType listConfigResources(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Collection<ConfigResource> found;
			// With no argument every config resource is listed; otherwise the listing is limited
			// to the named types, parsed by configResourceType.
			if (KafkaUtil.isNull(args, 0)) {
				found = admin.listConfigResources().all().get();
			} else {
				Set<ConfigResource.Type> types = new HashSet<>();
				for (String t : stringList(args.get(0), "resource types")) {
					types.add(configResourceType(t));
				}
				found = admin.listConfigResources(types, new ListConfigResourcesOptions()).all().get();
			}
			AussomList out = new AussomList();
			for (ConfigResource r : found) {
				AussomMap m = new AussomMap();
				m.put("type", new AussomString(r.type().name().toLowerCase()));
				m.put("name", new AussomString(r.name()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listConfigResources(): " + causeMessage(e));
		}
	}

	// -------------------------------------------------------------------------
	// ACLs
	// -------------------------------------------------------------------------
	public AussomType createAcls(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of ACL binding maps.");
			}
			List<AclBinding> bindings = new ArrayList<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				// Each map is checked and converted by aclBinding before anything is sent, so a
				// bad entry means no ACL from the batch is created.
				bindings.add(aclBinding(item));
			}
			admin.createAcls(bindings).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.createAcls(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType describeAcls(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// One filter map selects the bindings; every key the filter omits matches anything
			// (see aclFilter), so an empty map returns every ACL the caller may see.
			Collection<AclBinding> found = admin.describeAcls(aclFilter(args.get(0))).values().get();
			return aclBindingList(found);
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeAcls(): " + causeMessage(e));
		}
	}

	public AussomType deleteAcls(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of ACL filter maps.");
			}
			List<AclBindingFilter> filters = new ArrayList<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				filters.add(aclFilter(item));
			}
			// The result of deletion is the list of bindings that were removed, in the same map
			// shape describeAcls returns.
			return aclBindingList(admin.deleteAcls(filters).all().get());
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteAcls(): " + causeMessage(e));
		}
	}

	// -------------------------------------------------------------------------
	// Consumer groups
	// -------------------------------------------------------------------------
	public AussomType listGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			ListGroupsOptions opts = new ListGroupsOptions();
			// With no type list every group type is listed; each name goes through
			// GroupType.parse, and anything that parses to UNKNOWN is refused before the request
			// is sent.
			if (!KafkaUtil.isNull(args, 0)) {
				Set<GroupType> types = new HashSet<>();
				for (String t : stringList(args.get(0), "group types")) {
					GroupType gt = GroupType.parse(t);
					if (gt == GroupType.UNKNOWN) {
						throw new aussomException("Unknown group type '" + t + "'. Expected consumer, classic, share, or streams.");
					}
					types.add(gt);
				}
				opts.withTypes(types);
			}
			AussomList out = new AussomList();
			for (GroupListing gl : admin.listGroups(opts).all().get()) {
				AussomMap m = new AussomMap();
				m.put("groupId", new AussomString(gl.groupId()));
				// Type and state are optional in a listing and become Aussom null when the broker
				// does not report them.
				m.put("type", gl.type().isPresent() ? new AussomString(gl.type().get().toString().toLowerCase()) : new AussomNull());
				m.put("state", gl.groupState().isPresent() ? new AussomString(gl.groupState().get().toString().toLowerCase()) : new AussomNull());
				m.put("protocol", new AussomString(gl.protocol()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listGroups(): " + causeMessage(e));
		}
	}

	public AussomType describeConsumerGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Map<String, ConsumerGroupDescription> found = admin.describeConsumerGroups(stringList(args.get(0), "group ids")).all().get();
			AussomList out = new AussomList();
			for (ConsumerGroupDescription d : found.values()) {
				AussomMap m = new AussomMap();
				m.put("groupId", new AussomString(d.groupId()));
				// The group state and type are lower-cased, so STABLE reaches the script as
				// "stable".
				m.put("state", new AussomString(d.groupState().toString().toLowerCase()));
				m.put("type", new AussomString(d.type().toString().toLowerCase()));
				m.put("partitionAssignor", new AussomString(d.partitionAssignor()));
				m.put("coordinator", nodeMap(d.coordinator()));
				m.put("simple", new AussomBool(d.isSimpleConsumerGroup()));
				AussomList members = new AussomList();
				for (MemberDescription md : d.members()) {
					AussomMap mm = new AussomMap();
					// The member id comes from consumerId() and is exposed as "memberId".
					mm.put("memberId", new AussomString(md.consumerId()));
					mm.put("clientId", new AussomString(md.clientId()));
					mm.put("host", new AussomString(md.host()));
					// Static membership is optional: members without a group instance id get null.
					mm.put("groupInstanceId", md.groupInstanceId().isPresent() ? new AussomString(md.groupInstanceId().get()) : new AussomNull());
					// The assigned partitions are turned into a list through
					// KafkaConsumer.tpSetToList, the same shape the consumer side uses.
					mm.put("assignment", KafkaConsumer.tpSetToList(md.assignment().topicPartitions()));
					members.add(mm);
				}
				m.put("members", members);
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeConsumerGroups(): " + causeMessage(e));
		}
	}

	public AussomType deleteConsumerGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			admin.deleteConsumerGroups(stringList(args.get(0), "group ids")).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteConsumerGroups(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType listConsumerGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			// The committed offsets of one group are returned in the list shape made by
			// KafkaUtil.offsetsToList.
			Map<TopicPartition, OffsetAndMetadata> offsets = admin.listConsumerGroupOffsets(groupId)
					.partitionsToOffsetAndMetadata().get();
			return KafkaUtil.offsetsToList(offsets);
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listConsumerGroupOffsets(): " + causeMessage(e));
		}
	}

	public AussomType alterConsumerGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			// The offsets are parsed with KafkaUtil.toOffsets; the admin API changes a group's
			// offsets only while the group has no active members, and a rejection comes back as an
			// error.
			admin.alterConsumerGroupOffsets(groupId, KafkaUtil.toOffsets(args.get(1))).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterConsumerGroupOffsets(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType deleteConsumerGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			// Put into a set, so a partition listed twice is sent once.
			Set<TopicPartition> tps = new HashSet<>(KafkaUtil.toTopicPartitionList(args.get(1)));
			admin.deleteConsumerGroupOffsets(groupId, tps).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteConsumerGroupOffsets(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType removeMembersFromConsumerGroup(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			RemoveMembersFromConsumerGroupOptions opts;
			// With no member list the options are built with no members named; otherwise each id
			// becomes a MemberToRemove for a static member with that instance id.
			if (KafkaUtil.isNull(args, 1)) {
				opts = new RemoveMembersFromConsumerGroupOptions();
			} else {
				List<MemberToRemove> members = new ArrayList<>();
				for (String id : stringList(args.get(1), "member ids")) {
					members.add(new MemberToRemove(id));
				}
				opts = new RemoveMembersFromConsumerGroupOptions(members);
			}
			admin.removeMembersFromConsumerGroup(groupId, opts).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.removeMembersFromConsumerGroup(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType describeClassicGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Map<String, ClassicGroupDescription> found = admin.describeClassicGroups(stringList(args.get(0), "group ids")).all().get();
			AussomList out = new AussomList();
			for (ClassicGroupDescription d : found.values()) {
				AussomMap m = new AussomMap();
				m.put("groupId", new AussomString(d.groupId()));
				m.put("state", new AussomString(d.state().toString().toLowerCase()));
				m.put("protocol", new AussomString(d.protocol()));
				m.put("coordinator", nodeMap(d.coordinator()));
				// Only the member count is given for classic groups, not the member details.
				m.put("memberCount", new AussomInt(d.members().size()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeClassicGroups(): " + causeMessage(e));
		}
	}

	// -------------------------------------------------------------------------
	// Share groups
	// -------------------------------------------------------------------------
	public AussomType describeShareGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Map<String, ShareGroupDescription> found = admin.describeShareGroups(stringList(args.get(0), "group ids")).all().get();
			AussomList out = new AussomList();
			for (ShareGroupDescription d : found.values()) {
				AussomMap m = new AussomMap();
				m.put("groupId", new AussomString(d.groupId()));
				m.put("state", new AussomString(d.groupState().toString().toLowerCase()));
				m.put("coordinator", nodeMap(d.coordinator()));
				m.put("groupEpoch", new AussomInt(d.groupEpoch()));
				AussomList members = new AussomList();
				for (ShareMemberDescription md : d.members()) {
					AussomMap mm = new AussomMap();
					mm.put("memberId", new AussomString(md.consumerId()));
					mm.put("clientId", new AussomString(md.clientId()));
					mm.put("host", new AussomString(md.host()));
					mm.put("assignment", KafkaConsumer.tpSetToList(md.assignment().topicPartitions()));
					members.add(mm);
				}
				m.put("members", members);
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeShareGroups(): " + causeMessage(e));
		}
	}

	public AussomType deleteShareGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			admin.deleteShareGroups(stringList(args.get(0), "group ids")).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteShareGroups(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType listShareGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			Map<TopicPartition, SharePartitionOffsetInfo> offsets = admin.listShareGroupOffsets(
					Map.of(groupId, new ListShareGroupOffsetsSpec())).partitionsToOffsetInfo(groupId).get();
			AussomList out = new AussomList();
			for (Map.Entry<TopicPartition, SharePartitionOffsetInfo> e : offsets.entrySet()) {
				// Partitions whose offset info is null are skipped, so they do not appear in the
				// list.
				if (e.getValue() == null) { continue; }
				AussomMap m = KafkaUtil.tpToMap(e.getKey());
				m.put("startOffset", new AussomInt(e.getValue().startOffset()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listShareGroupOffsets(): " + causeMessage(e));
		}
	}

	public AussomType alterShareGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			Map<TopicPartition, Long> req = new LinkedHashMap<>();
			// The {topic, partition, offset} input shape is reused from toOffsets; share groups
			// take a bare Long per partition, so only the offset is kept.
			for (Map.Entry<TopicPartition, OffsetAndMetadata> e : KafkaUtil.toOffsets(args.get(1)).entrySet()) {
				req.put(e.getKey(), e.getValue().offset());
			}
			admin.alterShareGroupOffsets(groupId, req).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterShareGroupOffsets(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType deleteShareGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			// Share group offsets are deleted per topic, not per partition, so this takes topic
			// names.
			Set<String> topics = new HashSet<>(stringList(args.get(1), "topic names"));
			admin.deleteShareGroupOffsets(groupId, topics).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteShareGroupOffsets(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	// -------------------------------------------------------------------------
	// Streams groups
	// -------------------------------------------------------------------------
	public AussomType describeStreamsGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Map<String, StreamsGroupDescription> found = admin.describeStreamsGroups(stringList(args.get(0), "group ids")).all().get();
			AussomList out = new AussomList();
			for (StreamsGroupDescription d : found.values()) {
				AussomMap m = new AussomMap();
				m.put("groupId", new AussomString(d.groupId()));
				m.put("state", new AussomString(d.groupState().toString().toLowerCase()));
				m.put("coordinator", nodeMap(d.coordinator()));
				m.put("groupEpoch", new AussomInt(d.groupEpoch()));
				// As with classic groups, only the member count is given.
				m.put("memberCount", new AussomInt(d.members().size()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeStreamsGroups(): " + causeMessage(e));
		}
	}

	public AussomType deleteStreamsGroups(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			admin.deleteStreamsGroups(stringList(args.get(0), "group ids")).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteStreamsGroups(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType listStreamsGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			Map<TopicPartition, OffsetAndMetadata> offsets = admin.listStreamsGroupOffsets(
					Map.of(groupId, new ListStreamsGroupOffsetsSpec())).partitionsToOffsetAndMetadata(groupId).get();
			return KafkaUtil.offsetsToList(offsets);
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listStreamsGroupOffsets(): " + causeMessage(e));
		}
	}

	public AussomType alterStreamsGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			admin.alterStreamsGroupOffsets(groupId, KafkaUtil.toOffsets(args.get(1))).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterStreamsGroupOffsets(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType deleteStreamsGroupOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			String groupId = ((AussomString) args.get(0)).getValueString();
			Set<TopicPartition> tps = new HashSet<>(KafkaUtil.toTopicPartitionList(args.get(1)));
			admin.deleteStreamsGroupOffsets(groupId, tps).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.deleteStreamsGroupOffsets(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	// -------------------------------------------------------------------------
	// Offsets and cluster
	// -------------------------------------------------------------------------
	public AussomType listOffsets(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// Each entry names a topic, a partition and a 'spec' choosing which offset to look up.
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of { topic, partition, spec } maps.");
			}
			Map<TopicPartition, OffsetSpec> req = new LinkedHashMap<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				// The topic and partition are read from the entry by KafkaUtil.toTopicPartition
				// before the spec; the cast on the next line assumes that entry is a map.
				TopicPartition tp = KafkaUtil.toTopicPartition(item);
				AussomType spec = ((AussomMap) item).getValue().get("spec");
				OffsetSpec os;
				// An int spec is read as a timestamp in milliseconds: {topic:"t", partition:0,
				// spec:1700000000000} asks for the earliest offset whose timestamp is at or after
				// that time.
				if (spec instanceof AussomInt) {
					os = OffsetSpec.forTimestamp(((AussomInt) spec).getValue());
				} else if (spec instanceof AussomString) {
					// String specs are case-insensitive: "LATEST" and "latest" both choose
					// OffsetSpec.latest().
					switch (((AussomString) spec).getValueString().toLowerCase()) {
						case "earliest": os = OffsetSpec.earliest(); break;
						case "latest": os = OffsetSpec.latest(); break;
						case "max_timestamp": os = OffsetSpec.maxTimestamp(); break;
						default:
							throw new aussomException("Unknown offset spec '" + ((AussomString) spec).getValueString()
									+ "'. Expected earliest, latest, max_timestamp, or a timestamp.");
					}
				} else {
					throw new aussomException("Each query entry needs a 'spec' string or timestamp.");
				}
				// A second entry for the same topic and partition replaces the first, since the
				// request is a map.
				req.put(tp, os);
			}
			Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> found = admin.listOffsets(req).all().get();
			AussomList out = new AussomList();
			for (Map.Entry<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> e : found.entrySet()) {
				AussomMap m = KafkaUtil.tpToMap(e.getKey());
				m.put("offset", new AussomInt(e.getValue().offset()));
				// The timestamp is returned as given by the broker for the found offset; for
				// earliest and latest lookups it may be -1.
				m.put("timestamp", new AussomInt(e.getValue().timestamp()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listOffsets(): " + causeMessage(e));
		}
	}

	public AussomType describeCluster(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			DescribeClusterResult res = admin.describeCluster();
			AussomMap out = new AussomMap();
			// The three futures are each awaited in turn, so if any fails the whole call returns
			// an error.
			out.put("clusterId", new AussomString(res.clusterId().get()));
			// If the controller is not known, nodeMap gives an empty map, not null.
			out.put("controller", nodeMap(res.controller().get()));
			AussomList nodes = new AussomList();
			for (Node n : res.nodes().get()) {
				nodes.add(nodeMap(n));
			}
			out.put("nodes", nodes);
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeCluster(): " + causeMessage(e));
		}
	}

	public AussomType describeFeatures(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			FeatureMetadata md = admin.describeFeatures().featureMetadata().get();
			AussomMap out = new AussomMap();
			AussomMap finalized = new AussomMap();
			// Finalized features carry version levels, the cluster-wide values in force.
			for (Map.Entry<String, FinalizedVersionRange> e : md.finalizedFeatures().entrySet()) {
				AussomMap m = new AussomMap();
				m.put("minVersionLevel", new AussomInt(e.getValue().minVersionLevel()));
				m.put("maxVersionLevel", new AussomInt(e.getValue().maxVersionLevel()));
				finalized.put(e.getKey(), m);
			}
			out.put("finalized", finalized);
			AussomMap supported = new AussomMap();
			// Supported features carry the version range the broker can run, under different key
			// names than the finalized ones.
			for (Map.Entry<String, SupportedVersionRange> e : md.supportedFeatures().entrySet()) {
				AussomMap m = new AussomMap();
				m.put("minVersion", new AussomInt(e.getValue().minVersion()));
				m.put("maxVersion", new AussomInt(e.getValue().maxVersion()));
				supported.put(e.getKey(), m);
			}
			out.put("supported", supported);
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeFeatures(): " + causeMessage(e));
		}
	}

	public AussomType updateFeatures(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomMap)) {
				throw new aussomException("Expected a map of feature name to update map.");
			}
			Map<String, FeatureUpdate> req = new LinkedHashMap<>();
			for (Map.Entry<String, AussomType> e : ((AussomMap) args.get(0)).getValue().entrySet()) {
				if (!(e.getValue() instanceof AussomMap)) {
					throw new aussomException("Each feature update must be a map.");
				}
				Map<String, AussomType> m = ((AussomMap) e.getValue()).getValue();
				// maxVersionLevel is required and narrowed to short, the type FeatureUpdate takes.
				if (!(m.get("maxVersionLevel") instanceof AussomInt)) {
					throw new aussomException("Each feature update needs an int 'maxVersionLevel'.");
				}
				short level = (short) ((AussomInt) m.get("maxVersionLevel")).getValue();
				// The upgrade type is optional and lower-cased, with "upgrade" when absent.
				// Example: {"metadata.version": {maxVersionLevel: 20, upgradeType:
				// "safe_downgrade"}} asks for a safe downgrade to level 20.
				String ut = (m.get("upgradeType") instanceof AussomString)
						? ((AussomString) m.get("upgradeType")).getValueString().toLowerCase() : "upgrade";
				FeatureUpdate.UpgradeType upgradeType;
				switch (ut) {
					case "upgrade": upgradeType = FeatureUpdate.UpgradeType.UPGRADE; break;
					case "safe_downgrade": upgradeType = FeatureUpdate.UpgradeType.SAFE_DOWNGRADE; break;
					case "unsafe_downgrade": upgradeType = FeatureUpdate.UpgradeType.UNSAFE_DOWNGRADE; break;
					default:
						throw new aussomException("Unknown upgrade type '" + ut
								+ "'. Expected upgrade, safe_downgrade, or unsafe_downgrade.");
				}
				req.put(e.getKey(), new FeatureUpdate(level, upgradeType));
			}
			// All feature changes go in one request; a failure of any one makes all().get() throw.
			admin.updateFeatures(req).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.updateFeatures(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType describeMetadataQuorum(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			QuorumInfo qi = admin.describeMetadataQuorum().quorumInfo().get();
			AussomMap out = new AussomMap();
			out.put("leaderId", new AussomInt(qi.leaderId()));
			out.put("leaderEpoch", new AussomInt(qi.leaderEpoch()));
			out.put("highWatermark", new AussomInt(qi.highWatermark()));
			// Voters and observers are both shown as replica id plus log end offset by
			// replicaStateList.
			out.put("voters", replicaStateList(qi.voters()));
			out.put("observers", replicaStateList(qi.observers()));
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeMetadataQuorum(): " + causeMessage(e));
		}
	}

	/**
	 * Keeps only the replica id and log end offset of each state.
	 */
	private static AussomList replicaStateList(List<QuorumInfo.ReplicaState> states) {
		AussomList out = new AussomList();
		for (QuorumInfo.ReplicaState rs : states) {
			AussomMap m = new AussomMap();
			m.put("replicaId", new AussomInt(rs.replicaId()));
			m.put("logEndOffset", new AussomInt(rs.logEndOffset()));
			out.add(m);
		}
		return out;
	}

	public AussomType unregisterBroker(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// The broker id arrives as an Aussom int and is narrowed to the int the admin API
			// takes.
			admin.unregisterBroker((int) ((AussomInt) args.get(0)).getValue()).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.unregisterBroker(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType addRaftVoter(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			int voterId = (int) ((AussomInt) args.get(0)).getValue();
			// The directory id must be in the text form Uuid.fromString reads; bad text throws and
			// is returned as an error.
			Uuid dirId = Uuid.fromString(((AussomString) args.get(1)).getValueString());
			if (!(args.get(2) instanceof AussomList)) {
				throw new aussomException("Expected a list of endpoint maps.");
			}
			// Each endpoint needs string 'name' and 'host' and an int 'port'; a missing or
			// wrong-typed key fails the cast or value read and is returned as an error.
			Set<RaftVoterEndpoint> endpoints = new HashSet<>();
			for (AussomType item : ((AussomList) args.get(2)).getValue()) {
				if (!(item instanceof AussomMap)) {
					throw new aussomException("Each endpoint must be a map.");
				}
				Map<String, AussomType> m = ((AussomMap) item).getValue();
				endpoints.add(new RaftVoterEndpoint(((AussomString) m.get("name")).getValueString(),
						((AussomString) m.get("host")).getValueString(), (int) ((AussomInt) m.get("port")).getValue()));
			}
			admin.addRaftVoter(voterId, dirId, endpoints).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.addRaftVoter(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType removeRaftVoter(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			int voterId = (int) ((AussomInt) args.get(0)).getValue();
			// The voter is named by both its id and its directory id.
			Uuid dirId = Uuid.fromString(((AussomString) args.get(1)).getValueString());
			admin.removeRaftVoter(voterId, dirId).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.removeRaftVoter(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	// -------------------------------------------------------------------------
	// Leader election, reassignments, log dirs, quotas, SCRAM credentials
	// -------------------------------------------------------------------------
	public AussomType electLeaders(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// The election type is matched case-insensitively; only "preferred" and "unclean" are
			// accepted.
			String type = ((AussomString) args.get(0)).getValueString().toLowerCase();
			ElectionType et;
			switch (type) {
				case "preferred": et = ElectionType.PREFERRED; break;
				case "unclean": et = ElectionType.UNCLEAN; break;
				default:
					throw new aussomException("Unknown election type '" + type + "'. Expected preferred or unclean.");
			}
			// The partitions are put in a set, so duplicates are sent once.
			Set<TopicPartition> tps = new HashSet<>(KafkaUtil.toTopicPartitionList(args.get(1)));
			admin.electLeaders(et, tps).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.electLeaders(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType alterPartitionReassignments(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of reassignment maps.");
			}
			Map<TopicPartition, Optional<NewPartitionReassignment>> req = new LinkedHashMap<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				TopicPartition tp = KafkaUtil.toTopicPartition(item);
				// Each entry must be a map with topic and partition; the 'replicas' key holds the
				// new list of broker ids.
				AussomType replicas = ((AussomMap) item).getValue().get("replicas");
				// A missing or null 'replicas' is sent as an empty Optional, which the admin API
				// reads as cancelling a pending reassignment for that partition.
				if (replicas == null || replicas.getType() == cType.cNull) {
					req.put(tp, Optional.empty());
				} else {
					if (!(replicas instanceof AussomList)) {
						throw new aussomException("'replicas' must be a list of broker ids or null.");
					}
					List<Integer> ids = new ArrayList<>();
					for (AussomType id : ((AussomList) replicas).getValue()) {
						ids.add((int) ((AussomInt) id).getValue());
					}
					// The order of the ids is kept; for example [3, 1, 2] moves the partition to
					// brokers 3, 1 and 2 with 3 listed first.
					req.put(tp, Optional.of(new NewPartitionReassignment(ids)));
				}
			}
			admin.alterPartitionReassignments(req).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterPartitionReassignments(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType listPartitionReassignments(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Map<TopicPartition, PartitionReassignment> found;
			// With no argument every ongoing reassignment is listed; otherwise only the named
			// partitions are checked.
			if (KafkaUtil.isNull(args, 0)) {
				found = admin.listPartitionReassignments().reassignments().get();
			} else {
				Set<TopicPartition> tps = new HashSet<>(KafkaUtil.toTopicPartitionList(args.get(0)));
				found = admin.listPartitionReassignments(tps).reassignments().get();
			}
			AussomList out = new AussomList();
			for (Map.Entry<TopicPartition, PartitionReassignment> e : found.entrySet()) {
				AussomMap m = KafkaUtil.tpToMap(e.getKey());
				// replicas is the full current set, and addingReplicas and removingReplicas show
				// the parts still being moved.
				m.put("replicas", intList(e.getValue().replicas()));
				m.put("addingReplicas", intList(e.getValue().addingReplicas()));
				m.put("removingReplicas", intList(e.getValue().removingReplicas()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listPartitionReassignments(): " + causeMessage(e));
		}
	}

	public AussomType describeLogDirs(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			List<Integer> brokers = new ArrayList<>();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of broker ids.");
			}
			// Every element must be an Aussom int; anything else fails the cast and is returned as
			// an error.
			for (AussomType id : ((AussomList) args.get(0)).getValue()) {
				brokers.add((int) ((AussomInt) id).getValue());
			}
			Map<Integer, Map<String, LogDirDescription>> found = admin.describeLogDirs(brokers).allDescriptions().get();
			AussomMap out = new AussomMap();
			for (Map.Entry<Integer, Map<String, LogDirDescription>> be : found.entrySet()) {
				AussomMap dirs = new AussomMap();
				for (Map.Entry<String, LogDirDescription> de : be.getValue().entrySet()) {
					AussomMap dm = new AussomMap();
					// A log directory that is working has a null error and gets Aussom null;
					// otherwise the message of the error is given.
					dm.put("error", de.getValue().error() == null ? new AussomNull() : new AussomString(de.getValue().error().getMessage()));
					// Total and usable bytes are optional in the description and become Aussom
					// null when not reported.
					dm.put("totalBytes", de.getValue().totalBytes().isPresent() ? new AussomInt(de.getValue().totalBytes().getAsLong()) : new AussomNull());
					dm.put("usableBytes", de.getValue().usableBytes().isPresent() ? new AussomInt(de.getValue().usableBytes().getAsLong()) : new AussomNull());
					AussomList reps = new AussomList();
					for (Map.Entry<TopicPartition, ReplicaInfo> re : de.getValue().replicaInfos().entrySet()) {
						AussomMap rm = KafkaUtil.tpToMap(re.getKey());
						rm.put("size", new AussomInt(re.getValue().size()));
						rm.put("offsetLag", new AussomInt(re.getValue().offsetLag()));
						rm.put("isFuture", new AussomBool(re.getValue().isFuture()));
						reps.add(rm);
					}
					dm.put("replicas", reps);
					dirs.put(de.getKey(), dm);
				}
				// Broker ids become string keys, since the result is an Aussom map keyed by text:
				// broker 1 appears under "1".
				out.put(String.valueOf(be.getKey()), dirs);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeLogDirs(): " + causeMessage(e));
		}
	}

	public AussomType describeReplicaLogDirs(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// Each element is a {broker, topic, partition} map parsed by replicaList.
			List<TopicPartitionReplica> reps = replicaList(args.get(0));
			Map<TopicPartitionReplica, DescribeReplicaLogDirsResult.ReplicaLogDirInfo> found =
					admin.describeReplicaLogDirs(reps).all().get();
			AussomList out = new AussomList();
			for (Map.Entry<TopicPartitionReplica, DescribeReplicaLogDirsResult.ReplicaLogDirInfo> e : found.entrySet()) {
				AussomMap m = new AussomMap();
				m.put("broker", new AussomInt(e.getKey().brokerId()));
				m.put("topic", new AussomString(e.getKey().topic()));
				m.put("partition", new AussomInt(e.getKey().partition()));
				// currentDir is null when the replica's directory is not known; futureDir is null
				// when no move to another directory is under way.
				m.put("currentDir", e.getValue().getCurrentReplicaLogDir() == null ? new AussomNull() : new AussomString(e.getValue().getCurrentReplicaLogDir()));
				m.put("futureDir", e.getValue().getFutureReplicaLogDir() == null ? new AussomNull() : new AussomString(e.getValue().getFutureReplicaLogDir()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeReplicaLogDirs(): " + causeMessage(e));
		}
	}

	public AussomType alterReplicaLogDirs(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of replica dir maps.");
			}
			Map<TopicPartitionReplica, String> req = new LinkedHashMap<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				Map<String, AussomType> m = requireMap(item, "replica dir entry");
				// Each entry gives a replica, read by replicaFromMap, and the target directory
				// path in 'dir'.
				req.put(replicaFromMap(m), ((AussomString) m.get("dir")).getValueString());
			}
			admin.alterReplicaLogDirs(req).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterReplicaLogDirs(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType describeClientQuotas(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of filter component maps.");
			}
			List<ClientQuotaFilterComponent> components = new ArrayList<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				Map<String, AussomType> m = requireMap(item, "filter component");
				// Each component names an entity type, such as "user" or "client-id", and an
				// optional 'match'.
				String entityType = ((AussomString) m.get("entityType")).getValueString();
				AussomType match = m.get("match");
				// A missing or null 'match' selects the default entity of that type, not every
				// entity.
				if (match == null || match.getType() == cType.cNull) {
					components.add(ClientQuotaFilterComponent.ofDefaultEntity(entityType));
				} else if (match instanceof AussomString && ((AussomString) match).getValueString().equals("any")) {
					components.add(ClientQuotaFilterComponent.ofEntityType(entityType));
				} else {
					components.add(ClientQuotaFilterComponent.ofEntity(entityType, ((AussomString) match).getValueString()));
				}
			}
			// ClientQuotaFilter.contains returns entities that match all components, but may also
			// have other entity parts not named in the filter.
			Map<ClientQuotaEntity, Map<String, Double>> found = admin.describeClientQuotas(ClientQuotaFilter.contains(components)).entities().get();
			AussomList out = new AussomList();
			for (Map.Entry<ClientQuotaEntity, Map<String, Double>> e : found.entrySet()) {
				AussomMap m = new AussomMap();
				AussomMap entity = new AussomMap();
				for (Map.Entry<String, String> ee : e.getKey().entries().entrySet()) {
					// A null part in an entity stands for the default entity of that type and is
					// given as Aussom null.
					entity.put(ee.getKey(), ee.getValue() == null ? new AussomNull() : new AussomString(ee.getValue()));
				}
				m.put("entity", entity);
				AussomMap quotas = new AussomMap();
				for (Map.Entry<String, Double> qe : e.getValue().entrySet()) {
					quotas.put(qe.getKey(), new AussomDouble(qe.getValue()));
				}
				m.put("quotas", quotas);
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeClientQuotas(): " + causeMessage(e));
		}
	}

	public AussomType alterClientQuotas(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of quota alteration maps.");
			}
			List<ClientQuotaAlteration> alterations = new ArrayList<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				Map<String, AussomType> m = requireMap(item, "quota alteration");
				Map<String, AussomType> entityIn = requireMap(m.get("entity"), "'entity'");
				Map<String, String> entity = new LinkedHashMap<>();
				for (Map.Entry<String, AussomType> ee : entityIn.entrySet()) {
					// Each entity value must be a string or null; null names the default entity of
					// that type, and any other type fails the cast.
					entity.put(ee.getKey(), (ee.getValue().getType() == cType.cNull) ? null : ((AussomString) ee.getValue()).getValueString());
				}
				List<ClientQuotaAlteration.Op> ops = new ArrayList<>();
				if (m.get("set") instanceof AussomMap) {
					for (Map.Entry<String, AussomType> se : ((AussomMap) m.get("set")).getValue().entrySet()) {
						// Integer quota values are widened to double, since
						// ClientQuotaAlteration.Op takes a Double: 1048576 becomes 1048576.0.
						double v = (se.getValue() instanceof AussomInt) ? ((AussomInt) se.getValue()).getValue()
								: ((AussomDouble) se.getValue()).getValue();
						ops.add(new ClientQuotaAlteration.Op(se.getKey(), v));
					}
				}
				if (m.get("remove") instanceof AussomList) {
					for (String name : stringList(m.get("remove"), "quota names")) {
						// A null value in an op tells the admin API to remove that quota from the
						// entity.
						ops.add(new ClientQuotaAlteration.Op(name, null));
					}
				}
				// Sets and removes for one entity go into one alteration; a map with neither key
				// still sends an alteration with no ops.
				alterations.add(new ClientQuotaAlteration(new ClientQuotaEntity(entity), ops));
			}
			admin.alterClientQuotas(alterations).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterClientQuotas(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType describeUserScramCredentials(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Map<String, UserScramCredentialsDescription> found;
			// With no argument the credentials of all users are described; otherwise only the
			// named users are.
			if (KafkaUtil.isNull(args, 0)) {
				found = admin.describeUserScramCredentials().all().get();
			} else {
				found = admin.describeUserScramCredentials(stringList(args.get(0), "user names")).all().get();
			}
			AussomList out = new AussomList();
			for (UserScramCredentialsDescription d : found.values()) {
				AussomMap m = new AussomMap();
				m.put("user", new AussomString(d.name()));
				AussomList creds = new AussomList();
				for (ScramCredentialInfo info : d.credentialInfos()) {
					AussomMap cm = new AussomMap();
					// Only the mechanism name and iteration count are given; the salted password
					// is not part of the description.
					cm.put("mechanism", new AussomString(info.mechanism().mechanismName()));
					cm.put("iterations", new AussomInt(info.iterations()));
					creds.add(cm);
				}
				m.put("credentials", creds);
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeUserScramCredentials(): " + causeMessage(e));
		}
	}

	public AussomType alterUserScramCredentials(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			if (!(args.get(0) instanceof AussomList)) {
				throw new aussomException("Expected a list of credential op maps.");
			}
			List<UserScramCredentialAlteration> alterations = new ArrayList<>();
			for (AussomType item : ((AussomList) args.get(0)).getValue()) {
				Map<String, AussomType> m = requireMap(item, "credential op");
				String user = ((AussomString) m.get("user")).getValueString();
				// The mechanism name must match one Kafka knows, such as "SCRAM-SHA-256"; anything
				// else parses to UNKNOWN and is refused.
				ScramMechanism mech = ScramMechanism.fromMechanismName(((AussomString) m.get("mechanism")).getValueString());
				if (mech == ScramMechanism.UNKNOWN) {
					throw new aussomException("Unknown SCRAM mechanism. Expected SCRAM-SHA-256 or SCRAM-SHA-512.");
				}
				// The op defaults to "upsert" and is lower-cased; any value other than "delete"
				// takes the upsert path.
				String op = (m.get("op") instanceof AussomString) ? ((AussomString) m.get("op")).getValueString().toLowerCase() : "upsert";
				if (op.equals("delete")) {
					alterations.add(new UserScramCredentialDeletion(user, mech));
				} else {
					if (!(m.get("password") instanceof AussomString)) {
						throw new aussomException("A credential upsert needs a string 'password'.");
					}
					// The iteration count is 4096 when 'iterations' is absent or not an int.
					int iterations = (int) ((m.get("iterations") instanceof AussomInt) ? ((AussomInt) m.get("iterations")).getValue() : 4096L);
					alterations.add(new UserScramCredentialUpsertion(user,
							new ScramCredentialInfo(mech, iterations), ((AussomString) m.get("password")).getValueString()));
				}
			}
			admin.alterUserScramCredentials(alterations).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.alterUserScramCredentials(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	// -------------------------------------------------------------------------
	// Delegation tokens
	// -------------------------------------------------------------------------
	public AussomType createDelegationToken(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// The options start empty, so with no argument the token is owned by the caller's own
			// principal and Kafka's limits apply.
			CreateDelegationTokenOptions opts = new CreateDelegationTokenOptions();
			if (!KafkaUtil.isNull(args, 0)) {
				Map<String, AussomType> m = requireMap(args.get(0), "token options");
				if (m.get("owner") instanceof AussomString) {
					// Owner and renewers are parsed from "type:name" text by principal(), so
					// "User:alice" gives a KafkaPrincipal of type User named alice.
					opts.owner(principal(((AussomString) m.get("owner")).getValueString()));
				}
				if (m.get("renewers") instanceof AussomList) {
					List<KafkaPrincipal> renewers = new ArrayList<>();
					for (String p : stringList(m.get("renewers"), "renewers")) {
						renewers.add(principal(p));
					}
					opts.renewers(renewers);
				}
				if (m.get("maxLifetimeMs") instanceof AussomInt) {
					// maxLifetimeMs is set only when given as an int; otherwise the broker's limit
					// is used.
					opts.maxLifetimeMs(((AussomInt) m.get("maxLifetimeMs")).getValue());
				}
			}
			DelegationToken token = admin.createDelegationToken(opts).delegationToken().get();
			return tokenMap(token);
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.createDelegationToken(): " + causeMessage(e));
		}
	}

	public AussomType renewDelegationToken(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// The token is named by its HMAC as Base64 text, the same form tokenMap returns in
			// "hmac", so a created token can be renewed by passing that field back; text that is
			// not Base64 throws and is returned as an error.
			byte[] hmac = Base64.getDecoder().decode(((AussomString) args.get(0)).getValueString());
			RenewDelegationTokenOptions opts = new RenewDelegationTokenOptions();
			// A negative or missing renewal period leaves the option unset, so the broker picks
			// the period.
			long renewMs = KafkaUtil.optInt(args, 1, -1L);
			if (renewMs >= 0) {
				opts.renewTimePeriodMs(renewMs);
			}
			// The result is the new expiry timestamp in milliseconds.
			return new AussomInt(admin.renewDelegationToken(hmac, opts).expiryTimestamp().get());
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.renewDelegationToken(): " + causeMessage(e));
		}
	}

	public AussomType expireDelegationToken(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			byte[] hmac = Base64.getDecoder().decode(((AussomString) args.get(0)).getValueString());
			ExpireDelegationTokenOptions opts = new ExpireDelegationTokenOptions();
			// With no second argument the expiry period is left unset; an explicit period is
			// passed through as given.
			if (!KafkaUtil.isNull(args, 1)) {
				opts.expiryTimePeriodMs(((AussomInt) args.get(1)).getValue());
			}
			return new AussomInt(admin.expireDelegationToken(hmac, opts).expiryTimestamp().get());
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.expireDelegationToken(): " + causeMessage(e));
		}
	}

	public AussomType describeDelegationToken(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			DescribeDelegationTokenOptions opts = new DescribeDelegationTokenOptions();
			// With no owners every token the caller may see is described; otherwise only those of
			// the named owners.
			if (!KafkaUtil.isNull(args, 0)) {
				List<KafkaPrincipal> owners = new ArrayList<>();
				for (String p : stringList(args.get(0), "owners")) {
					owners.add(principal(p));
				}
				opts.owners(owners);
			}
			AussomList out = new AussomList();
			for (DelegationToken t : admin.describeDelegationToken(opts).delegationTokens().get()) {
				out.add(tokenMap(t));
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeDelegationToken(): " + causeMessage(e));
		}
	}

	/**
	 * Turns a token into a map; the HMAC is Base64 text so it can be passed straight back to
	 * renewDelegationToken or expireDelegationToken.
	 */
	private static AussomMap tokenMap(DelegationToken token) {
		AussomMap out = new AussomMap();
		out.put("tokenId", new AussomString(token.tokenInfo().tokenId()));
		out.put("hmac", new AussomString(token.hmacAsBase64String()));
		// Principals are shown through KafkaPrincipal.toString, the "type:name" text that
		// principal() parses.
		out.put("owner", new AussomString(token.tokenInfo().owner().toString()));
		out.put("issueTimestamp", new AussomInt(token.tokenInfo().issueTimestamp()));
		out.put("expiryTimestamp", new AussomInt(token.tokenInfo().expiryTimestamp()));
		out.put("maxTimestamp", new AussomInt(token.tokenInfo().maxTimestamp()));
		AussomList renewers = new AussomList();
		for (KafkaPrincipal p : token.tokenInfo().renewers()) {
			renewers.add(new AussomString(p.toString()));
		}
		out.put("renewers", renewers);
		return out;
	}

	// -------------------------------------------------------------------------
	// Transactions and client metrics
	// -------------------------------------------------------------------------
	public AussomType listTransactions(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			AussomList out = new AussomList();
			for (TransactionListing tl : admin.listTransactions().all().get()) {
				AussomMap m = new AussomMap();
				m.put("transactionalId", new AussomString(tl.transactionalId()));
				m.put("producerId", new AussomInt(tl.producerId()));
				// The state enum is lower-cased for the script.
				m.put("state", new AussomString(tl.state().toString().toLowerCase()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listTransactions(): " + causeMessage(e));
		}
	}

	public AussomType describeTransactions(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// Results are keyed by transactional id, and the key is used for the output rather
			// than a field of the description.
			Map<String, TransactionDescription> found = admin.describeTransactions(stringList(args.get(0), "transactional ids")).all().get();
			AussomList out = new AussomList();
			for (Map.Entry<String, TransactionDescription> e : found.entrySet()) {
				TransactionDescription d = e.getValue();
				AussomMap m = new AussomMap();
				m.put("transactionalId", new AussomString(e.getKey()));
				m.put("state", new AussomString(d.state().toString().toLowerCase()));
				m.put("producerId", new AussomInt(d.producerId()));
				m.put("producerEpoch", new AussomInt(d.producerEpoch()));
				m.put("coordinatorId", new AussomInt(d.coordinatorId()));
				m.put("timeoutMs", new AussomInt(d.transactionTimeoutMs()));
				m.put("topicPartitions", KafkaConsumer.tpSetToList(d.topicPartitions()));
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeTransactions(): " + causeMessage(e));
		}
	}

	public AussomType abortTransaction(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// One map carries both the topic and partition, read by KafkaUtil.toTopicPartition,
			// and the producer id, producer epoch and coordinator epoch; epochs are narrowed to
			// short and int as AbortTransactionSpec takes them.
			Map<String, AussomType> m = requireMap(args.get(0), "abort spec");
			AbortTransactionSpec spec = new AbortTransactionSpec(
					KafkaUtil.toTopicPartition(args.get(0)),
					((AussomInt) m.get("producerId")).getValue(),
					(short) ((AussomInt) m.get("producerEpoch")).getValue(),
					(int) ((AussomInt) m.get("coordinatorEpoch")).getValue());
			admin.abortTransaction(spec).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.abortTransaction(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType forceTerminateTransaction(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// This call's result is reached through result() instead of all(), but it is still
			// awaited and unwrapped the same way.
			admin.forceTerminateTransaction(((AussomString) args.get(0)).getValueString()).result().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.forceTerminateTransaction(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType fenceProducers(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			// Fencing is done per transactional id; all ids go in one request and any failure
			// fails the call.
			admin.fenceProducers(stringList(args.get(0), "transactional ids")).all().get();
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.fenceProducers(): " + causeMessage(e));
		}
		return env.getClassInstance();
	}

	public AussomType describeProducers(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			Map<TopicPartition, DescribeProducersResult.PartitionProducerState> found =
					admin.describeProducers(KafkaUtil.toTopicPartitionList(args.get(0))).all().get();
			AussomList out = new AussomList();
			for (Map.Entry<TopicPartition, DescribeProducersResult.PartitionProducerState> e : found.entrySet()) {
				AussomMap m = KafkaUtil.tpToMap(e.getKey());
				AussomList producers = new AussomList();
				// Only the producers still active on each partition are listed.
				for (ProducerState ps : e.getValue().activeProducers()) {
					AussomMap pm = new AussomMap();
					pm.put("producerId", new AussomInt(ps.producerId()));
					pm.put("producerEpoch", new AussomInt(ps.producerEpoch()));
					pm.put("lastSequence", new AussomInt(ps.lastSequence()));
					pm.put("lastTimestamp", new AussomInt(ps.lastTimestamp()));
					producers.add(pm);
				}
				m.put("producers", producers);
				out.add(m);
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.describeProducers(): " + causeMessage(e));
		}
	}

	public AussomType listClientMetricsResources(Environment env, ArrayList<AussomType> args) {
		try {
			checkConnected();
			AussomList out = new AussomList();
			for (ClientMetricsResourceListing l : admin.listClientMetricsResources().all().get()) {
				// Only resource names are kept, as a plain list of strings.
				out.add(new AussomString(l.name()));
			}
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaAdmin.listClientMetricsResources(): " + causeMessage(e));
		}
	}

	// ---- Java-callable escape hatches ----

	/** Java-facing equivalent of KafkaAdmin::new(bootstrap). */
	public void configBootstrap(String bootstrap) {
		// Sets the bootstrap like the script constructor, without the connection check the script
		// setters make.
		this.bootstrap = bootstrap;
	}

	/** Java-facing equivalent of setConfig(key, value). */
	public void configPut(String key, Object value) {
		// Stores the value as given, without checkConfigKey or configValue, so Java callers pass
		// values already in Kafka's expected Java types.
		this.rawCfg.put(key, value);
	}

	/** Java-facing equivalent of connect(). */
	public void connectJava() {
		// Builds the client the same way as connect() but without its checks or catch block, so
		// errors reach the Java caller as thrown exceptions.
		Properties props = KafkaUtil.buildProps(rawCfg, typedCfg);
		props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
		admin = Admin.create(props);
	}

	/** Java-facing equivalent of close(). */
	public void closeJava() {
		// Clears the field before closing, the same order as close(), but always with the client's
		// default wait.
		Admin a = admin;
		admin = null;
		if (a != null) { a.close(); }
	}

	/**
	 * Guards every configuration setter; the method name goes into the message so the script sees
	 * which call came too late.
	 */
	private void checkNotConnected(String method) throws aussomException {
		if (admin != null) {
			throw new aussomException("KafkaAdmin." + method + "(): Already connected. Configure before connect().");
		}
	}

	/**
	 * Every cluster call starts here, so calling before connect() or after close() returns "Not
	 * connected" instead of a NullPointerException.
	 */
	private void checkConnected() throws aussomException {
		if (admin == null) {
			throw new aussomException("Not connected. Call connect() first.");
		}
	}

	/**
	 * KafkaFuture.get() wraps broker failures in ExecutionException, whose own message repeats the
	 * class name of the cause; the cause's message is clearer, so it is used when present. Other
	 * exceptions, such as argument errors, give their own message.
	 */
	private static String causeMessage(Exception e) {
		if (e instanceof ExecutionException && e.getCause() != null) {
			return e.getCause().getMessage();
		}
		return e.getMessage();
	}

	/**
	 * Checks both the list and every element, so a one-element list holding an int fails with the
	 * "(strings)" message, not a ClassCastException.
	 */
	private static List<String> stringList(AussomType arg, String what) throws aussomException {
		if (!(arg instanceof AussomList)) {
			throw new aussomException("Expected a list of " + what + ".");
		}
		List<String> out = new ArrayList<>();
		for (AussomType item : ((AussomList) arg).getValue()) {
			if (!(item instanceof AussomString)) {
				throw new aussomException("Expected a list of " + what + " (strings).");
			}
			out.add(((AussomString) item).getValueString());
		}
		return out;
	}

	/**
	 * Returns the map's backing contents; the 'what' text names the argument in the error, as in
	 * "Expected 'entity' to be a map.".
	 */
	private static Map<String, AussomType> requireMap(AussomType arg, String what) throws aussomException {
		if (!(arg instanceof AussomMap)) {
			throw new aussomException("Expected " + what + " to be a map.");
		}
		return ((AussomMap) arg).getValue();
	}

	private static AussomList nodeIdList(List<Node> nodes) {
		AussomList out = new AussomList();
		for (Node n : nodes) {
			out.add(new AussomInt(n.id()));
		}
		return out;
	}

	private static AussomList intList(List<Integer> values) {
		AussomList out = new AussomList();
		for (Integer v : values) {
			out.add(new AussomInt(v));
		}
		return out;
	}

	private static AussomMap nodeMap(Node n) {
		AussomMap out = new AussomMap();
		// A null node, such as an unknown coordinator or controller, gives an empty map, so
		// scripts test for a missing "id" key instead of a null value.
		if (n == null) { return out; }
		out.put("id", new AussomInt(n.id()));
		// Host and rack can be null; rack is null whenever the broker has no rack set.
		out.put("host", n.host() == null ? new AussomNull() : new AussomString(n.host()));
		out.put("port", new AussomInt(n.port()));
		out.put("rack", n.rack() == null ? new AussomNull() : new AussomString(n.rack()));
		return out;
	}

	private static ConfigResource configResource(ArrayList<AussomType> args) throws aussomException {
		// Arguments 0 and 1 are the type name and resource name, shared by describeConfigs and
		// alterConfigs.
		String type = ((AussomString) args.get(0)).getValueString();
		String name = ((AussomString) args.get(1)).getValueString();
		return new ConfigResource(configResourceType(type), name);
	}

	private static ConfigResource.Type configResourceType(String type) throws aussomException {
		// Matching is case-insensitive, so "Topic" and "TOPIC" both give TOPIC; names with dashes
		// such as "broker-logger" are not accepted, only the underscore form.
		switch (type.toLowerCase()) {
			case "topic": return ConfigResource.Type.TOPIC;
			case "broker": return ConfigResource.Type.BROKER;
			case "broker_logger": return ConfigResource.Type.BROKER_LOGGER;
			case "group": return ConfigResource.Type.GROUP;
			case "client_metrics": return ConfigResource.Type.CLIENT_METRICS;
			default:
				throw new aussomException("Unknown config resource type '" + type
						+ "'. Expected topic, broker, broker_logger, group, or client_metrics.");
		}
	}

	private static ResourceType resourceType(String s) throws aussomException {
		// The name is upper-cased before lookup, so "transactional_id" gives TRANSACTIONAL_ID;
		// UNKNOWN is refused so a typo is not sent as a resource type.
		ResourceType t = ResourceType.fromString(s.toUpperCase());
		if (t == ResourceType.UNKNOWN) {
			throw new aussomException("Unknown resource type '" + s
					+ "'. Expected topic, group, cluster, transactional_id, delegation_token, or user.");
		}
		return t;
	}

	private static PatternType patternType(String s) throws aussomException {
		// Upper-cased the same way, so "prefixed" gives PREFIXED; names that do not parse give
		// UNKNOWN and are refused.
		PatternType t = PatternType.fromString(s.toUpperCase());
		if (t == PatternType.UNKNOWN) {
			throw new aussomException("Unknown pattern type '" + s + "'. Expected literal, prefixed, match, or any.");
		}
		return t;
	}

	private static AclOperation aclOperation(String s) throws aussomException {
		// "read" gives READ and "alter_configs" gives ALTER_CONFIGS; a name that does not parse
		// gives UNKNOWN and is refused.
		AclOperation op = AclOperation.fromString(s.toUpperCase());
		if (op == AclOperation.UNKNOWN) {
			throw new aussomException("Unknown ACL operation '" + s + "'.");
		}
		return op;
	}

	private static AclPermissionType aclPermissionType(String s) throws aussomException {
		// "allow" gives ALLOW and "deny" gives DENY; a name that does not parse gives UNKNOWN and
		// is refused.
		AclPermissionType t = AclPermissionType.fromString(s.toUpperCase());
		if (t == AclPermissionType.UNKNOWN) {
			throw new aussomException("Unknown permission type '" + s + "'. Expected allow, deny, or any.");
		}
		return t;
	}

	/**
	 * Builds one binding to create; resourceType, name, principal and operation are required,
	 * while patternType, host and permissionType default to "literal", "*" and "allow".
	 */
	private static AclBinding aclBinding(AussomType arg) throws aussomException {
		Map<String, AussomType> m = requireMap(arg, "an ACL binding");
		String patternType = (m.get("patternType") instanceof AussomString) ? ((AussomString) m.get("patternType")).getValueString() : "literal";
		String host = (m.get("host") instanceof AussomString) ? ((AussomString) m.get("host")).getValueString() : "*";
		String permission = (m.get("permissionType") instanceof AussomString) ? ((AussomString) m.get("permissionType")).getValueString() : "allow";
		// The required keys are checked together, so the error lists all four names no matter
		// which one is missing.
		if (!(m.get("resourceType") instanceof AussomString) || !(m.get("name") instanceof AussomString)
				|| !(m.get("principal") instanceof AussomString) || !(m.get("operation") instanceof AussomString)) {
			throw new aussomException("An ACL binding needs string 'resourceType', 'name', 'principal', and 'operation'.");
		}
		// The principal string is passed as written, so it must already be "type:name" text such
		// as "User:alice"; it is not run through principal().
		return new AclBinding(
				new ResourcePattern(resourceType(((AussomString) m.get("resourceType")).getValueString()),
						((AussomString) m.get("name")).getValueString(), patternType(patternType)),
				new AccessControlEntry(((AussomString) m.get("principal")).getValueString(), host,
						aclOperation(((AussomString) m.get("operation")).getValueString()), aclPermissionType(permission)));
	}

	/**
	 * Builds a filter in which every missing key matches anything: enum fields default to ANY and
	 * text fields to null, which the filter classes treat as a wildcard. Example:
	 * {resourceType:"topic", name:"orders"} matches every ACL on the literal or prefixed topic
	 * pattern "orders".
	 */
	private static AclBindingFilter aclFilter(AussomType arg) throws aussomException {
		Map<String, AussomType> m = requireMap(arg, "an ACL filter");
		ResourceType rt = (m.get("resourceType") instanceof AussomString)
				? resourceType(((AussomString) m.get("resourceType")).getValueString()) : ResourceType.ANY;
		String name = (m.get("name") instanceof AussomString) ? ((AussomString) m.get("name")).getValueString() : null;
		PatternType pt = (m.get("patternType") instanceof AussomString)
				? patternType(((AussomString) m.get("patternType")).getValueString()) : PatternType.ANY;
		String principal = (m.get("principal") instanceof AussomString) ? ((AussomString) m.get("principal")).getValueString() : null;
		String host = (m.get("host") instanceof AussomString) ? ((AussomString) m.get("host")).getValueString() : null;
		AclOperation op = (m.get("operation") instanceof AussomString)
				? aclOperation(((AussomString) m.get("operation")).getValueString()) : AclOperation.ANY;
		AclPermissionType perm = (m.get("permissionType") instanceof AussomString)
				? aclPermissionType(((AussomString) m.get("permissionType")).getValueString()) : AclPermissionType.ANY;
		return new AclBindingFilter(new ResourcePatternFilter(rt, name, pt),
				new AccessControlEntryFilter(principal, host, op, perm));
	}

	/**
	 * Gives each binding back in the same key names aclBinding reads, so a result from
	 * describeAcls can be sent straight to deleteAcls as a filter.
	 */
	private static AussomList aclBindingList(Collection<AclBinding> bindings) {
		AussomList out = new AussomList();
		for (AclBinding b : bindings) {
			AussomMap m = new AussomMap();
			m.put("resourceType", new AussomString(b.pattern().resourceType().toString().toLowerCase()));
			m.put("name", new AussomString(b.pattern().name()));
			m.put("patternType", new AussomString(b.pattern().patternType().toString().toLowerCase()));
			m.put("principal", new AussomString(b.entry().principal()));
			m.put("host", new AussomString(b.entry().host()));
			m.put("operation", new AussomString(b.entry().operation().toString().toLowerCase()));
			m.put("permissionType", new AussomString(b.entry().permissionType().toString().toLowerCase()));
			out.add(m);
		}
		return out;
	}

	/**
	 * Splits at the first colon: "User:alice" gives type "User" and name "alice", and "User:a:b"
	 * gives name "a:b". No colon (index -1) or a leading colon (index 0) is refused, so the type
	 * is never empty.
	 */
	private static KafkaPrincipal principal(String s) throws aussomException {
		int idx = s.indexOf(':');
		if (idx <= 0) {
			throw new aussomException("Principal '" + s + "' must be 'type:name', e.g. 'User:alice'.");
		}
		return new KafkaPrincipal(s.substring(0, idx), s.substring(idx + 1));
	}

	/**
	 * Checks the outer list, then requires each element to be a map before replicaFromMap reads
	 * it.
	 */
	private static List<TopicPartitionReplica> replicaList(AussomType arg) throws aussomException {
		if (!(arg instanceof AussomList)) {
			throw new aussomException("Expected a list of { broker, topic, partition } maps.");
		}
		List<TopicPartitionReplica> out = new ArrayList<>();
		for (AussomType item : ((AussomList) arg).getValue()) {
			out.add(replicaFromMap(requireMap(item, "a replica entry")));
		}
		return out;
	}

	/**
	 * All three keys are checked at once with their types; TopicPartitionReplica takes topic,
	 * partition and broker in that order, unlike the broker-first order of the map's description.
	 */
	private static TopicPartitionReplica replicaFromMap(Map<String, AussomType> m) throws aussomException {
		if (!(m.get("broker") instanceof AussomInt) || !(m.get("topic") instanceof AussomString)
				|| !(m.get("partition") instanceof AussomInt)) {
			throw new aussomException("A replica entry needs int 'broker', string 'topic', and int 'partition'.");
		}
		return new TopicPartitionReplica(((AussomString) m.get("topic")).getValueString(),
				(int) ((AussomInt) m.get("partition")).getValue(), (int) ((AussomInt) m.get("broker")).getValue());
	}
}
