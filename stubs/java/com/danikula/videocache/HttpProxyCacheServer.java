/*
 * Stand-in for com.danikula:videocache (served in no version): a caching proxy for media URLs on 127.0.0.1. A URL
 * whose complete copy is in the cache folder, under the name the FileNameGenerator gives, plays from that file;
 * any other plays through the proxy, which hands the origin's bytes to the player (from the offset of a
 * "Range: bytes=n-" request) and saves all of them to that file as it goes.
 */
package com.danikula.videocache;

import android.content.Context;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxyCacheServer {
    private static final Pattern REQUEST = Pattern.compile("^GET /(\\S*) HTTP");
    private static final Pattern RANGE = Pattern.compile("(?im)^Range:\\s*bytes=(\\d+)-");
    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;
    private final ServerSocketChannel server;

    private HttpProxyCacheServer(File cacheRoot, FileNameGenerator fileNameGenerator) throws IOException {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
        server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        server.configureBlocking(false);
        Thread acceptor = new Thread(this::accept, "video cache proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getProxyUrl(String url) {
        File file = new File(cacheRoot, fileNameGenerator.generate(url));
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        try {
            int port = ((InetSocketAddress) server.getLocalAddress()).getPort();
            return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    /** Polls for players rather than waiting in accept, so that an idle proxy has no thread running. */
    private void accept() {
        while (server.isOpen()) {
            try {
                SocketChannel channel = server.accept();
                if (channel == null) {
                    Thread.sleep(20);
                    continue;
                }
                channel.configureBlocking(true);
                Thread worker = new Thread(() -> serve(channel.socket()), "video cache proxy request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            String head = readHead(client.getInputStream());
            Matcher request = REQUEST.matcher(head);
            if (!request.find()) {
                client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Matcher range = RANGE.matcher(head);
            long offset = range.find() ? Long.parseLong(range.group(1)) : 0;
            String url = URLDecoder.decode(request.group(1), "UTF-8");
            File file = new File(cacheRoot, fileNameGenerator.generate(url));
            OutputStream out = client.getOutputStream();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    writeHead(out, offset, file.length(), "application/octet-stream");
                    copy(in, 0, offset, out, null);
                }
                return;
            }
            URLConnection origin = new URL(url).openConnection();
            try (InputStream in = origin.getInputStream()) {
                writeHead(out, offset, origin.getContentLengthLong(), origin.getContentType());
                File part = File.createTempFile(file.getName(), ".download", cacheRoot);
                long saved;
                try (OutputStream cache = new FileOutputStream(part)) {
                    saved = copy(in, 0, offset, out, cache);
                }
                long length = origin.getContentLengthLong();
                if ((length < 0 || saved == length) && !file.exists() && part.renameTo(file)) {
                    return;
                }
                part.delete();
            }
        } catch (IOException e) {
            // The player went away or the origin failed: nothing is kept but a complete copy.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && head.length() < 16384; ) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
        }
        return head.toString();
    }

    /** 200 with the whole length, or 206 from the offset on; a length the origin did not give is left out. */
    private static void writeHead(OutputStream out, long offset, long length, String type) throws IOException {
        StringBuilder head = new StringBuilder(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(Math.max(0, length - offset)).append("\r\n");
            if (offset > 0) head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1).append('/').append(length).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Copies in to cache (when given) and, from the offset on, to the player. A player that goes away stops getting
     * bytes; the cache still gets them all. Returns the bytes read.
     */
    private static long copy(InputStream in, long position, long offset, OutputStream player, OutputStream cache) throws IOException {
        byte[] buffer = new byte[8192];
        boolean playerGone = false;
        for (int n; (n = in.read(buffer)) > 0; position += n) {
            if (cache != null) cache.write(buffer, 0, n);
            if (!playerGone && position + n > offset) {
                int skip = (int) Math.max(0, offset - position);
                try {
                    player.write(buffer, skip, n - skip);
                } catch (IOException e) {
                    if (cache == null) throw e;
                    playerGone = true;
                }
            }
        }
        return position;
    }

    public static class Builder {
        private File cacheRoot;
        private FileNameGenerator fileNameGenerator;

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public HttpProxyCacheServer build() {
            cacheRoot.mkdirs();
            try {
                return new HttpProxyCacheServer(cacheRoot, fileNameGenerator);
            } catch (IOException e) {
                throw new IllegalStateException("the video cache proxy can't listen on 127.0.0.1", e);
            }
        }
    }
}
