/*
 * Defines a security provider that maps the SASL server mechanism "TBDS" to TbdsSaslServer's
 * factory; initialize must add it before a server for that mechanism can be created.
 */
package org.apache.kafka.common.security.tbds;

import java.security.Provider;
import java.security.Security;

public class TbdsSaslServerProvider extends Provider {

	public TbdsSaslServerProvider() {
		super("SASL/TBDS authentication  server provider", 1.0, "this sasl server provider is implemented by jdoe");
		super.put("SaslServerFactory.TBDS", TbdsSaslServer.TbdsSaslServerFactory.class.getName());
	}

	public static void initialize() {
		Security.addProvider(new TbdsSaslServerProvider());
	}
}
