// A plain stand-in for the payment gateway, which can't be had here (see the class comment).
package gateway;

import java.io.File;

/**
 * A plain stand-in for the payment gateway, which can't be had here. It starts each of the
 * gateway's services on the localhost port that the shipped configuration (home/config) names:
 * HTTPS online, PNS and PNS batch on 9443, TCP online on 9100, TCP batch on 9200 and SFTP batch
 * (a real MINA SSHD server, response files under target/sftp) on 9022. Run it from the top of
 * the repository: every answer is computed from the request it receives.
 */
public class GatewayStub
{
	public static void main(String[] args) throws Exception
	{
		// SftpGateway first: it sets how MINA SSHD picks its security provider.
		SftpGateway.start(9022, new File("target/sftp"), new File("stubs/keys"));
		HttpsGateway.start(9443);
		TcpOnlineGateway.start(9100);
		TcpBatchGateway.start(9200);
		System.out.println("Gateway stand-in listening on localhost: HTTPS 9443, TCP 9100, TCP batch 9200, SFTP 9022.");
		Thread.currentThread().join();
	}
}
