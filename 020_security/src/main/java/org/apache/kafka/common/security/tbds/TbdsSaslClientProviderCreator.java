package org.apache.kafka.common.security.tbds;

import java.security.Provider;

import org.apache.kafka.common.security.auth.SecurityProviderCreator;

/** For a client's security.providers setting: registers the SASL/TBDS client factory. */
public class TbdsSaslClientProviderCreator implements SecurityProviderCreator {

    @Override
    public Provider getProvider() {
        return new TbdsSaslClientProvider();
    }
}
