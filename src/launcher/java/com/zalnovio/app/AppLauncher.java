/*
 * Runs the app under Robolectric on a fixed 360x640dp xhdpi screen, driven by the lines of
 * target/launcher/args.txt, and writes a text report and one PNG per step into target/screens.
 * startBackend reads the arguments and starts BackendStub on the data file before run() begins.
 * run() waits for the app engine to report success or failure, then for each later argument types,
 * taps or presses back, lets the app settle and records the screen. mScreens holds the activities
 * as a stack, and most helpers read the window on top of it. mReport is shared by every step and
 * mToasts by every screen record.
 */
package com.zalnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.stubs.BackendStub;
import com.zalnovio.stubs.StubRouting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's runner (run.sh; not a test, surefire runs it only when named): starts the
 * backend stand-in on a data file, starts the app as Android would, prints the screen's visible
 * texts and saves a screenshot, then taps the visible view with each further argument's text (or
 * presses back for "back"), printing and saving the screen after each step.
 * Arguments: target/launcher/args.txt, one per line, the data file first. The environment variable
 * NOTIFICATION names a JSON file stored as the in-app notification before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * One port, passed both to the backend in startBackend and to the request routing in run, so
     * the app's calls reach the data file.
     */
    private static final int PORT = 18087;
    private static final File OUT = new File("target/screens");
    /**
     * Index 0 is the data file; each later line is one step, and its index becomes the step number
     * and the PNG name.
     */
    private static List<String> sArgs;

    /**
     * A stack of started activities whose last entry is the current screen; it grows as the app
     * starts activities and shrinks as they finish, and an empty stack ends the step loop.
     */
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();
    private PrintStream mReport;
    /**
     * How many toasts are already reported, so a toast is printed at the first step after it
     * appears and not again.
     */
    private int mToasts;

    @BeforeClass
    public static void startBackend() throws Exception {
        sArgs = Files.readAllLines(new File("target/launcher/args.txt").toPath());
        BackendStub.start(PORT, new File(sArgs.get(0)));
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    @Test
    public void run() throws Exception {
        OUT.mkdirs();
        // Routing is set before the activity is built, so the app's first requests already go to
        // the local port.
        StubRouting.routeGraphAndTwitterTo(PORT);
        // Auto-flush writes each line at once, so the report keeps everything written before an
        // exception.
        mReport = new PrintStream(new FileOutputStream(new File(OUT, "screens.txt")), true, "UTF-8");
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local; either callback ends the wait.
        final boolean[] done = new boolean[1];
        AppEngine.getInstance().addLoadListener(new AppEngine.LoadListener() {
            @Override
            public void onAppLoaded() {
                done[0] = true;
            }

            @Override
            public void onAppLoadFailed(String message) {
                done[0] = true;
            }
        });
        // Saved before the activity starts because onAppLoaded reads the notification from the
        // preferences when the intent carries none.
        if (System.getenv("NOTIFICATION") != null) {
            PreferencesWrapper.saveString(ConduitFragAct.EXTRA_NOTIFICATION, new String(Files.readAllBytes(new File(System.getenv("NOTIFICATION")).toPath()), "UTF-8"), true);
        }
        // setup() drives the activity through create, start and resume, so this is the first entry
        // on the screen stack.
        mScreens.add(Robolectric.buildActivity(ConduitFragAct.class).setup());
        // At most 30 s of wall time; if the engine never reports, the run goes on and records
        // whatever the screen shows.
        for (long end = System.currentTimeMillis() + 30000; !done[0] && System.currentTimeMillis() < end;) {
            idle();
        }
        settle();
        show(0, "start");
        // Steps stop early once the stack is empty, because every action needs a current activity.
        for (int step = 1; step < sArgs.size() && !mScreens.isEmpty(); step++) {
            // "back" matches in any case; "type:" must be lower case; any other line is a text to
            // tap, which find compares ignoring case.
            String arg = sArgs.get(step).trim();
            if (arg.equalsIgnoreCase("back")) {
                // Back always goes to the current activity, even while a dialog is shown.
                current().onBackPressed();
            } else if (arg.startsWith("type:")) {
                if (!type(top(), arg.substring(5))) {
                    mReport.println("(no visible text field)");
                }
            } else if (!tap(top(), arg)) {
                mReport.println("(no visible view shows \"" + arg + "\")");
            }
            settle();
            show(step, arg);
        }
    }

    /** Types the text into the first visible text field. */
    private static boolean type(View view, String text) {
        // isShown requires the field and all its ancestors to be visible; the search is
        // depth-first in child order, so the first match in the layout gets the text.
        if (view instanceof EditText && view.isShown()) {
            ((EditText) view).setText(text);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (type(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last controller on the stack; callers check for an empty stack first.
     */
    private Activity current() {
        return mScreens.get(mScreens.size() - 1).get();
    }

    /** The window on top: a dialog the app shows, else the current activity's. */
    private View top() {
        // Only the latest dialog is checked; once it is dismissed the activity's window is on top
        // again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    private static void idle() {
        // The paused main looper's clock moves 50 ms ahead and its due tasks run; the real sleep
        // lets background threads finish their work and post results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the app until its screen stops changing (background loads included), 20 s at most. */
    private void settle() {
        // Starts as null, so the first reading never counts as stable and at least 16 rounds run.
        String last = null;
        int stable = 0;
        // Fifteen equal readings in a row, about 750 ms on both clocks, count as settled; 20 s of
        // wall time is the limit even if the screen keeps changing.
        for (long end = System.currentTimeMillis() + 20000; stable < 15 && System.currentTimeMillis() < end;) {
            idle();
            followActivities();
            // Compares only the visible texts of the top window, so changes in images or colours
            // alone do not delay settling.
            String now = mScreens.isEmpty() ? "" : texts(top()).toString();
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
        }
    }

    /** Activities the app started become the screen; finished ones leave it. */
    private void followActivities() {
        // Finishing activities are removed from the top down and taken through pause, stop and
        // destroy, so the one below becomes current again.
        while (!mScreens.isEmpty() && current().isFinishing()) {
            mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
        }
        if (mScreens.isEmpty()) {
            return;
        }
        // Takes one started intent per call; settle calls this every round, so later intents are
        // handled in later rounds.
        Intent started = shadowOf(current()).getNextStartedActivity();
        if (started == null) {
            return;
        }
        try {
            // An intent without a component makes getComponent() null and a class that is not an
            // Activity fails asSubclass; both fall into the catch and are only reported.
            Class<? extends Activity> clazz = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            mScreens.add(Robolectric.buildActivity(clazz, started).setup());
        } catch (Exception e) {
            mReport.println("(the app asked the system for: " + started + ")");
        }
    }

    private void show(int step, String what) throws Exception {
        mReport.println("== " + step + ": " + what);
        // Only the latest toast's text is printed, so if several appeared since the last step only
        // the newest one is reported.
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            mReport.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (mScreens.isEmpty()) {
            mReport.println("(the app closed)");
            return;
        }
        // The bitmap takes the activity window's size; a dialog is drawn over it by draw.
        View screen = current().getWindow().getDecorView();
        View top = top();
        for (String text : texts(top)) {
            mReport.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // a first drawing starts the views' animations; the screenshot shows where they end
        draw(bitmap, screen, top);
        endAnimations(screen);
        endAnimations(top);
        // The first drawing is cleared, so the saved image holds only the second one.
        bitmap.eraseColor(Color.TRANSPARENT);
        draw(bitmap, screen, top);
        // Two digits with a leading zero, so step 3 becomes 03.png and the files sort in step
        // order up to 99.
        File png = new File(OUT, String.format("%02d.png", step));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mReport.println("screenshot: " + png.getPath());
    }

    /** The activity's window, and a dialog's centred over it dimmed. */
    private static void draw(Bitmap bitmap, View screen, View top) {
        // Example: a 720 px wide screen (360dp at xhdpi) with a 600 px wide dialog shifts the
        // dialog 60 px to the right.
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // top equals screen when no dialog is showing, and then the activity's window is drawn
        // alone.
        if (top != screen) {
            // Alpha 0x99 is 153 of 255, about 60% black, laid over the whole activity before the
            // dialog is drawn.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
    }

    private static void endAnimations(View view) {
        // Clears view animations on the whole tree, so the second drawing shows each view at its
        // final state.
        view.clearAnimation();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    private static boolean isVisible(View view) {
        // getGlobalVisibleRect is false when no part of the view lies inside its parents' bounds,
        // so views that are scrolled or clipped out are skipped.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The visible texts, top to bottom and left to right. */
    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        // Sorts by the top edge on screen, then the left edge; views on the same row read left to
        // right.
        views.sort((a, b) -> {
            int[] pa = new int[2];
            int[] pb = new int[2];
            a.getLocationOnScreen(pa);
            b.getLocationOnScreen(pb);
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
        });
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            // The trimmed texts feed both the report and the settle comparison, so that comparison
            // ignores leading and trailing spaces.
            texts.add(view.getText().toString().trim());
        }
        return texts;
    }

    private static void collect(View view, List<TextView> out) {
        // Blank texts are skipped; buttons and text fields are TextViews too, so their texts are
        // included.
        if (view instanceof TextView && isVisible(view) && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static TextView find(View view, String text) {
        // Returns the first match in depth-first order, ignoring case and surrounding spaces, so
        // with duplicate texts the one earlier in the layout is chosen.
        if (view instanceof TextView && isVisible(view) && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing the text: itself or its clickable parent, or its list row. */
    private static boolean tap(View root, String text) {
        // Walks up from the matched view through its ancestors until a clickable view is found or
        // the root is passed.
        for (View view = find(root, text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            // The clickable check comes first, so a clickable row inside a list receives
            // performClick rather than an item click.
            if (view.isClickable()) {
                view.performClick();
                return true;
            }
            // A non-clickable direct child of a list is treated as a row, and the list's item
            // click is sent with its position and id.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
        }
        // False when no visible view shows the text or neither it nor any ancestor can be clicked.
        return false;
    }
}
