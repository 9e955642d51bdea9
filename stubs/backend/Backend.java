// Stand-in for the app's content server, which can't be had here. JDK only: serves the five
// addresses that the app posts to, and the pictures that its data names, on 127.0.0.1, port 443
// (HTTPS, self-signed certificate in keystore.p12 beside it), answering from the files in data/.
// Start it from the project's root: java stubs/backend/Backend.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend
{
	static final Path DIR=Path.of ("stubs", "backend");
	static final Path DATA=DIR.resolve ("data");
	/**
	 * One password opens both the keystore file and the key inside it.
	 */
	static final char[] PASSWORD="changeit".toCharArray ();
	/**
	 * Captures the value of the first "news_id":"..." pair in the posted body, allowing whitespace
	 * around the colon.
	 */
	static final Pattern NEWS_ID=Pattern.compile ("\"news_id\"\\s*:\\s*\"([^\"]*)\"");

	public static void main (String[] args) throws Exception
	{
		KeyStore keyStore=KeyStore.getInstance ("PKCS12");
		try (InputStream in=new FileInputStream (DIR.resolve ("keystore.p12").toFile ()))
		{
			keyStore.load (in, PASSWORD);
		}
		KeyManagerFactory keyManagers=KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
		keyManagers.init (keyStore, PASSWORD);
		SSLContext sslContext=SSLContext.getInstance ("TLS");
		// Null trust managers and random source take the defaults, and clients present no
		// certificate.
		sslContext.init (keyManagers.getKeyManagers (), null, null);

		HttpsServer https=HttpsServer.create (new InetSocketAddress ("127.0.0.1", 443), 0);
		https.setHttpsConfigurator (new HttpsConfigurator (sslContext));
		// Every path under /gta_vi/ goes to answer, whatever the HTTP method.
		https.createContext ("/gta_vi/", Backend::answer);
		// start returns at once, and the server's own thread keeps the process running after main
		// returns.
		https.start ();
		System.out.println ("Backend stand-in serving on 127.0.0.1, port 443");
	}

	// a_get_X.php answers data/a_get_X.json, but a_get_news.php, which looks the posted news_id up
	// in data/news.properties; pictures/NAME answers data/pictures/NAME
	static void answer (HttpExchange exchange) throws IOException
	{
		String path=exchange.getRequestURI ().getPath ();
		// Only the last segment is used. For example, /gta_vi/pictures/a.png gives a.png, which is
		// read from data/pictures/a.png. A bare /gta_vi/ gives gta_vi, which has no .php ending
		// and so answers 404.
		String name=Path.of (path).getFileName ().toString ();
		String request=new String (exchange.getRequestBody ().readAllBytes (), StandardCharsets.UTF_8);
		if (path.startsWith ("/gta_vi/pictures/"))
			send (exchange, "image/png", read (DATA.resolve ("pictures").resolve (name)));
		else
			if (name.equals ("a_get_news.php"))
				send (exchange, "application/json", news (request).getBytes (StandardCharsets.UTF_8));
			else
				send (exchange, "application/json", name.endsWith (".php") ? read (DATA.resolve (name.replaceFirst ("\\.php$", ".json"))) : null);
	}

	static byte[] read (Path file) throws IOException
	{
		// A missing path or a directory gives null, and so a 404.
		return Files.isRegularFile (file) ? Files.readAllBytes (file) : null;
	}

	static String news (String request) throws IOException
	{
		// The file is read again on every request, so edits to it apply without a restart.
		Properties texts=new Properties ();
		try (Reader reader=Files.newBufferedReader (DATA.resolve ("news.properties"), StandardCharsets.UTF_8))
		{
			texts.load (reader);
		}
		Matcher matcher=NEWS_ID.matcher (request);
		// A body with no news_id, or an id absent from the file, answers result 0.
		String text=matcher.find () ? texts.getProperty (matcher.group (1)) : null;
		if (text==null)
			return "{\"result\":0}";
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example, a"b\c becomes a\"b\\c.
		return "{\"result\":1,\"text\":\""+text.replace ("\\", "\\\\").replace ("\"", "\\\"")+"\"}";
	}

	// a null body answers 404
	static void send (HttpExchange exchange, String type, byte[] body) throws IOException
	{
		if (body==null)
		{
			// A length of -1 sends no body at all.
			exchange.sendResponseHeaders (404, -1);
			exchange.close ();
			return;
		}
		exchange.getResponseHeaders ().set ("Content-Type", type);
		// The length is known up front and sent with the headers. Closing the stream in the try
		// ends the exchange.
		exchange.sendResponseHeaders (200, body.length);
		try (OutputStream out=exchange.getResponseBody ())
		{
			out.write (body);
		}
	}
}
