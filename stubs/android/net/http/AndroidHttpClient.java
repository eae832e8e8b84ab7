// Stand-in for android.net.http.AndroidHttpClient (removed from the Android SDK): an HTTP client with
// the given user agent, handing on to Apache httpclient 4.5; the connect and read timeouts set in
// getParams() apply to each request. Sockets come from the JVM's default factories: httpclient's own
// SSLConnectionSocketFactory does not load in the Robolectric sandbox, whose android-all carries older
// copies of some org.apache.http.conn classes (AllowAllHostnameVerifier, ConnectTimeoutException).
package android.net.http;

import android.util.Log;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class AndroidHttpClient {

    private static final String TAG = "AndroidHttpClient";

    private final HttpParams mParams = new BasicHttpParams();
    private final CloseableHttpClient mClient;

    /**
     * Unlike Android's AndroidHttpClient, whose newInstance sets 60-second connect and socket
     * timeouts and turns redirects off, this stub starts with empty params. Both timeouts
     * therefore read as 0, which httpclient takes as no limit, and redirects are followed as
     * httpclient does by default.
     */
    private AndroidHttpClient(String userAgent) {
        mClient = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .disableCookieManagement()
                .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", new Sockets(false))
                        .register("https", new Sockets(true))
                        .build()))
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return mParams;
    }

    /**
     * Android's client throws a RuntimeException for a request made on the main thread; this stub
     * sends from any thread.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        if (request instanceof HttpRequestBase) {
            ((HttpRequestBase) request).setConfig(RequestConfig.custom()
                    .setConnectTimeout(mParams.getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 0))
                    .setSocketTimeout(mParams.getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0))
                    .build());
        }
        Log.d(TAG, request.getMethod() + " " + request.getURI());
        return mClient.execute(request);
    }

    @SuppressWarnings("deprecation")
    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
    }

    /** Plain or TLS sockets (host name checked) from the JVM's default factories. */
    private static final class Sockets implements LayeredConnectionSocketFactory {

        private final boolean mTls;

        Sockets(boolean tls) {
            mTls = tls;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                sock.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException | ConnectException e) {
                // Handed on as a plain IOException: httpclient would wrap these in its
                // ConnectTimeoutException, whose constructor the sandbox's older copy lacks.
                sock.close();
                throw new IOException(host + ": " + e, e);
            }
            return mTls ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    }
}
