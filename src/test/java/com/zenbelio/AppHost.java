package com.zenbelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: it launches a screen from the manifest's launcher entry,
 * runs the services the app starts or binds as Android would (one instance each, created on
 * first use), and gives MediaPlayer the media info of the app's items.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** A new host is a new process: the lists and cache maps held in memory are gone. */
    AppHost()
    {
        try {
            java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio482620_PlaylistManager.setCurrentPlaylist(null);
        Audio482624_PlaylistManager.setCurrentPlaylist(null);
        Audio482625_PlaylistManager.setCurrentPlaylist(null);
        Audio482630_PlaylistManager.setLoadedPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(180000, 100);
            }
        });
        bindable("com.zenbelio.audio.action.START", AudioService.class);
        bindable("com.zenbelio.audio.action.PLAY", AudioService.class);
        bindable("com.zenbelio.AudioCache.action.START", AudioCacheService.class);
    }

    private void bindable(String action, Class<? extends Service> cls)
    {
        Service service = service(cls);
        Intent intent = new Intent(action, null, app, cls);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls)
    {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (S) service;
    }

    /** The launcher entry of the manifest whose class name ends with the given screen name. */
    Intent launchIntent(String screen)
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                return new Intent(main).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> launch(String screen, Intent extras) throws ClassNotFoundException
    {
        Intent intent = launchIntent(screen);
        if (extras != null) intent.putExtras(extras);
        Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** Hands every started service intent to its service, then runs the main thread's work. */
    void settle()
    {
        for (int round = 0; round < 20; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) return;
            deliver(intent);
        }
    }

    private void deliver(Intent intent)
    {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(cls).onStartCommand(intent, 0, ++startId);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a server on the port the app's arrays name (localhost:8765), once that port is free. */
    static <T> T onAppPort(java.util.concurrent.Callable<T> start) throws Exception
    {
        for (int attempt = 0; ; ++attempt) {
            try {
                return start.call();
            }
            catch (java.net.BindException e) {
                if (attempt == 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** The local stand-in server of the remote tracks, on the app's port. */
    static stubs.StubServer serve(java.io.File dir) throws Exception
    {
        return onAppPort(() -> stubs.StubServer.start(stubs.StubServer.DEFAULT_PORT, dir));
    }

    /** The row's context-menu entry of the group, as a long press builds the menu; null when not offered. */
    static MenuItem contextEntry(Activity screen, int row, int group)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses the row's context-menu entry of the group, as a long press and a tap do. */
    void choose(Activity screen, int row, int group)
    {
        MenuItem item = contextEntry(screen, row, group);
        if (item == null) throw new AssertionError("the menu offers no group " + group);
        screen.onContextItemSelected(item);
        settle();
    }

    /** Lets time pass on the main thread, settling what it starts. */
    void advance(long ms)
    {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    /** Waits for work on other threads, settling the main thread meanwhile. */
    boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        settle();
        return condition.getAsBoolean();
    }

    /**
     * Android's own managed dialogs (robolectric.properties names this shadow): the shadow activity
     * keeps a map of its own, which prepares a dialog only when it creates it, leaves it up on
     * removeDialog and saves none across a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @ForType(Activity.class)
        interface Real
        {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id)
        {
            showDialog(id, null);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            Reflector.reflector(Real.class, realActivity).removeDialog(id);
        }
    }
}
