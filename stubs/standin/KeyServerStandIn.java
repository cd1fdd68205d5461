/*
 * STAND-IN for the program's own key server (not its code): an HTTPS server on loopback that
 * answers Connect's form posts with {"code", "text"}. It is a licence server, so it always
 * refuses: task=add answers 201 with the reason and task=check never answers 300.
 * task=announcement answers 200 with the text it was started with for that version, "" for none.
 * Its certificate is self-signed for localhost, made with the JDK's keytool into the keystore
 * file when that does not exist; a client JVM trusts it with
 * -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.KeyServerStandIn
 *        -Dexec.args="8443 target/keyserver.p12 1.0=Welcome"
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyServerStandIn {
	public static final String PASSWORD = "changeit";
	
	final HttpsServer server;
	// announcement text by version
	final Map<String, String> announcements;
	
	public KeyServerStandIn(int port, File keystore, Map<String, String> announcements) throws Exception {
		this.announcements = announcements;
		if (!keystore.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD)
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keystore);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}
	
	public int port() {
		return server.getAddress().getPort();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	/**
	 * Arguments: port, keystore file, then version=announcement pairs.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> announcements = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			announcements.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		KeyServerStandIn s = new KeyServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				new File(args.length > 1 ? args[1] : "target/keyserver.p12"), announcements);
		System.out.println("Key server stand-in on https://localhost:" + s.port() + "/keys.php");
	}
	
	void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = EtsyStandIn.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JsonObject answer = new JsonObject();
		switch (f.getOrDefault("task", "")) {
		case "add":
			answer.addProperty("code", "201");
			answer.addProperty("text", "Activation key refused: this server assigns no keys to " + f.getOrDefault("shopname", "a shop"));
			break;
		case "check":
			answer.addProperty("code", "301");
			answer.addProperty("text", "No access right for " + f.getOrDefault("shopname", "this shop"));
			break;
		case "announcement":
			answer.addProperty("code", "200");
			answer.addProperty("text", announcements.getOrDefault(f.getOrDefault("version", ""), ""));
			break;
		default:
			answer.addProperty("code", "400");
			answer.addProperty("text", "Unknown task");
			break;
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
