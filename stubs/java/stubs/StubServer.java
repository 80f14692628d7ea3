/*
 * StubServer: a small stand-in, for tries and tests on this machine, for the web host of the
 * remote tracks and for a SHOUTcast v1 streaming server. JDK only (com.sun.net.httpserver).
 *
 *   java stubs/java/stubs/StubServer.java [port [title]]     (from the repo root; port 8765)
 *
 * It serves
 *   /<file>   static files from stubs/www (or the directory given to start), with byte ranges;
 *   /live     an endless MP3 stream of silent frames at 128 kbit/s, counting its listeners;
 *   /7.html   the SHOUTcast v1 status page, computed from the server's own state. As a v1 server
 *             does, it answers with the page only to a browser user agent, else with the stream.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer
{
    public static final int DEFAULT_PORT = 8765;
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes and 1152 samples a frame.
    static final byte[] SILENT_FRAME = new byte[417];
    static final long FRAME_NANOS = 1152L * 1000000000L / 44100;

    static
    {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dir;
    // Connected listeners by address; their count is UNIQUELISTENERS.
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int currentListeners;
    private int peakListeners;
    /** The title the stream "plays", shown as SONGTITLE. */
    public volatile String songTitle = "Stub Radio - Silent Hour";

    private StubServer(int port, File dir) throws IOException
    {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try
            {
                handle(exchange);
            }
            catch (IOException e)
            {
                // The client went away.
            }
            finally
            {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts a server on the port (0 picks a free one) serving the files of dir. */
    public static StubServer start(int port, File dir) throws IOException
    {
        return new StubServer(port, dir);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (path.equals("/7.html") && agent != null && agent.contains("Mozilla"))
        {
            byte[] page = ("<html><body>" + statusLine() + "</body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        }
        else if (path.equals("/7.html") || path.equals("/live"))
        {
            stream(exchange);
        }
        else
        {
            sendFile(exchange, path);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    synchronized String statusLine()
    {
        String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size()
                + "," + BITRATE + "," + title;
    }

    private synchronized void countListener(String address, int change)
    {
        currentListeners += change;
        peakListeners = Math.max(peakListeners, currentListeners);
        Integer count = listeners.get(address);
        int left = ((count != null) ? count : 0) + change;
        if (left > 0)
        {
            listeners.put(address, left);
        }
        else
        {
            listeners.remove(address);
        }
    }

    /** Sends silent frames at the stream's own rate until the client leaves or the server stops. */
    private void stream(HttpExchange exchange) throws IOException
    {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        countListener(address, 1);
        try
        {
            long start = System.nanoTime();
            for (long sent = 1; !Thread.currentThread().isInterrupted(); sent++)
            {
                out.write(SILENT_FRAME);
                out.flush();
                long wait = start + sent * FRAME_NANOS - System.nanoTime();
                if (wait > 0)
                {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            countListener(address, -1);
        }
    }

    /** A file of dir, whole or the byte range asked for ("Range: bytes=first-[last]"). */
    private void sendFile(HttpExchange exchange, String path) throws IOException
    {
        File file = new File(dir, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "text/plain");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            long length = in.length();
            long first = 0;
            long last = length - 1;
            int code = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = (range != null) ? Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range) : null;
            if (m != null && m.matches())
            {
                first = Long.parseLong(m.group(1));
                if (m.group(2).length() > 0)
                {
                    last = Math.min(last, Long.parseLong(m.group(2)));
                }
                if (first > last)
                {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
            }
            byte[] body = new byte[(int) (last - first + 1)];
            in.seek(first);
            in.readFully(body);
            exchange.sendResponseHeaders(code, (body.length > 0) ? body.length : -1);
            exchange.getResponseBody().write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        StubServer server = start((args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                new File("stubs/www"));
        if (args.length > 1)
        {
            server.songTitle = args[1];
        }
        System.out.println("StubServer on http://localhost:" + server.getPort() + "/ (live stream: /live)");
    }
}
