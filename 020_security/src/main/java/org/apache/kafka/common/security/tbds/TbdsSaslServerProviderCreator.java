package org.apache.kafka.common.security.tbds;

import java.security.Provider;
import java.util.Map;

import org.apache.kafka.common.security.auth.SecurityProviderCreator;

/** For the broker's security.providers setting: registers the SASL/TBDS server factory. */
public class TbdsSaslServerProviderCreator implements SecurityProviderCreator {

    @Override
    public void configure(Map<String, ?> config) {
        // starts the portal address updater now, so that it knows the portal before the first client signs in
        AuthRpcClient.getPortalRpcClient();
    }

    @Override
    public Provider getProvider() {
        return new TbdsSaslServerProvider();
    }
}
