/*
 * Drives the app under Robolectric from a stack of activity controllers, which is the state every
 * method shares. Steps, settle and advance all end in cycle, which runs the main looper. It turns
 * each activity start the app requested into a new controller on top, removes finished activities
 * and resumes the one below. Then report compares each visible window's texts with the ones
 * printed last time. windows, find, tap and back all read the stack plus the showing dialogs,
 * topmost last. A permission request is held in asking and request until answerPermissions
 * replies, so a permission step needs a request already printed.
 */
package com.mellador.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone for the example app under Robolectric: it launches the app's launcher activity,
 * starts the activities the app asks for on top of the others, resumes the one below when the top
 * one finishes, lets the clock run with real time, and prints each screen that opens, and again
 * when its visible texts change (its class, its texts and a PNG of it). Its taps, typing and back
 * key are what a player does.
 */
public class Phone {
    /**
     * Receives every [screen] and [phone] line and the text dumps.
     */
    private final PrintStream out;
    /**
     * Bottom to top; only the last controller is resumed, the others were paused when something
     * started above them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps each visible window to the texts last printed for it. Identity keys keep two windows
     * apart even if they compare equal. Entries are dropped once a window is gone, so a window
     * that comes back is printed again.
     */
    private final Map<Object, String> shown = new IdentityHashMap<>();
    /**
     * Keeps the closing line to a single print once the stack first empties.
     */
    private boolean closed;
    /**
     * Relative to the working directory.
     */
    private final File screens = new File("target/screens");
    /**
     * Numbers the PNG files, so the third picture, of a GameActivity, is 03-GameActivity.png.
     */
    private int shots;
    /**
     * How many toasts have been printed already; compared with the shadow's running count.
     */
    private int toasts;
    /**
     * The activity whose permission request waits for an answer; cleared when answered.
     */
    private Activity asking;
    private Intent request;

    /**
     * Going online here means the app sees a validated network before launch creates anything.
     */
    public Phone(PrintStream out) {
        this.out = out;
        screens.mkdirs();
        online();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Connects to a working (validated) network and tells the apps that listen. */
    public void online() {
        // The same network id 1 is used on every call, so calling online again replaces rather
        // than adds a network.
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity()).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity()).setNetworkCapabilities(network, capabilities);
        // Only callbacks registered by now are told; ones registered later must query the manager
        // themselves.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /** Loses every network. */
    public void offline() {
        shadowOf(connectivity()).clearAllNetworks();
    }

    /** Taps the app's icon: starts the MAIN/LAUNCHER activity of its manifest. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws when the manifest declares no MAIN/LAUNCHER activity; with several, the
        // first match is taken.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Starts an activity on top, as the system does for an intent the app sends. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            // The intent must name its component; cycle only calls this for intents that do.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The old top is paused before the new one is created, in the order the platform uses.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // setup takes the new activity through create, start and resume and makes it visible.
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
    }

    /** Lets the phone run for this much real time (the app's clock goes with it). */
    public void settle(long millis) {
        // Each pass idles the looper by the wall time since the previous pass, so posted delays
        // fire as real time passes. For example, 100 ms with 20 ms sleeps gives about five passes.
        // At least one cycle runs even for 0, and an interrupt ends the wait early.
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            cycle();
            if (now >= end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets the phone run until the condition holds (true) or the time is up (false). */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // A condition already true returns at once without running the phone.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            settle(50);
        }
        return true;
    }

    /** Moves the app's clock on without waiting (for timers of minutes). */
    public void advance(Duration time) {
        // Advancing by ten minutes, for example, fires the timers due in that span at once and
        // then reacts to them.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        cycle();
    }

