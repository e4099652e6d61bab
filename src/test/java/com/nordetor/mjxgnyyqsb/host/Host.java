package com.nordetor.mjxgnyyqsb.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.consent.WordUploadTask;

/**
 * The phone's part around the app under Robolectric: the network (every http/https URL goes to the server
 * stand-in on 127.0.0.1:${standin.port}), its download service, media players that know every data source, and a
 * microphone that hears a 440 Hz tone. Call install() at the start of each test and of the live app: Robolectric
 * resets the media and microphone hooks after each test.
 */
public final class Host {
    private static volatile boolean silent;

    private Host() {
    }

    /** Installs the hooks, starts the server stand-in (standin.StandInServer.start()) if there is one, and makes the microphone hear the tone again. */
    public static void install() {
        startStandIn();
        // URL.setURLStreamHandlerFactory works once per JVM, and this class is loaded again in each Robolectric sandbox:
        // the flag is a system property, which all class loaders share.
        synchronized (URL.class) {
            if (System.getProperty("host.router") == null) {
                URL.setURLStreamHandlerFactory(new Router());
                System.setSecurityManager(new ExitGuard());
                System.setProperty("host.router", "installed");
            }
        }
        // the phone's device id, which Robolectric leaves unset (the app sends it as deviceid)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowAudioRecord.setSourceProvider(Microphone::new);
        silent = false;
        WordUploadTask.THREAD_POOL = Counted.of(WordUploadTask.THREAD_POOL);
        WordUploadTask.SERIAL_EXECUTOR = Counted.of(WordUploadTask.SERIAL_EXECUTOR);
        // a new process of the app: FileProvider's folders, kept in a static, are those of this run's files
        try {
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's thread pools, counting the tasks handed to them until they are done: LiveApp lets no phone time pass
     * while one is waiting for its thread, running or blocked, so its result comes at the same time on any machine.
     */
    static final class Counted extends AbstractExecutorService {
        static final AtomicInteger UNDONE = new AtomicInteger();
        private final ExecutorService pool;

        private Counted(ExecutorService pool) {
            this.pool = pool;
        }

        static ExecutorService of(ExecutorService pool) {
            return pool instanceof Counted ? pool : new Counted(pool);
        }

        @Override
        public void execute(Runnable task) {
            UNDONE.incrementAndGet();
            try {
                pool.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        UNDONE.decrementAndGet();
                    }
                });
            } catch (RuntimeException e) {
                UNDONE.decrementAndGet();
                throw e;
            }
        }

        @Override
        public void shutdown() {
            pool.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return pool.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return pool.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return pool.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return pool.awaitTermination(timeout, unit);
        }
    }

    /** The app ending its process (System.exit from the app's code): the phone closes the app, the host goes on. */
    public static final class AppExit extends SecurityException {
        AppExit(int status) {
            super("the app called System.exit(" + status + ")");
        }
    }

    static final class ExitGuard extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().startsWith("com.nordetor.mjxgnyyqsb.application.")) throw new AppExit(status);
            }
        }
    }

    /**
     * Robolectric's DownloadManager only records requests: the phone's download service fetches each new one to its
     * destination (the network goes to the stand-in), marks it successful or failed and sends ACTION_DOWNLOAD_COMPLETE.
     */
    static void completeDownloads() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < downloads.getRequestCount(); id++) { // its ids count from 0
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
            if (request.getStatus() != 0) continue; // done before
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                File file = new File(request.getDestination().getPath());
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** true: the microphone hears silence; false: the tone. */
    public static void silentMicrophone(boolean on) {
        silent = on;
    }

    /** A new run of the app (LiveApp): the server stand-in's state (orders, word book...) back to its data set. */
    public static void resetServer() {
        try {
            Class.forName("standin.StandInServer").getMethod("reset").invoke(null);
        } catch (ReflectiveOperationException e) {
            // no stand-in
        }
    }

    private static void startStandIn() {
        Class<?> server;
        try {
            server = Class.forName("standin.StandInServer");
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            Object port = server.getMethod("start").invoke(null);
            System.setProperty("standin.port", String.valueOf(port));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("standin.StandInServer.start() failed", e.getCause() != null ? e.getCause() : e);
        }
    }

    /** http and https: to http://127.0.0.1:${standin.port} with the same path and query, through the JDK's own handlers. */
    static final class Router implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!protocol.equals("http") && !protocol.equals("https")) return null;
            URLStreamHandler http = jdkHandler("http");
            URLStreamHandler own = jdkHandler(protocol);
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, null);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                    String port = System.getProperty("standin.port");
                    boolean local = u.getHost().equals("127.0.0.1") || u.getHost().equals("localhost");
                    URL target = port == null || local
                            ? new URL(u.getProtocol(), u.getHost(), u.getPort(), u.getFile(), own)
                            : new URL("http", "127.0.0.1", Integer.parseInt(port), escaped(u.getFile()), http);
                    return proxy == null ? target.openConnection() : target.openConnection(proxy);
                }

                @Override
                protected int getDefaultPort() {
                    return protocol.equals("https") ? 443 : 80;
                }
            };
        }

        /** Spaces and non-ASCII characters percent-encoded (UTF-8), as the phone's HTTP client sends them. */
        private static String escaped(String file) {
            StringBuilder b = new StringBuilder();
            for (byte c : file.getBytes(StandardCharsets.UTF_8)) {
                if (c > ' ' && c < 0x7f) b.append((char) c);
                else b.append('%').append(String.format("%02X", c & 0xff));
            }
            return b.toString();
        }

        private static URLStreamHandler jdkHandler(String protocol) {
            try {
                return (URLStreamHandler) Class.forName("sun.net.www.protocol." + protocol + ".Handler").getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("needs --add-exports java.base/sun.net.www.protocol." + protocol + "=ALL-UNNAMED", e);
            }
        }
    }

    /** A 440 Hz tone (or silence), PCM at the recorder's rate and channels, delivered in real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private final int channels;
        private long frame;

        Microphone(AudioRecord record) {
            rate = record.getSampleRate() > 0 ? record.getSampleRate() : 16000;
            channels = Math.max(1, record.getChannelCount());
        }

        private double next(int i) {
            double value = silent ? 0 : 0.3 * Math.sin(2 * Math.PI * 440 * frame / rate);
            if ((i + 1) % channels == 0) frame++;
            return value;
        }

        private void pace(int samples) {
            try {
                Thread.sleep(samples * 1000L / channels / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            int samples = sizeInBytes / 2;
            for (int i = 0; i < samples; i++) {
                short s = (short) (next(i) * Short.MAX_VALUE);
                audioData[offsetInBytes + 2 * i] = (byte) s;
                audioData[offsetInBytes + 2 * i + 1] = (byte) (s >> 8);
            }
            pace(samples);
            return samples * 2;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (next(i) * Short.MAX_VALUE);
            pace(sizeInShorts);
            return sizeInShorts;
        }

        @Override
        public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
            for (int i = 0; i < sizeInFloats; i++) audioData[offsetInFloats + i] = (float) next(i);
            pace(sizeInFloats);
            return sizeInFloats;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            byte[] bytes = new byte[sizeInBytes];
            int n = readInByteArray(bytes, 0, sizeInBytes, isBlocking);
            buffer.duplicate().clear().put(bytes, 0, n);
            return n;
        }
    }
}
