package com.nordetor.mjxgnyyqsb.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The app on a text screen: started by LiveMain (not a test: surefire's name patterns don't match it). It launches
 * ${live.activity}, follows the activities the app starts and reads commands from stdin, one a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LiveApp {
    static final String USAGE = "commands: show | tap <text|id|#row> | long <text|id|#row> | type <id> <text> | set <id> <n> | back"
            + " | drag <from> to <to>"
            + " | drawer | wait <ms> | allow | deny (a permission request) | quit   (<text>@<n>: the n-th view so named; _<n>: the n-th blank)";
    private static final String[] LIBRARY = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.robolectric.", "org.junit.",
            "android.", "androidx.", "com.google.", "com.android.", "dalvik.", "libcore.", "kotlin.", "standin.", "org.apache.",
            LiveApp.class.getPackage().getName() + "."};

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private final List<String> names = new ArrayList<>();
    private List<View> blanks = new ArrayList<>();
    private final List<Boolean> modal = new ArrayList<>();
    private final Map<VideoView, Object[]> videos = new WeakHashMap<>();
    /** The time videos have played: it runs only on `wait`, so a step's settling doesn't move a video on. */
    private long played;
    private int toasts;
    private static PrintStream out = System.out;
    private static boolean exited;
    private static final List<Throwable> errors = new ArrayList<>();
    private ShadowActivity.PermissionsRequest asked;

    private static Object lastTest;

    /** A test's first LiveApp starts with the server's data set; a later one (a restart in that test) keeps its state. */
    public LiveApp() {
        if (lastTest != RuntimeEnvironment.getApplication()) Host.resetServer();
        lastTest = RuntimeEnvironment.getApplication();
    }

    private Activity askedBy;
    private boolean answered = true;

    @Test
    public void run() throws Exception {
        Host.install();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> report(" in thread " + thread.getName(), e));
        out.println(USAGE);
        Context app = RuntimeEnvironment.getApplication();
        try {
            launch(new Intent().setClassName(app, System.getProperty("live.activity", "com.nordetor.mjxgnyyqsb.SplashActivity")), null);
        } catch (Throwable e) {
            report("", e);
        }
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !stack.isEmpty() && !exited && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            if (line.equals("quit")) return;
            try {
                command(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
            } catch (Throwable e) {
                report("", e);
            }
            settle();
            show();
        }
        out.println(stack.isEmpty() || exited ? "(the app has closed)" : "(end of input)");
    }

    private void command(String name, String arg) throws Exception {
        switch (name) {
            case "show":
                break;
            case "tap":
            case "long":
                tap(arg, name.equals("long"));
                break;
            case "type":
                type((TextView) byId(arg.split("\\s+", 2)[0]), arg.contains(" ") ? arg.substring(arg.indexOf(' ') + 1) : "");
                break;
            case "set":
                String[] a = arg.split("\\s+");
                View target = byId(a[0]);
                if (target instanceof ViewPager) ((ViewPager) target).setCurrentItem(Integer.parseInt(a[1])); // a swipe
                else seek((SeekBar) target, Integer.parseInt(a[1]));
                break;
            case "back":
                List<View> roots = windows();
                View root = roots.get(roots.size() - 1);
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "drag":
                String[] ends = arg.split("\\s+to\\s+", 2);
                Object[] from = find(ends[0]), to = ends.length < 2 ? null : find(ends[1]);
                if (from != null && to != null) drag((View) from[0], (View) to[0]);
                break;
            case "drawer":
                if (!drawer(top().getWindow().getDecorView())) out.println("no drawer");
                break;
            case "wait":
                for (long left = Long.parseLong(arg); left > 0; left -= 100) {
                    // the phone's time stands still while an app thread runs (at most 5 s), as in a step's settling
                    for (int i = 0; i < 500 && busy(); i++) Thread.sleep(10);
                    ShadowLooper.shadowMainLooper().idleFor(Math.min(left, 100), TimeUnit.MILLISECONDS);
                    played += Math.min(left, 100);
                    frame();
                    Thread.sleep(Math.min(left, 100));
                }
                break;
            case "allow":
            case "deny":
                answer(name.equals("allow"));
                break;
            default:
                out.println(USAGE);
        }
    }

    // ---- activities: the app's task

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent, Activity caller) throws Exception {
        ComponentName component = intent.getComponent();
        Class<?> type = null;
        try {
            type = component == null ? null : Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            // not an activity of the app
        }
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            out.println("intent (nothing to open it): " + intent);
            // a page of another app (a settings page) asked for a result: the user is back from it at once
            if (caller != null) shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        ActivityController<? extends Activity> old = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (old != null && old.get().getClass() == type && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode
                == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            old.newIntent(intent); // a singleTop activity already on top gets the intent in onNewIntent
            return;
        }
        if (old != null) old.pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type.asSubclass(Activity.class), intent);
        stack.add(next);
        if (caller != null) callers.put(next.get(), new Object[]{caller, intent});
        try {
            next.setup();
        } catch (Throwable e) {
            stack.remove(next);
            if (old != null) old.resume();
            throw e;
        }
        if (old != null) old.stop();
    }

    /** Starts what the app started, drops what it finished, hands results back, resumes the new top. */
    private void follow() throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = shadowApp.getNextStartedActivityForResult()) != null; ) started.add(0, r);
        shadowApp.clearNextStartedActivities();
        Activity caller = top();
        for (ShadowActivity.IntentForResult r : started) launch(r.intent, r.requestCode >= 0 ? caller : null);
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            topGone |= wasTop;
            if (!a.isDestroyed()) (wasTop ? c.pause().stop() : c).destroy();
            Object[] from = callers.remove(a);
            if (from != null && !((Activity) from[0]).isFinishing()) {
                shadowOf((Activity) from[0]).receiveResult((Intent) from[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
        }
        if (topGone && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
    }

    /**
     * Runs the main looper until the app is done: no app thread running and nothing to draw for ~300 ms, at most ~10 s.
     * The app's clock runs for at most a second: while the app draws or has messages due, and for 300 ms more (short
     * delays and animations pass); it stands still while an app thread runs or a task of the app's pools is undone, so
     * how far a step moves it doesn't depend on how fast the machine is.
     */
    private void settle() {
        for (int round = 0, ticks = 0, idle = 0, quiet = 0; round < 200 && quiet < 6; round++) {
            ShadowLooper looper = ShadowLooper.shadowMainLooper();
            boolean threads = false, ui = false;
            try {
                frame();
                // what is still due or to be drawn after the frame: a message another thread sent that changed nothing
                // on screen (a timer a closed player left running) takes no time
                ui = !looper.isIdle() || (boolean) field(Choreographer.getInstance(), "mFrameScheduled");
                threads = busy(); // after the frame, so that work it started holds the clock too
                if (ticks < 20 && !threads && (ui || idle++ < 6)) {
                    looper.idleFor(50, TimeUnit.MILLISECONDS);
                    ticks++;
                }
            } catch (Throwable e) {
                report("", e);
            }
            quiet = threads || ticks < 20 && ui ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A frame of the phone: runs what is due on the main looper, follows the activities, downloads, moves animations and videos on. */
    private void frame() throws Exception {
        ShadowLooper.shadowMainLooper().idle();
        follow();
        Host.completeDownloads();
        for (View root : windows()) animate(root);
    }

    /** Scrolling animations (drawers, pagers) move on as frames are drawn; nothing is drawn here, so move them on. */
    private void animate(View v) throws Exception {
        v.computeScroll();
        if (v instanceof VideoView) play((VideoView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) animate(((ViewGroup) v).getChildAt(i));
    }

    /**
     * ShadowVideoView only records calls: a video is prepared once its path is set, and after start its position moves on
     * with the time `wait` lets pass, up to its duration, where it completes.
     */
    private void play(VideoView video) throws Exception {
        ShadowVideoView shadow = shadowOf(video);
        String path = shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString();
        Object[] state = videos.get(video); // path, player, started at (played), position then, last frame seen, position seen
        if (path == null) return;
        if (state == null || !path.equals(state[0])) {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            shadow.setDuration(player.getDuration());
            videos.put(video, state = new Object[]{path, player, null, 0, null, -1});
            Field controller = VideoView.class.getDeclaredField("mMediaController"); // VideoView.openVideo attaches it
            controller.setAccessible(true);
            if (controller.get(video) != null) ((android.widget.MediaController) controller.get(video)).setMediaPlayer(video);
            if (shadow.getOnPreparedListener() != null) shadow.getOnPreparedListener().onPrepared(player);
        }
        long now = played;
        Field position = ShadowVideoView.class.getDeclaredField("currentPosition");
        position.setAccessible(true);
        if (state[4] != null && now - (Long) state[4] > 500) state[2] = null; // it was off screen: it didn't play
        state[4] = now;
        if ((int) state[5] >= 0 && video.getCurrentPosition() != (int) state[5]) { // the app sought
            state[2] = null;
            shadowOf((MediaPlayer) state[1]).invokeSeekCompleteListener();
        }
        if (shadow.getCurrentVideoState() != ShadowVideoView.START) state[2] = null;
        else if (state[2] == null) {
            state[2] = now;
            state[3] = video.getCurrentPosition();
        } else if ((int) state[3] + now - (Long) state[2] >= video.getDuration()) {
            Field current = ShadowVideoView.class.getDeclaredField("currentState");
            current.setAccessible(true);
            current.setInt(shadow, ShadowVideoView.STOP);
            position.setInt(shadow, video.getDuration());
            state[2] = null;
            state[5] = video.getDuration(); // a seek the app makes on completion (a loop) is seen on the next frame
            if (shadow.getOnCompletionListener() != null) shadow.getOnCompletionListener().onCompletion((MediaPlayer) state[1]);
            return;
        } else {
            position.setInt(shadow, (int) ((int) state[3] + now - (Long) state[2])); // it plays on with the time let pass
        }
        state[5] = video.getCurrentPosition();
    }

    /** An app thread that is running (not waiting or sleeping), or a task of the app's pools not done yet. */
    private static boolean busy() {
        if (Host.Counted.UNDONE.get() > 0) return true;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : e.getValue()) {
                if (Arrays.stream(LIBRARY).noneMatch(frame.getClassName()::startsWith)) return true;
            }
        }
        return false;
    }

    // ---- the screen

    /**
     * The windows on screen, top last: the top activity's, and dialogs and popups not owned by another activity.
     * A modal window (a dialog) takes every touch: the windows under it can't be reached.
     */
    @SuppressWarnings("unchecked")
    private List<View> windows() throws Exception {
        Object global = WindowManagerGlobal.getInstance();
        List<View> views = new ArrayList<>((List<View>) field(global, "mViews"));
        List<WindowManager.LayoutParams> params = new ArrayList<>((List<WindowManager.LayoutParams>) field(global, "mParams"));
        Activity top = top();
        List<View> shown = new ArrayList<>();
        names.clear();
        modal.clear();
        // the activity's window is under its dialogs and popups, even when they were shown first (in onCreate)
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) order.add(i);
        order.sort(Comparator.comparing(i -> params.get(i).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
        for (int i : order) {
            View v = views.get(i);
            int type = params.get(i).type;
            boolean activityWindow = type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            if (v.getVisibility() != View.VISIBLE) continue;
            if (activityWindow ? top == null || v != top.getWindow().peekDecorView() : owner(v.getContext()) != null && owner(v.getContext()) != top) continue;
            shown.add(v);
            modal.add((params.get(i).flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0);
            names.add(activityWindow ? top.getClass().getSimpleName()
                    : type == WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog"
                    : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "popup"
                    : v.getClass().getSimpleName());
        }
        return shown;
    }

    private static Activity owner(Context context) {
        for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) return (Activity) c;
        }
        return null;
    }

    private void show() {
        try {
            List<View> roots = windows();
            for (int i = 0; i < roots.size(); i++) {
                out.println("== " + names.get(i));
                blanks = new ArrayList<>();
                print(roots.get(i), 1);
            }
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++) out.println("toast: " + field(Shadow.extract(shown.get(toasts)), "text"));
            ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                askedBy = top();
                answered = false;
            }
            if (!answered) out.println("permission asked: " + String.join(", ", asked.requestedPermissions) + "  (allow | deny)");
        } catch (Throwable e) {
            report("", e);
        }
    }

    /** Hidden views, and pages scrolled sideways out of their parent (pagers), are not on screen. */
    private static boolean onScreen(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (!(v.getParent() instanceof ViewGroup)) return true;
        ViewGroup p = (ViewGroup) v.getParent();
        return p.getWidth() == 0 || v.getRight() - p.getScrollX() > 0 && v.getLeft() - p.getScrollX() < p.getWidth();
    }

    private void print(View v, int depth) {
        if (!onScreen(v)) return;
        String line = describe(v);
        if (line == null && blank(v)) {
            blanks.add(v);
            line = "_" + blanks.size() + " TextView";
        }
        String row = row(v);
        int background = v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId(); // a highlighted row's
        if (row != null && background > 0) row += " [background " + v.getResources().getResourceEntryName(background) + "]";
        if (row != null) line = line == null ? row : row + " " + line;
        if (line != null) out.println("  ".repeat(depth) + line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), line == null ? depth : depth + 1);
        }
    }

    /** "#position" for a row of a list. */
    private static String row(View v) {
        ViewParent p = v.getParent();
        return p instanceof AdapterView && !(p instanceof AbsSpinner) ? "#" + ((AdapterView<?>) p).getPositionForView(v)
                : p instanceof RecyclerView ? "#" + ((RecyclerView) p).getChildAdapterPosition(v) : null;
    }

    /** `id Type "text"` [flags], or null for a view that shows nothing of its own. */
    private static String describe(View v) {
        String id = idName(v);
        String text = text(v);
        CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
        boolean holder = v instanceof AdapterView || v instanceof RecyclerView;
        String image = image(v);
        if (text == null && hint == null && image == null && !v.isClickable() && !(v instanceof ProgressBar) && !holder && (id == null || v instanceof ViewGroup)) {
            return null;
        }
        Class<?> c = v.getClass();
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        StringBuilder b = new StringBuilder(id == null ? "" : id + " ").append(c.getSimpleName().replaceFirst("^(AppCompat|Material)", ""));
        if (text != null) b.append(" \"").append(clip(text)).append('"');
        else if (hint != null && hint.length() > 0) b.append(" hint \"").append(clip(hint.toString())).append('"');
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) b.append(colours((Spanned) ((TextView) v).getText()));
        if (image != null) b.append(" [image ").append(image).append(']');
        if (v instanceof Checkable && ((Checkable) v).isChecked()) b.append(" [checked]");
        if (v.isSelected()) b.append(" [selected]");
        if (!v.isEnabled()) b.append(" [disabled]");
        if (v instanceof VideoView && ((VideoView) v).isPlaying()) b.append(" [playing]");
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            b.append(" [progress ").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax()).append(']');
        }
        if (v instanceof AdapterView && !(v instanceof AbsSpinner)) b.append(" [").append(((AdapterView<?>) v).getCount()).append(" rows]");
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) b.append(" [").append(((RecyclerView) v).getAdapter().getItemCount()).append(" rows]");
        return b.toString();
    }

    /** The text's coloured runs, neighbours of one colour joined: " [#00FF00 0-5 #FF0000 5-6]", or "" for none. */
    private static String colours(Spanned text) {
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < spans.length; i++) {
            int colour = spans[i].getForegroundColor(), start = text.getSpanStart(spans[i]), end = text.getSpanEnd(spans[i]);
            while (i + 1 < spans.length && spans[i + 1].getForegroundColor() == colour && text.getSpanStart(spans[i + 1]) == end) {
                end = text.getSpanEnd(spans[++i]);
            }
            b.append(b.length() == 0 ? " [" : " ").append(String.format("#%06X %d-%d", colour & 0xFFFFFF, start, end));
        }
        return b.length() == 0 ? "" : b.append(']').toString();
    }

    private static String clip(String s) {
        s = s.replace("\n", "\\n");
        return s.length() > 80 ? s.substring(0, 79) + "…" : s;
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The name of the file an ImageView shows (setImageURI), or null. */
    private static String image(View v) {
        try {
            Object uri = v instanceof ImageView ? field(v, "mUri") : null;
            return uri == null ? null : ((Uri) uri).getLastPathSegment();
        } catch (Exception e) {
            return null;
        }
    }

    /** The visible text, or the content description of a view without text. */
    private static String text(View v) {
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (t == null || t.length() == 0) t = v.getContentDescription();
        return t == null || t.length() == 0 ? null : t.toString();
    }

    // ---- the user's hands

    private List<View> onScreenViews(View v, List<View> out) {
        if (onScreen(v)) {
            out.add(v);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) onScreenViews(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Top window first: exact text (or a row's #position, a blank's _n), a link's exact text, the id, then a link or a text that contains it. */
    private void tap(String query, boolean longPress) throws Exception {
        Object[] target = find(query);
        if (target == null) return;
        if (target[1] != null) ((ClickableSpan) target[1]).onClick((View) target[0]);
        else press((View) target[0], longPress);
    }

    /** {the view a query names, the link in it or null}, or null (said); "<query>@n" takes the n-th match in a window. */
    private Object[] find(String query) throws Exception {
        String[] at = query.split("@(?=\\d+$)");
        List<View> roots = windows();
        for (int w = roots.size() - 1; w >= 0; w--) {
            List<View> views = onScreenViews(roots.get(w), new ArrayList<>());
            List<View> blank = new ArrayList<>();
            for (View v : views) if (blank(v)) blank.add(v);
            for (int pass = 0; pass < 4; pass++) {
                int left = at.length > 1 ? Integer.parseInt(at[1]) : 1;
                for (View v : views) {
                    String text = text(v);
                    ClickableSpan link = pass % 2 == 1 && v instanceof TextView ? link((TextView) v, at[0], pass == 1) : null;
                    if (link != null && --left == 0) return new Object[]{v, link};
                    if ((pass == 0 && (at[0].equals(text) || at[0].equals(row(v)) || at[0].equals("_" + (blank.indexOf(v) + 1)) || at[0].equals(image(v)))
                            || pass == 2 && at[0].equals(idName(v)) || pass == 3 && text != null && text.contains(at[0])) && --left == 0) {
                        return new Object[]{v, null};
                    }
                }
            }
            if (modal.get(w)) break;
        }
        out.println("not on screen: " + query);
        return null;
    }

    /** A blank: an empty TextView without an id that shows a background (a slot, a tile); the screen numbers them _n. */
    private static boolean blank(View v) {
        return v instanceof TextView && !(v instanceof EditText) && text(v) == null && idName(v) == null && v.getBackground() != null
                && v.getWidth() > 0;
    }

    private static ClickableSpan link(TextView v, String query, boolean exact) {
        if (!(v.getText() instanceof Spanned)) return null;
        Spanned text = (Spanned) v.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            String covered = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            if (exact ? covered.equals(query) : covered.contains(query)) return span;
        }
        return null;
    }

    /**
     * Clicks the view or its nearest clickable parent; a row of a list is an item click on the list; a tap on a pager
     * is a tap on its page on screen. A view that listens for touches itself (or whose parent does, up to the nearest
     * clickable one) is touched instead: a finger down and up on it.
     */
    private static void press(View v, boolean longPress) throws Exception {
        if (v instanceof ViewPager) {
            for (int i = 0; i < ((ViewPager) v).getChildCount(); i++) {
                View page = ((ViewPager) v).getChildAt(i);
                if (page.getLeft() == v.getScrollX()) v = page;
            }
        }
        for (View c = v; c != null && !longPress; c = c.isClickable() || !(c.getParent() instanceof View) ? null : (View) c.getParent()) {
            Object listeners = field(c, "mListenerInfo");
            if (listeners != null && field(listeners, "mOnTouchListener") != null) {
                int[] at = new int[2], of = new int[2];
                c.getLocationOnScreen(at);
                v.getLocationOnScreen(of);
                long now = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent e = MotionEvent.obtain(now, now + (action == MotionEvent.ACTION_UP ? 50 : 0), action,
                            of[0] - at[0] + v.getWidth() / 2f, of[1] - at[1] + v.getHeight() / 2f, 0);
                    c.dispatchTouchEvent(e);
                    e.recycle();
                }
                return;
            }
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (longPress ? c.isLongClickable() : c.isClickable()) {
                if (!c.isEnabled()) out.println("disabled");
                else if (longPress) c.performLongClick();
                else c.performClick();
                return;
            }
            if (c.getParent() instanceof AdapterView && !(c.getParent() instanceof AbsSpinner)) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                if (!longPress) list.performItemClick(c, position, list.getItemIdAtPosition(position));
                else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, c, position, list.getItemIdAtPosition(position));
                }
                return;
            }
        }
        if (longPress) v.performLongClick();
        else v.performClick();
    }

    /** A finger put down on the middle of one view, moved in steps to the middle of the other and lifted there. */
    private static void drag(View a, View b) {
        int[] p = new int[2], q = new int[2];
        a.getLocationOnScreen(p);
        b.getLocationOnScreen(q);
        float x0 = p[0] + a.getWidth() / 2f, y0 = p[1] + a.getHeight() / 2f, x1 = q[0] + b.getWidth() / 2f, y1 = q[1] + b.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 4) / 4f;
            MotionEvent e = MotionEvent.obtain(down, down + 20L * i, action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0);
            a.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private View byId(String id) throws Exception {
        List<View> roots = windows();
        for (int w = roots.size() - 1; w >= 0; w--) {
            for (View v : onScreenViews(roots.get(w), new ArrayList<>())) {
                if (id.equals(idName(v))) return v;
            }
            if (modal.get(w)) break;
        }
        throw new IllegalArgumentException("no view with id " + id + " on screen");
    }

    /** Sets the text (its TextWatchers fire); if the code listens for the keyboard's action key, presses it. */
    private static void type(TextView v, String text) throws Exception {
        v.requestFocus();
        v.setText(text);
        Object editor = field(v, "mEditor");
        Object ime = editor == null ? null : field(editor, "mInputContentType");
        if (ime != null && field(ime, "onEditorActionListener") != null) {
            int action = v.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            v.onEditorAction(action <= EditorInfo.IME_ACTION_NONE ? EditorInfo.IME_ACTION_DONE : action);
        }
    }

    /** Drags a SeekBar to n, as a finger would (onProgressChanged with fromUser true). */
    private static void seek(SeekBar bar, int n) throws Exception {
        SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener) field(bar, "mOnSeekBarChangeListener");
        if (listener != null) listener.onStartTrackingTouch(bar);
        Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        set.setAccessible(true);
        set.invoke(bar, n, true, false);
        if (listener != null) listener.onStopTrackingTouch(bar);
    }

    private static boolean drawer(View v) {
        if (v instanceof DrawerLayout) {
            DrawerLayout layout = (DrawerLayout) v;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                    layout.openDrawer(child, false);
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (drawer(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    private void answer(boolean allow) {
        if (answered) {
            out.println("no permission request open");
            return;
        }
        answered = true;
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        askedBy.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    // ---- helpers

    private static Object field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The exception and its causes, each with the app's frames (cut where this class's frames begin). */
    private static void report(String where, Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getClass().getName().equals(Host.AppExit.class.getName())) {
                exited = true;
                out.println("(the app has exited)");
                return;
            }
        }
        StringBuilder b = new StringBuilder("error" + where + ": ");
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            b.append(t == e ? "" : "caused by: ").append(t).append('\n');
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith(LiveApp.class.getPackage().getName())) break;
                b.append("    at ").append(frame).append('\n');
            }
        }
        out.print(b);
        errors.add(e);
    }

    /** For tests: starts the launcher and returns the first screen, as the console prints it. */
    public String open() throws Exception {
        Host.install();
        exited = false;
        return step(null);
    }

    /** For tests: starts past the consent with the given book chosen (0: none) and returns its Home screen. */
    public String openBook(int bookId) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit()
                .putBoolean("Agreed", true).putInt("CurBook", bookId).commit();
        return open();
    }

    /** For tests: runs one console command and returns what it printed, the screen included; an app error fails. */
    public String step(String line) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        out = new PrintStream(text, true, "UTF-8");
        errors.clear();
        try {
            try {
                if (line == null) {
                    launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.nordetor.mjxgnyyqsb.SplashActivity"), null);
                } else {
                    command(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
                }
            } catch (Throwable e) {
                report("", e);
            }
            settle();
            show();
        } finally {
            out = System.out;
        }
        if (!errors.isEmpty()) throw new AssertionError(text.toString("UTF-8"), errors.get(0));
        return text.toString("UTF-8");
    }
}
