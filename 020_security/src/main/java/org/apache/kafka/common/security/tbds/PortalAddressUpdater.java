/*
 * Polls service discovery once a second for the master portal RPC address. When the IP or port
 * differs from AuthRpcClient's, it stores the new values and rebuilds the shared client. The
 * constructor runs this loop on a new thread.
 */
package org.apache.kafka.common.security.tbds;

import com.tencent.discovery.client.ServiceClient;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.utiles.Config;

public class PortalAddressUpdater {
	
	public PortalAddressUpdater(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				doMonitor();
			}
		}).start();
	}
	
	public void doMonitor(){
		
		while(true){
			ServiceInfo info = ServiceClient.getInstance().getServiceInfo(Config.getClusterName(), "portal", "portal", "rpc", ServiceRole.MASTER);
			if(info != null && (info.getIp() != null)){
				if(!info.getIp().equals(AuthRpcClient.portalThriftServerIp) || info.getPort() != AuthRpcClient.portalThriftServerPort){
					
					AuthRpcClient.portalThriftServerIp = info.getIp();
					AuthRpcClient.portalThriftServerPort = info.getPort();
					// Clearing first makes initRPCConnection build a client for the new address
					// instead of keeping the old one.
					AuthRpcClient.setPortalRpcClient(null);
					AuthRpcClient.initRPCConnection();
				}
			}
			
			try{
			Thread.sleep(1000);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				return;
			}catch(Exception e){}
		}
	}

}
