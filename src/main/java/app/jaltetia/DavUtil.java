/*
 * Builds the OkHttp pieces DavFile needs per request: a client builder with either default trust
 * or trust in one stored certificate plus a host check against it, an authenticator answering
 * Basic or Digest challenges, and a request builder that turns a field array into an http or https
 * URL with optional percent-encoding. Callers chain buildClient, applyAuth, build() and then
 * buildRequest for the method they need. enableEncodingFlags separately rewrites the remote list
 * held in MainActivity.
 */
package app.jaltetia;

import android.content.Context;
import android.util.Base64;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import my.adbanner.MainActivity;

public abstract class DavUtil {
	
	/**
	 * Maps a certificate key to its parsed Certificate, so the stored Base64 copy is decoded only
	 * on the first lookup of each key.
	 */
	static HashMap certificateCache = new HashMap();

	public static void enableEncodingFlags() {
		String[] args = MainActivity.remoteInfo.split("\n");
		StringBuilder sb = new StringBuilder();
		for (String line : args) {
			sb.append('\n');
			if (line.contains("\tdav://")) {
				String[] item = line.split(DavConstants.SEPARATOR_RS);
				item[3] = String.valueOf(Integer.parseInt(item[3])
						| DavConstants.FLAG_ENCODE);
				sb.append(item[0]);
				for (int i = 1; i < item.length; i++) {
					sb.append(DavConstants.SEPARATOR_RS);
					sb.append(item[i]);
				}
			} else {
				sb.append(line);
			}
		}
		MainActivity.remoteInfo = sb.substring(1);
	}

	/**
	 * Returns the trimmed value of the first CN attribute, e.g. "CN=host.example,O=Org" gives
	 * "host.example"; without one, the value of the first attribute, or that attribute whole when
	 * it has no '='.
	 */
	static String extractCommonName(Principal subej) {
		String[] attributes = subej.getName().split(",");
		for (String attribute : attributes) {
			String[] keyval = attribute.split("=");
			if (keyval.length > 1 && keyval[0].equalsIgnoreCase("CN")) {
				return keyval[1].trim();
			}
		}
		String acn = attributes[0];
		String[] keyval = acn.split("=");
		if (keyval.length > 1)
			return keyval[1].trim();
		return acn;
	}

	static OkHttpClient.Builder buildClient(String host, String certKey, Context context)
			throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {

		Collection items;
		Certificate certificate;
		OkHttpClient.Builder builder = null;
		// A "-" host or key means no pinning, so the platform's default trust and hostname checks
		// apply.
		if ("-".equals(host) || "-".equals(certKey)) {
			builder = new OkHttpClient.Builder();
		} else {
			// Trust only the certificate stored under this key
			do {
				certificate = (Certificate) certificateCache.get(certKey);
				if (certificate != null) {
					break;
				}
				String key = context.getSharedPreferences("guelga-pref",
						Context.MODE_PRIVATE).getString(certKey, null);
				if (key == null) {
					return null;
				}
				items = parseCertificates(new ByteArrayInputStream(Base64
						.decode(key, Base64.NO_WRAP)));
				if (items == null || items.size() == 0) {
					return null;
				}
				certificate = (Certificate) items.iterator().next();
				certificateCache.put(certKey, certificate);
			} while (false);
			// A key store holding only this certificate, so only chains that verify against it
			// pass the TLS handshake.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("cert", certificate);
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			SSLContext context2 = SSLContext.getInstance("TLS");
			context2.init(null, factory.getTrustManagers(), null);
			// The verifier compares against this configured host, not against its hostname
			// argument.
			final String match = host;
			builder = new OkHttpClient.Builder()
					.sslSocketFactory(context2.getSocketFactory(),
							(X509TrustManager) factory.getTrustManagers()[0])
					.hostnameVerifier(new HostnameVerifier() {
						// Accepts the session if a peer certificate names the configured host
						@Override
						public boolean verify(String hostname, SSLSession session) {
							try {
								Certificate[] certificates = session
										.getPeerCertificates();
								X509Certificate[] trust = new X509Certificate[certificates.length];
								int i = 0;
								// Only the leaf certificate of the peer chain is tested. The CN
								// is used only for a certificate with no SAN at all.
								for (Certificate cert : new Certificate[] { certificates[0] }) {
									trust[i] = (X509Certificate) cert;
									Collection altNames = trust[i++]
											.getSubjectAlternativeNames();
									if (altNames != null) {
										for (Object item : altNames) {
											List dnsName = (List) item;
											// Each SAN entry is a list whose last element is the
											// name, which must equal the host exactly; a wildcard
											// entry therefore does not match.
											if (dnsName
													.get(dnsName.size() - 1)
													.equals(match)) {
												return true;
											}
										}
									} else if (extractCommonName(
											trust[i - 1].getSubjectDN())
											.equals(match)) {
										return true;
									}
								}
							} catch (Exception e) {
							}
							return false;
						}
					});
		}
		// Connect timeout 3 s and read timeout 30 s apply in both branches.
		return builder.connectTimeout(3, TimeUnit.SECONDS).readTimeout(30,
				TimeUnit.SECONDS);
	}

	/**
	 * Returns null on any parse failure and always closes the stream.
	 */
	static Collection parseCertificates(InputStream inputStream) {
		try {
			return CertificateFactory.getInstance("X.509")
					.generateCertificates(inputStream);
		} catch (Exception e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception inner) {
				}
			}
		}
		return null;
	}

	static Request.Builder buildRequest(String[] source, String suffix)
			throws MalformedURLException {
		int flags = Integer.parseInt(source[3]);
		int hostLength;
		int hostOffset = 6;
		String host = source[0].substring(hostOffset);
		hostLength = host.indexOf('/');
		if (hostLength > 0) {
			host = host.substring(0, hostLength);
		}
		StringBuilder path = new StringBuilder();
		// Only + space # % | " < > are percent-encoded, e.g. "/a b#1" becomes "/a%20b%231"; every
		// other character passes through.
		if ((flags & DavConstants.FLAG_ENCODE) != 0) {
			for (char ch : suffix.toCharArray()) {
				if (ch == '+') {
					path.append("%2B");
				} else if (ch == ' ') {
					path.append("%20");
				} else if (ch == '#') {
					path.append("%23");
				} else if (ch == '%') {
					path.append("%25");
				} else if (ch == '|') {
					path.append("%7C");
				} else if (ch == '"') {
					path.append("%22");
				} else if (ch == '<') {
					path.append("%3C");
				} else if (ch == '>') {
					path.append("%3E");
				} else {
					path.append(ch);
				}
			}
		} else {
			path.append(suffix);
		}
		// FLAG_SSL in field 3 selects https; an invalid result throws MalformedURLException.
		URL url = new URL(((flags & DavConstants.FLAG_SSL) != 0 ? "https://"
				: "http://") + host + path.toString());
		// Content-Type is set on every request built here, whatever method is used later.
		return new Request.Builder().url(url).header(
				"Content-Type", "text/xml; charset=\"utf-8\"");
	}

	static void applyAuth(
			OkHttpClient.Builder client, String username,
			String password) {
		// The dispatcher answers a Basic or Digest challenge with these credentials; the
		// interceptor gets a new map on each call, so its cache belongs to this one client.
		Credentials credentials = new Credentials(username,
				password);
		client.authenticator(new DispatchingAuthenticator.Builder().with("basic", new BasicAuthenticator(
				credentials)).with("digest", new DigestAuthenticator(credentials)).build()).addInterceptor(
				new AuthenticationCacheInterceptor(new ConcurrentHashMap()));
	}
}
