/*
 * Stand-in for the app's API server and the outside hosts it calls (none of which can be had
 * here). It answers every host the app names on 127.0.0.1, port 80 and, for the https URLs, 443;
 * the app's JVM reaches it through -Djdk.net.hosts.file=stubs/standin/hosts and trusts its
 * self-signed certificate through -Djavax.net.ssl.trustStore (see certificate.sh).
 *
 * Usage: StandInServer <data folder> <keystore.jks> <output folder for uploads and sent SMS>
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	public static void main(String[] args) throws Exception {
		Store store = new Store(new File(args[0]), new File(args[2]));
		Api api = new Api(store);
		Accounts.register(api, store);
		Channels.register(api, store);
		Media.register(api, store);
		Articles.register(api, store);
		Comments.register(api, store);
		Publishing.register(api, store);
		Contacts.register(api, store);
		Shares.register(api, store);
		WebApps.register(api, store);
		Weibo.register(api, store);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		http.createContext("/", api);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();

		KeyStore keys = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(args[1]);
		keys.load(in, "standin".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", api);
		https.setExecutor(Executors.newFixedThreadPool(8));
		https.start();
		System.out.println("stand-in server ready");
	}
}
