package com.jason.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's activity manager (one task). Robolectric only records the activities an
 * app starts; this host launches them as the system would: it resolves each started intent through
 * the PackageManager, pauses the current screen, creates/starts/resumes the new one (singleTop gets
 * onNewIntent), stops the one below, and destroys screens that finish (resuming the one beneath).
 * Intents no activity of the app answers (settings, browser, ...) are left to the "system" (logged).
 * The main looper's clock moves in small steps while real time passes, so the app's own threads
 * (GL, camera, codecs) keep pace with it. {@link #closeAll()} ends the app as its process would end
 * (the app's own static state lives on in this JVM, so each test class wants a JVM of its own).
 */
public class ActivityHost {
    private static final long STEP_MS = 50;
    // real time per step: the app's own threads (GL, camera) run in real time, the looper's clock
    // moves 2.5 times as fast
    private static final long STEP_REAL_MS = 20;

    private final Application app;
    private final PrintStream out;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<String> reached = new ArrayList<>();
    private final Map<Activity, Integer> states = new HashMap<>();
    private static final int RESUMED = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;

    public ActivityHost(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
    }

    /** Resolves and launches an intent, as startActivity from the home screen does. */
    public Activity launch(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            out.println("  (left to the system: " + intent + ")");
            return null;
        }
        ActivityInfo ai = info.activityInfo;
        ActivityController<? extends Activity> top = top();
        if (top != null && ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                && top.get().getClass().getName().equals(ai.name) && !top.get().isFinishing()) {
            pause(top);
            top.newIntent(intent).resume();
            states.put(top.get(), RESUMED);
            return top.get();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(ai.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("manifest names a missing activity " + ai.name, e);
        }
        Intent explicit = new Intent(intent).setClassName(ai.packageName, ai.name);
        pause(top);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, explicit);
        stack.add(controller);
        controller.create().start().postCreate(null).resume().postResume().visible().windowFocusChanged(true);
        states.put(controller.get(), RESUMED);
        reached.add(ai.name);
        out.println("screen: " + ai.name);
        stop(top);
        return controller.get();
    }

    /** The screen on top, or null. */
    public ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity topActivity() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** Names of the activities reached, in order. */
    public List<String> reached() {
        return reached;
    }

    /** Runs the app for the given time of its main looper's clock. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            step();
        }
    }

    /** Runs until an activity of the given class has been launched, or the time is over. */
    public boolean runUntil(Class<? extends Activity> cls, long maxMs) {
        for (long t = 0; t < maxMs && !reached.contains(cls.getName()); t += STEP_MS) {
            step();
        }
        return reached.contains(cls.getName());
    }

    /** Runs until no screen has changed for quietMs, or maxMs is over. */
    public void runUntilSettled(long quietMs, long maxMs) {
        int seen = reached.size();
        Activity lastTop = topActivity();
        long quiet = 0;
        for (long t = 0; t < maxMs && quiet < quietMs; t += STEP_MS) {
            step();
            if (reached.size() != seen || topActivity() != lastTop) {
                seen = reached.size();
                lastTop = topActivity();
                quiet = 0;
            } else {
                quiet += STEP_MS;
            }
        }
    }

    /** Closes every screen, top first, as when the user leaves the app. */
    public void closeAll() {
        reached.clear();

        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            Activity a = c.get();
            if (!a.isDestroyed()) {
                if (!a.isFinishing()) {
                    a.finish();
                }
                pause(c);
                stop(c);
                destroy(c);
            }
            states.remove(a);
        }
        // callbacks already under way (camera opened/closed, ...) still arrive
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(STEP_REAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
        // the app's process ends: no GL thread or camera stream outlives it
        ShadowGLSurfaceHost.stopAll();
        ShadowCaptureSessionHost.stopAll();
    }

    private void step() {
        // screens started by the user's own action (a tap) are launched before the looper runs on
        launchStarted();
        try {
            Thread.sleep(STEP_REAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        launchStarted();
        finishScreens();
    }

    private void launchStarted() {
        Intent next;
        ShadowApplication shadowApp = shadowOf(app);
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            launch(next);
        }
    }

    private void finishScreens() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing() || a.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            pause(c);
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = top();
                if (!below.get().isFinishing()) {
                    if (Integer.valueOf(STOPPED).equals(states.get(below.get()))) {
                        below.restart().start();
                    }
                    below.resume().postResume();
                    states.put(below.get(), RESUMED);
                    out.println("screen: " + below.get().getClass().getName());
                    reached.add(below.get().getClass().getName());
                }
            }
            stop(c);
            destroy(c);
            states.remove(a);
        }
    }

    /**
     * Destroys a stopped screen. A stopped screen has no surface on a phone, so its GL threads
     * have ended before onDestroy runs; here they end first for that.
     */
    private void destroy(ActivityController<? extends Activity> c) {
        View decor = c.get().getWindow().peekDecorView();
        if (decor != null) {
            endGlThreads(decor);
        }
        c.destroy();
    }

    private static void endGlThreads(View view) {
        if (view instanceof GLSurfaceView) {
            ((GLSurfaceView) view).onPause();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endGlThreads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void pause(ActivityController<? extends Activity> c) {
        if (c != null && Integer.valueOf(RESUMED).equals(states.get(c.get()))) {
            c.pause();
            states.put(c.get(), PAUSED);
        }
    }

    private void stop(ActivityController<? extends Activity> c) {
        if (c != null && Integer.valueOf(PAUSED).equals(states.get(c.get()))) {
            c.stop();
            states.put(c.get(), STOPPED);
        }
    }
}
