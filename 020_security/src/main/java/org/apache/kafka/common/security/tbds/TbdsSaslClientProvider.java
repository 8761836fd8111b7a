/*
 * Registers the client factory under the key SaslClientFactory.TBDS; the part after the dot must
 * equal the mechanism name the SASL framework looks up.
 */
package org.apache.kafka.common.security.tbds;

import java.security.Provider;

public class TbdsSaslClientProvider extends Provider {

    public TbdsSaslClientProvider() {
        super("SASL/TBDS authentication client provider", "1.0", "SASL/TBDS authentication client provider");
        super.put("SaslClientFactory.TBDS", TbdsSaslClient.TbdsSaslClientFactory.class.getName());
    }
}
