package com.zalnelia.core;

import android.net.Uri;

import com.zalnelia.core.handlers.audio.AudioHandler;
import com.zalnelia.core.handlers.thumb.ThumbnailHandler;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.SocketHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class MediaProxyServer {
    private static final String TAG = Log.getTag(MediaProxyServer.class);

    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 16;
    private static final long KEEP_ALIVE = 10L;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MediaProxyServerThread #" + mCount.getAndIncrement());
        }
    };

    /**
     * Handles accepted connections; with allowCoreThreadTimeOut set below, even the 8 core threads
     * end after 10 idle seconds.
     */
    private static final ScheduledThreadPoolExecutor THREAD_POOL_EXECUTOR = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE, sThreadFactory);
    static {
        THREAD_POOL_EXECUTOR.setMaximumPoolSize(MAXIMUM_POOL_SIZE);
        THREAD_POOL_EXECUTOR.setKeepAliveTime(KEEP_ALIVE, TimeUnit.SECONDS);
        THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private static final int DEFAULT_PORT = 4555;
    /**
     * Static flag: set once by startServer, read by the accept loop, cleared by stopServer and
     * when runServer returns.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private HttpService httpService = null;
    private ServerSocket serverSocket;

    /**
     * Starts at 4555 and climbs by one on each bind failure; it is never reset, so a restart
     * begins at the last port tried.
     */
    private static int serverPort = DEFAULT_PORT;

    public static MediaProxyServer getInstance() {
        return sInstance.get();
    }

    private static final SuspendValue<MediaProxyServer> sInstance = SuspendValue.of(MediaProxyServer::new);

    private MediaProxyServer() {
        init();
    }

    protected void init() {
        // prepareServer runs first so httpService and its handlers exist before any connection is
        // accepted.
        Executor.runInBackgroundAsync(() -> {
            prepareServer();
            startServer();
        });
    }

    private void prepareServer() {
        BasicHttpProcessor httpProc = new BasicHttpProcessor();
        httpProc.addInterceptor(new ResponseDate());
        httpProc.addInterceptor(new ResponseServer());

        httpService = new HttpService(
                httpProc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());

        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        registry.register("/cache/*", new AudioHandler());
        registry.register("/thumbnail/*", new ThumbnailHandler());
        httpService.setHandlerResolver(registry);
    }

    private void runServer() {
        boolean retry;
        do {
            retry = false;
            try {
                try {
                    // Listens on the loopback address only, with the default backlog since 0 is
                    // given; if 4555 is taken the next pass tries 4556.
                    serverSocket = new ServerSocket(serverPort, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
                } catch (BindException e) {
                    // port is busy, try the next one
                    serverPort++;
                    retry = true;

                    // continue in a do-while goes to the condition, and retry is true, so binding
                    // is tried again.
                    continue;
                }

                Log.d(TAG, "Media server started: ", getServerUri());

                serverSocket.setReuseAddress(true);
                try {
                    while (RUNNING.get()) {
                        try {
                            // accept blocks; stopServer clears RUNNING and closes the socket, so
                            // accept throws, the error is logged and the loop ends.
                            Socket socket = serverSocket.accept();
                            // Each connection runs on the pool with fresh params and context and
                            // serves one request before the connection is shut down, even when
                            // handling throws.
                            THREAD_POOL_EXECUTOR.execute(() -> {
                                try {
                                    HttpParams params = new BasicHttpParams();
                                    BasicHttpContext context = new BasicHttpContext();

                                    HttpServerConnection serverConnection = new HttpServerConnection();
                                    try {
                                        serverConnection.bind(socket, params);

                                        // Handlers can reach the connection through the context
                                        // attribute CONNECTION.
                                        context.setAttribute("CONNECTION", serverConnection);
                                        httpService.handleRequest(serverConnection, context);
                                    } finally {
                                        serverConnection.shutdown();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e);
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, e);
                        }
                    }
                } finally {
                    serverSocket.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        } while (retry);

        // Reached after a stop or a fatal error, so startServer can launch a new thread later.
        RUNNING.set(false);
    }

    private synchronized void startServer() {
        // compareAndSet allows only one server thread at a time; the thread is a daemon so it does
        // not keep the process alive.
        if (RUNNING.compareAndSet(false, true)) {
            Thread runningThread = new Thread(
                    this::runServer, "MediaProxyServer");

            runningThread.setDaemon(true);
            runningThread.start();
        }
    }

    public synchronized void stopServer() {
        RUNNING.set(false);

        // Reads the field once so the null check and close act on the same socket.
        ServerSocket serverSocket = this.serverSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
    }

    private static class HttpServerConnection extends SocketHttpServerConnection {
        public HttpServerConnection() {
            super();
        }

        @Override
        public void bind(Socket socket, HttpParams params) throws IOException {            
            // The 64 KiB buffer size must be in params before super.bind reads them.
            params.setIntParameter("http.socket.buffer-size", 64 * 1024); // 64 Kb
            super.bind(socket, params);

            // Disables Nagle's algorithm so small responses go out without delay.
            socket.setTcpNoDelay(true);
            // The read timeout is 20 s, and close returns at once while the system flushes data
            // that has not been sent yet.
            socket.setSoTimeout(20000);
            // No TCP keepalive probes; the OS buffers below match the 64 KiB HTTP buffer.
            socket.setKeepAlive(false);
            socket.setSoLinger(false, 0);
            socket.setSendBufferSize(64 * 1024);
            socket.setReceiveBufferSize(64 * 1024);
        }

        @Override
        public void close() throws IOException {
            super.close();
        }

        @Override
        public Socket getSocket() {
            return super.getSocket();
        }
    }

    public Uri getServerUri() {
        // The authority is the loopback address plus the current port, such as 4556 after 4555 was
        // busy.
        return new Uri.Builder()
                .scheme("http")
                .encodedAuthority(getServerIP() + ":" + serverPort)
                .build();
    }

    private String getServerIP() {
        return "127.0.0.1";
    }
}
