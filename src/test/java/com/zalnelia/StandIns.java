package com.zalnelia;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.lanvilor.sdk.client.DnsAdapter;
import com.zalnelia.forshared.Config;
import com.zalnelia.forshared.CustomConfigProvider;
import com.zalnelia.forshared.IConfigProvider;
import com.zalnelia.kernel.R;
import com.zalnelia.provider.tables.BaseTable;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.syncadapter.SyncAdapter;
import com.zalnelia.utils.UserUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import catalogue.CatalogueServer;
import cloud.CloudServer;

/**
 * The host's part of the start here: the stand-in servers of stubs/ run on this machine and the
 * app is pointed at them through its own settings; the platform's sync manager is played by
 * handing each sync request that ContentResolver recorded to the app's SyncAdapter, and the
 * platform's service manager by creating each service the app starts and passing it its starts.
 */
public final class StandIns {

    private static CatalogueServer catalogue;
    private static CloudServer cloud;
    /**
     * Requests already handed on, counted against status.syncRequests; reset at each app start.
     */
    private static int syncsPerformed;
    /**
     * Started services by class name, each made once per app start.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Never reset, so start ids keep growing across app starts.
     */
    private static int startId;
    /** The sync manager's thread: a sync adapter runs off the main thread. */
    private static final ExecutorService syncThread = Executors.newSingleThreadExecutor();

    private StandIns() {
    }

    /** Starts the stand-ins once per run and points the app's settings at them. */
    public static void pointAppAtStandIns(Context context) {
        try {
            // The servers start once per run and serve every test; the settings are set again at
            // each app start.
            if (catalogue == null) {
                catalogue = CatalogueServer.start();
            }
            String url = catalogue.url();
            // All these APIs use the one catalogue server.
            com.garlemex.api.Api.setBaseUrl(url);
            com.melrito.api.Api.setBaseUrl(url);
            com.teltavik.api.Api.setBaseUrl(url);
            com.cytefen.api.Api.setBaseUrl(url);
            SoundCloudWrapper.getInstance().setApiUrl(url);

            // The DEV server, chosen as TestingSettings chooses it.
            Config.setServerUsed(context.getResources().getStringArray(R.array.server_types)[1]);
            String domain = Config.getDomainUrl();
            if (cloud == null) {
                // A loopback address 127.x.y.z with x from 1 to 250, y from 0 to 249 and z from 1
                // to 250, so the last octet is never 0.
                Random random = new Random();
                InetAddress address = InetAddress.getByAddress(new byte[]{127,
                        (byte) (1 + random.nextInt(250)), (byte) random.nextInt(250), (byte) (1 + random.nextInt(250))});
                IConfigProvider config = new CustomConfigProvider();
                // The server accepts the consumer key and secret the app itself signs with.
                cloud = CloudServer.start(domain, address, 443, CloudServer.DEFAULT_DATA,
                        Collections.singletonMap(config.getConsumerKey(), config.getConsumerSecret()));
            }
            // Each API subdomain resolves to the cloud server's address, so the app's own host
            // names reach it.
            for (String subdomain : CloudServer.API_SUBDOMAINS) {
                DnsAdapter.setDNSResolver(InetAddress.getByAddress(subdomain + "." + domain,
                        cloud.address().getAddress().getAddress()));
            }
            // Counts start again for the new app start.
            syncsPerformed = 0;
            services.clear();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String catalogueUrl() {
        // Null until pointAppAtStandIns has run.
        return catalogue.url();
    }

    /** Music saved on the device: rows in the platform's MediaStore and their files. */
    public static void putMusicOnDevice(String... titles) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String title : titles) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.ARTIST, "Me");
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            values.put(MediaStore.Audio.Media.DURATION, 180000);
            // The inserted row's DATA column gives the path where the file is then written.
            Uri track = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (Cursor cursor = resolver.query(track, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
                cursor.moveToFirst();
                File file = new File(cursor.getString(0));
                // Creates the folder so that the write cannot fail for a missing one.
                file.getParentFile().mkdirs();
                // A tiny file starting with the ID3 marker; it only has to exist.
                Files.write(file.toPath(), new byte[]{'I', 'D', '3', 3});
            }
        }
    }

    /**
     * The sync manager's part: each request recorded since the last call runs through SyncAdapter.
     * Robolectric keeps the extras of the last request only; the app sends one kind (its settings).
     */
    public static void performRequestedSyncs() {
        Account account = UserUtils.getAccount();
        // With no account there is no sync to run.
        if (account == null) {
            return;
        }
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, BaseTable.AUTHORITY());
        // One SyncAdapter call for each recorded request not yet handled.
        while (status != null && syncsPerformed < status.syncRequests) {
            syncsPerformed++;
            // Every call gets the latest extras, as only those are kept.
            Bundle extras = status.syncExtras;
            // Run on the single sync thread, so syncs go one after another and off the main
            // looper.
            syncThread.execute(() -> SyncAdapter.getInstance().onPerformSync(account, extras,
                    BaseTable.AUTHORITY(), null, new SyncResult()));
        }
    }

    /** The platform's part for started services: each one is created once and given its starts. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        // Drains every start recorded since the last call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // Created only on the first start; later starts reuse the instance, as for a
                    // service already running.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // Flags 0; start ids begin at 1 and always grow.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Runs the main looper, its clock, the recorded syncs and started services until done holds,
     * giving the app's background threads the time they take; false when timeout passed first.
     */
    public static boolean runUntil(BooleanSupplier done, Duration timeout) throws InterruptedException {
        // A wall-clock deadline, since the looper's clock is moved separately and does not bound
        // the wait.
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < deadline) {
            performRequestedSyncs();
            runStartedServices();
            // Each pass moves the main looper's clock 100 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            // Real time for the app's background threads to work.
            Thread.sleep(50);
        }
        return false;
    }
}
