/*
 * Keeps one process-wide set of host names parsed from comma-separated strings and answers exact
 * membership checks against it; loading only adds entries, so repeated loads accumulate hosts.
 */
package org.apache.kafka.common.security.plain;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaslPlainHostWhiteList {

	private static final Logger LOG = LoggerFactory.getLogger(SaslPlainHostWhiteList.class);

	private static Set<String> hosts = new HashSet<>();
	
	public static void loadWhiteListFromHostsStr(String strHosts) {

		if (strHosts == null || "".equals(strHosts))
			return;

		String[] hostParts = strHosts.split(",");

		for (String aHost : hostParts) {
			// Trimming lets "a, b" match "b"; an empty segment, as in "a,,b", is stored as an
			// empty string.
			hosts.add(aHost.trim());
		}

		LOG.info("loaded SASL Plain host white list:" + hosts);

	}

	public static boolean isHostInWhiteList(String host) {

		boolean ret = false;

		if (null != host) {

			// Matching is exact and case-sensitive against the trimmed entries, and a null host is
			// never a member.
			ret = hosts.contains(host);

		}

		LOG.info("host " + host + " is " + (ret ? "" : "not") + " in the sasl plain white list");

		return ret;

	}
	
	public static String toStr() {
		
		return "" + hosts;
		
	}

}
