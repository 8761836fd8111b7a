/*
 * Fetches a token for the configured user, domain and project from an IAM endpoint read from
 * configuration, and returns null instead of throwing when that fails.
 */
package org.apache.kafka.connect.runtime.service;

import com.huawei.bigdata.dataaccess.common.utils.rest.RestClientConfig;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cloud.api.APIClientFactory;
import com.huawei.cloud.api.iam.IAMUtils;
import com.huawei.cloud.api.iam.IIAMService;
import com.huawei.cloud.api.iam.response.TokenInfoWrapper;

import java.io.IOException;

import org.apache.kafka.connect.runtime.rest.ConnectorsResourceExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IamService {
    private static final Logger log = LoggerFactory.getLogger(ConnectorsResourceExtension.class);

    private final String iamUrl;

    public IamService() throws IOException {
        iamUrl = CommonConfiguration.IAM_ENDPOINT;
    }

    /**
     * get token of IAM
     * @return token, or null if it could not be obtained
     */
    public String getTokenByAkSk() {
        // Any exception from building the proxy client or from the token request is logged and
        // swallowed, so callers must handle a null result; uploadToCes passes it on unchecked.
        String token = null;
        try {
            IIAMService iamService = (IIAMService) APIClientFactory.getRestProxyClient(
                    IIAMService.class, iamUrl, new RestClientConfig());
            TokenInfoWrapper userTokenInfo = iamService.getResourceDomainUserToken(
                    IAMUtils.buildTentenatAuthObj(CommonConfiguration.USER_DOMAIN_NAME, CommonConfiguration.USER_PROJECT_ID,
                            CommonConfiguration.USERNAME, CommonConfiguration.PAD)
            );
            token = userTokenInfo.getToken();
        } catch (Exception ex) {
            log.error("Get UserToken Failed:" + ex.getMessage());
        }
        return token;
    }
}
