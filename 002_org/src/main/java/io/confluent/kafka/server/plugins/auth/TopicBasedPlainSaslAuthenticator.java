/*
 * Authenticates SASL PLAIN users of a multi-tenant broker by adding two checks to the inherited
 * flow: a traffic network-id check and a default data policy check. The broker session UUID
 * selects the secrets store, network-id routes, data policy enforcement flag and cluster metadata,
 * so one instance only sees state for its own broker session. initialize must run before
 * authentication, because it sets the validation modes the checks read. pluginAuthenticate runs
 * the network-id check first, then the data policy check.
 */
package io.confluent.kafka.server.plugins.auth;

import io.confluent.kafka.multitenant.BasePhysicalClusterMetadata;
import io.confluent.kafka.multitenant.utils.AuthUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.network.CCloudTrafficType;
import org.apache.kafka.server.datapolicy.DefaultDataPolicyStore;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.apache.kafka.server.traffic.TrafficNetworkIdRoutes;
import org.apache.kafka.server.traffic.TrafficNetworkIdRoutesStore;

public class TopicBasedPlainSaslAuthenticator extends PlainSaslAuthenticator {
  private final BaseMultiTenantSaslSecretsStore secretsLoader;

  protected final String brokerSessionUuid;

  protected TrafficNetworkIdValidationMode networkIdValidationMode;
  protected DefaultDataPolicyValidationMode defaultDataPolicyValidationMode;
  protected final CCloudTrafficType trafficType;
  private final List<String> defaultDataPolicyDenyOrgIds;

  public TopicBasedPlainSaslAuthenticator(Map<String, ?> props) {
    // Both constructor arguments come from the same session UUID in props. The traffic type and
    // deny-list entries are cast unchecked, so an absent key yields null.
    this(BaseMultiTenantSaslSecretsStore.getInstance(AuthUtils.getBrokerSessionUuid(props)),
        AuthUtils.getBrokerSessionUuid(props),
        (CCloudTrafficType) props.get("__confluent_ccloud_traffic_type"),
        (List<String>) props.get("confluent.cluster.link.intranet.connectivity.denied.org.ids"));
  }

  public TopicBasedPlainSaslAuthenticator(
      BaseMultiTenantSaslSecretsStore secretsLoader,
      String brokerSessionUuid,
      CCloudTrafficType trafficType,
      List<String> defaultDataPolicyDenyOrgIds) {
    // Hands the inherited cache constants to the superclass constructor, so cached auth results
    // are handled by the parent class.
    super(SUCCESSFUL_AUTH_CACHE, FAILED_AUTH_CACHE);
    this.secretsLoader = secretsLoader;
    this.brokerSessionUuid = brokerSessionUuid;
    this.trafficType = trafficType;
    this.defaultDataPolicyDenyOrgIds = defaultDataPolicyDenyOrgIds;
  }

  @Override
  public void initialize(List<AppConfigurationEntry> jaasContextEntries) {
    // All three options are read from the TopicBasedLoginModule entry of the JAAS configuration.
    mode = SniValidationMode.fromString(
        configEntryOption(jaasContextEntries, "sni_host_name_validation_mode",
            TopicBasedLoginModule.class.getName()));
    // The network-id mode depends on both the traffic type and the option, which is passed as a
    // supplier so the mode factory decides whether to read it.
    networkIdValidationMode = TrafficNetworkIdValidationMode.fromConfigs(
        trafficType,
        () -> configEntryOption(jaasContextEntries, "traffic_network_id_validation_mode",
            TopicBasedLoginModule.class.getName()));
    defaultDataPolicyValidationMode = DefaultDataPolicyValidationMode.fromConfigs(
      () -> configEntryOption(jaasContextEntries, "default_data_policy_validation_mode",
        TopicBasedLoginModule.class.getName()));
    log.debug("TopicBasedPlainSaslAuthenticator initialized with mode: {}, networkIdValidationMode:{}, defaultDataPolicyValidationMode:{}",
        mode.getText(), networkIdValidationMode.name(), defaultDataPolicyValidationMode.name());
  }

  boolean verifyNetworkId(MultiTenantSaslConfigEntry userInfo,
                          String username,
                          Optional<String> networkId) {
    // Routes are fetched on every call, so later changes in the routes store apply to the next
    // authentication.
    TrafficNetworkIdRoutes networkIdRoutes = TrafficNetworkIdRoutesStore.getRoutes(brokerSessionUuid);
    TrafficNetworkIdAuthenticator networkIdAuthenticator = new TrafficNetworkIdAuthenticator(
        networkIdRoutes,
        networkIdValidationMode,
        errorMessage -> throwAuthException(userInfo, username, errorMessage + " for user name: " + username)
    );
    return networkIdAuthenticator.authenticate(networkId, userInfo.logicalClusterId);
  }

  boolean verifyDefaultDataPolicy(MultiTenantSaslConfigEntry userInfo,
                                  String username,
                                  DefaultDataPolicyContext policyContext) {

    // The policy applies only when the mode is not NONE and enforcement is on for this session;
    // otherwise the method returns true below.
    if (defaultDataPolicyValidationMode != DefaultDataPolicyValidationMode.NONE
      && DefaultDataPolicyStore.getDefaultDataPolicyEnforcement(brokerSessionUuid)) {
      BasePhysicalClusterMetadata<?> clusterMetadata = BasePhysicalClusterMetadata.getInstance(brokerSessionUuid);
      if (clusterMetadata == null) {
        throwAuthException(userInfo, username, "cluster metadata not found for user name: " + username);
      }

      LogicalClusterMetadata lkcMetadata = clusterMetadata.metadata(userInfo.logicalClusterId);
      if (lkcMetadata == null) {
        throwAuthException(userInfo, username, "logical cluster metadata not found for user name: " + username);
      }

      // A null deny list denies no organization. With a list of ["org-a"] and a logical cluster in
      // "org-a", isOrgDenied is true.
      boolean isOrgDenied = defaultDataPolicyDenyOrgIds != null
        && defaultDataPolicyDenyOrgIds.contains(lkcMetadata.organizationId());

      DefaultDataPolicyAuthenticator defaultDataPolicyAuthenticator = new DefaultDataPolicyAuthenticator(
        defaultDataPolicyValidationMode,
        isOrgDenied,
        lkcMetadata,
        errorMessage -> throwAuthException(userInfo, username, errorMessage + " for user name: " + username));

      return defaultDataPolicyAuthenticator.authenticate(policyContext);
    }
    return true;
  }

  @Override
  protected void pluginAuthenticate(final MultiTenantSaslConfigEntry userInfo,
                                    final PlainSaslCredentials credentials) {
    verifyNetworkId(userInfo, credentials.username, credentials.networkId);
    // The policy context combines the organization, network type and peer-certificate flag from
    // the credentials with this session's cross-org denied sensor.
    verifyDefaultDataPolicy(userInfo,
      credentials.username,
      new DefaultDataPolicyContext.Builder(
          credentials.organizationId,
          credentials.networkType,
          credentials.hasSslPeerCertificate,
          DefaultDataPolicyStore.crossOrgDeniedSensor(brokerSessionUuid))
        .build());
  }

  @Override
  protected MultiTenantSaslSecrets loadSecrets() {
    return secretsLoader.load();
  }
}
