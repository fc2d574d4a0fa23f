/*
 * Serves one HTTP server connection on its own thread, passing each incoming request to the shared
 * HttpService until the thread is interrupted, the connection closes or an exception ends the
 * loop. Whatever ends it, the connection is shut down in the finally block.
 */
package de.fentelix.android.rmbridge.httpserver;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

/**
 * Handles HTTP requests on a single server connection until it is closed.
 */
public class WorkerThread extends Thread {

    private final HttpService httpservice;
    private final HttpServerConnection conn;

    public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
        super();
        this.httpservice = httpservice;
        this.conn = conn;
    }

    /**
     * Serves requests until the thread is interrupted or the connection closes,
     * then shuts the connection down.
     */
    @Override
    public void run() {
        System.out.println("New connection thread");
        // One context is reused for every request on this connection.
        HttpContext context = new BasicHttpContext(null);
        try {
            // Interruption is checked only between requests, so a request in progress runs to
            // completion.
            while (!Thread.interrupted() && this.conn.isOpen()) {
            	httpservice.handleRequest(this.conn, context);
            }
        } catch(ConnectionClosedException ex) {
            System.err.println("Client closed connection");
        } catch (IOException ex) {
            System.err.println("I/O error: " + ex.getMessage());
        } catch (HttpException ex) {
            System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
        } finally {
            // A failure while shutting down is swallowed, as the thread ends either way.
            try {
                this.conn.shutdown();
            } catch (IOException ignore) {}
        }
    }

}