    private void cycle() {
        // Runs everything already due, so any activity starts it posts are queued before the drain
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Started activities may start more while being set up, hence the loop and the idle after
        // each start.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // A runtime permission request is printed as a screen and parked for
            // answerPermissions, not started as an activity.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                asking = top();
                request = next;
                out.println("[screen] system permission dialog for " + Arrays.toString(
                        shadowOf(asking).getLastRequestedPermission().requestedPermissions) + " (allow, deny, deny-forever)");
                continue;
            }
            // Implicit intents are only reported; no activity of another app is built.
            if (next.getComponent() == null) {
                out.println("[phone] opens outside the app: " + next);
                continue;
            }
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Walks top down so removing index i leaves the entries still to visit in place; the
        // isDestroyed check skips ones already torn down.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                // Only the top is resumed, so only it needs a pause; lower ones were paused when
                // covered.
                if (wasTop) {
                    controller.pause();
                }
                controller.stop().destroy();
                stack.remove(i);
                // The new top is resumed only when the finished activity was the top one.
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).resume();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        if (stack.isEmpty() && !closed) {
            closed = true;
            out.println("[phone] the app has closed");
        }
        report();
    }

    private void report() {
        // put returns the previous texts, so a new window (null before) and a window whose texts
        // changed are both printed, and an unchanged one is not.
        List<Object> now = windows();
        shown.keySet().retainAll(now);
        for (Object window : now) {
            String texts = texts(window);
            if (!texts.equals(shown.put(window, texts))) {
                print(window, texts);
            }
        }
        // Only the newest toast's text is printed, so two toasts in one cycle give one line with
        // the later text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("[phone] toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The visible windows, bottom first: the activities, then the dialogs that show. */
    public List<Object> windows() {
        List<Object> windows = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            windows.add(controller.get());
        }
        // The shadow's list can hold dialogs already dismissed, so only those still showing count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog);
            }
        }
        return windows;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            activities.add(controller.get());
        }
        return activities;
    }

    /** The dialog on top, when one shows. */
    public Dialog dialog() {
        // Dialogs are listed after all activities, so this is the last showing dialog, or null
        // when none shows.
        List<Object> windows = windows();
        Object last = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        return last instanceof Dialog ? (Dialog) last : null;
    }

    private static Window windowOf(Object window) {
        // Anything that isn't a Dialog is cast to Activity.
        return window instanceof Dialog ? ((Dialog) window).getWindow() : ((Activity) window).getWindow();
    }

    /** The view with this id name (the SDK's, or android's) in the topmost window that has it. */
    public View find(String idName) {
        List<Object> windows = windows();
        // Searches from the top window down, so a dialog's view wins over one with the same name
        // below it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windowOf(windows.get(i)).getDecorView();
            View view = findIn(root, idName);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalStateException("no view " + idName + " on the screen");
    }

    private static View findIn(View view, String name) {
        // A hidden view hides its whole subtree from the search.
        if (!view.isShown()) {
            return null;
        }
        // Matches an id entry name or a simple class name, so tap:Button finds a button without an
        // id. Children are searched last first, so the sibling drawn on top wins.
        if (view.getId() != View.NO_ID && name.equals(idName(view)) || view.getClass().getSimpleName().equals(name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findIn(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A player's step: tap:ID, link:ID=TEXT, type:ID=TEXT, back or wait:MILLIS. */
    public void step(String step) {
        out.println("[phone] " + step);
        if (step.startsWith("tap:")) {
            tap(step.substring(4));
        } else if (step.startsWith("link:")) {
            // The limit of 2 lets the text hold "=", so type:name=a=b types "a=b". Without any "="
            // the second element is missing and the step throws.
            String[] link = step.substring(5).split("=", 2);
            tapLink(link[0], link[1]);
        } else if (step.startsWith("type:")) {
            String[] field = step.substring(5).split("=", 2);
            ((EditText) find(field[0])).setText(field[1]);
        } else if (step.equals("allow") || step.startsWith("deny")) {
            // allow grants; deny leaves the app free to ask again; deny-forever does not. Any
            // other step starting with deny counts as a plain deny.
            answerPermissions(step.equals("allow"), !step.equals("deny-forever"));
        } else if (step.equals("back")) {
            back();
        } else if (step.startsWith("wait:")) {
            settle(Long.parseLong(step.substring(5)));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step is followed by a cycle, so its effects are printed before the next step.
        cycle();
    }

    /** Answers the system's permission dialog; a denial may let the app ask again or not. */
    public void answerPermissions(boolean allow, boolean mayAskAgain) {
        // Needs a printed request; with nothing pending, asking is null and this throws.
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
                // The rationale flag tracks mayAskAgain, so deny-forever makes the app see it
                // should not explain and ask again.
                shadowOf(asking.getPackageManager()).setShouldShowRequestPermissionRationale(permission, mayAskAgain);
            }
            // One answer covers every permission of the request.
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // asking is cleared before delivery, so a new request made while handling the result is
        // kept.
        Activity activity = asking;
        asking = null;
        // The answer goes back as the result of the request intent that cycle parked.
        shadowOf(activity).receiveResult(this.request, Activity.RESULT_OK, answer);
    }

    public void tap(String idName) {
        View view = find(idName);
        // Views with click listeners and checkable buttons are clicked directly. Others get a real
        // touch at their centre, such as (100, 40) on a 200 by 80 view, which reaches touch-driven
        // handling such as link movement.
        if (view.hasOnClickListeners() || view instanceof CompoundButton) {
            view.performClick();
        } else {
            touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
        }
    }

    /** Puts a finger on this text inside the text view with this id, where a link covers it. */
    public void tapLink(String idName, String word) {
        TextView view = (TextView) find(idName);
        CharSequence text = view.getText();
        // Only the first occurrence of the word is used, and a ClickableSpan must overlap it.
        int start = text.toString().indexOf(word);
        if (start < 0 || !(text instanceof Spanned)
                || ((Spanned) text).getSpans(start, start + word.length(), ClickableSpan.class).length == 0) {
            throw new IllegalStateException("no link on " + word + " in " + idName);
        }
        // Aims at the centre of the word's middle character. For start 10 and word "terms" that is
        // offset 12: x is the character's left edge plus half its width, shifted by padding and
        // scroll; y is its line's vertical centre.
        int middle = start + word.length() / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(middle);
        float x = layout.getPrimaryHorizontal(middle) + view.getPaint().measureText(text, middle, middle + 1) / 2
                + view.getTotalPaddingLeft() - view.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        touch(view, x, y);
    }

    /** A finger down and up at this point of the view. */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same down time and point, with the up 50 ms later, so the view
        // sees a short tap, not a drag.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The back key, sent to the top window as the system sends it. */
    public void back() {
        List<Object> windows = windows();
        // The last window is the showing dialog if there is one, else the top activity; with no
        // windows this throws.
        Window window = windowOf(windows.get(windows.size() - 1));
        // Going through the window callback lets any callback wrapped around the activity see the
        // key first.
        window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** All visible texts of a window, one line each: [id] text. */
    public static String texts(Object window) {
        StringBuilder texts = new StringBuilder();
        // Depth first in child order, so lines come in layout order.
        collect(windowOf(window).getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead, as a player would see it.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String id = view.getId() == View.NO_ID ? "" : "[" + idName(view) + "] ";
            // Checkable buttons get "(x) " or "( ) ", so a checked box with id accept reads "
            // [accept] (x) text".
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") : "";
            // A TextView is listed if it shows text or has an id, so empty fields with ids still
            // appear; newlines are flattened to keep one view per line.
            if (shown != null && shown.length() > 0 || !id.isEmpty()) {
                texts.append("    ").append(id).append(state).append(shown == null ? "" : shown.toString().replace("\n", " ")).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static String idName(View view) {
        try {
            // Ids with no resource entry fall back to their number.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    private void print(Object window, String texts) {
        String name = (window instanceof Dialog ? "dialog " : "activity ") + window.getClass().getName();
        out.println("[screen] " + name);
        out.print(texts);
        out.println("    png: " + png(window));
    }

    /** Draws the window into a PNG under target/screens and returns its path. */
    public String png(Object window) {
        View root = windowOf(window).getDecorView();
        int width = root.getWidth();
        int height = root.getHeight();
        // A window not laid out yet is measured within the display size and laid out here; both
        // sides are kept at least 1 because a bitmap can't be zero-sized.
        if (width == 0 || height == 0) {
            width = root.getResources().getDisplayMetrics().widthPixels;
            height = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            width = Math.max(1, root.getMeasuredWidth());
            height = Math.max(1, root.getMeasuredHeight());
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Gray shows where the window draws nothing.
        canvas.drawColor(Color.GRAY);
        root.draw(canvas);
        File file = new File(screens, String.format("%02d-%s.png", ++shots, window.getClass().getSimpleName()));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (Exception e) {
            // A write failure is printed in place of the path instead of stopping the run.
            return "(no png: " + e + ")";
        }
        return file.getPath();
    }
}
