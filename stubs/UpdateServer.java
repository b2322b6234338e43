// Stand-in for the update server https://www.voicechat.example/needupdate.cgi (not part of the program).
// To each POST "version=V" it reads the JAD file it is given and answers "need_update" with the JAD's
// MIDlet-Version and MIDlet-Jar-Size (and the release notes given) only when that version is newer than V,
// else "no_update". It serves HTTPS with the key in KEYSTORE (PKCS12, password "secret"), made with keytool
// for www.voicechat.example when missing; the program trusts it with -Djavax.net.ssl.trustStore=KEYSTORE
// -Djavax.net.ssl.trustStorePassword=secret, and reaches it through "127.0.0.1 www.voicechat.example" in /etc/hosts.
// Usage: java stubs/UpdateServer.java JAD KEYSTORE [PORT, default 443] [release notes...]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class UpdateServer {
	public static void main(String[] a) throws Exception {
		if (!new File(a[1]).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", a[1], "-storetype", "PKCS12",
					"-storepass", "secret", "-alias", "www", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.voicechat.example",
					"-ext", "san=dns:www.voicechat.example").inheritIO().start().waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(a[1]), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", a.length > 2 ? Integer.parseInt(a[2]) : 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		String notes = a.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(a, 3, a.length)) : "";
		server.createContext("/needupdate.cgi", x -> {
			String posted = new String(x.getRequestBody().readAllBytes(), "UTF-8").replaceAll(".*version=([^&]*).*", "$1");
			String jad = "", version = "";
			for (String line : Files.readAllLines(Paths.get(a[0]))) {
				if (line.startsWith("MIDlet-Version:") || line.startsWith("MIDlet-Jar-Size:")) jad += line.trim() + "\r\n";
				if (line.startsWith("MIDlet-Version:")) version = line.substring(15).trim();
			}
			String answer = newer(version, posted) ? "need_update\n<pre id=jad>" + jad + "</pre>\n<pre id=version>" + notes + "</pre>\n" : "no_update\n";
			System.out.println("version=" + posted + " -> " + answer.substring(0, answer.indexOf('\n')));
			byte[] body = answer.getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		System.out.println("ready");
	}

	/** Whether dotted version a is above b, part by part as numbers. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0) return d > 0;
		}
		return false;
	}
}
