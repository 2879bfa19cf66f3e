/*
 * Keeps Robolectric activity controllers in a stack whose top is the activity on screen. launch
 * puts the first activity on the stack. run then alternates a short real sleep with an equal idle
 * of the main looper and calls follow after each step. follow turns the top activity's started
 * intents into pushes and its finishing into pops, with the matching lifecycle calls. screen and
 * text only read the top activity's views, so they can be called between runs at any time.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.britera.finanzennet.android.R;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the Android host's part under Robolectric: it keeps the stack of running activities, lets
 * the main looper and its timers run in step with real time (the feed threads need real time),
 * starts each activity that the top one asks for, hands results back when one finishes, and tells
 * what the screen shows.
 */
public class Host {
    /**
     * The top is the current activity. Activities below it are paused and stopped but not
     * destroyed until they are popped or close runs.
     */
    private final Deque<ActivityController<? extends Activity>> _stack = new ArrayDeque<>();

    public Activity launch(Class<? extends Activity> activityClass) {
        // setup() takes the new activity through create, start and resume, so it is on screen when
        // launch returns.
        _stack.push(Robolectric.buildActivity(activityClass).setup());
        return top();
    }

    public Activity top() {
        return _stack.isEmpty() ? null : _stack.peek().get();
    }

    /** Runs the looper for the given time, following the activities that start and finish. */
    public void run(long millis) {
        // A do-while, so even run(0) makes one step. Each step sleeps 20 real ms and then advances
        // the looper clock by 20 ms, which keeps looper timers close to the wall clock the feed
        // threads use.
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // follow runs once per step, so at most one start or one finish is handled every 20
            // ms.
            follow();
        } while (System.currentTimeMillis() < end);
    }

    private void follow() {
        if (_stack.isEmpty()) {
            return;
        }
        ShadowActivity top = shadowOf(top());
        // Taking the next started intent removes it from the shadow's record, so each start
        // request is followed only once.
        ShadowActivity.IntentForResult started = top.getNextStartedActivityForResult();
        if (started != null) {
            // The old top is only paused and stopped, which lets it be restarted when the new
            // activity finishes.
            _stack.peek().pause().stop();
            Intent intent = started.intent;
            Class<? extends Activity> next = activityClass(intent);
            // Building with the intent gives the new activity the extras it was started with.
            _stack.push(Robolectric.buildActivity(next, intent).setup());
        } else if (top().isFinishing()) {
            ActivityController<? extends Activity> finished = _stack.pop();
            // The result code and data are read from the finishing activity before it is
            // destroyed.
            int resultCode = top.getResultCode();
            Intent data = top.getResultIntent();
            finished.pause().stop().destroy();
            if (!_stack.isEmpty()) {
                // receiveResult matches the intent with the request the caller made, so the caller
                // gets its own request code together with the result.
                shadowOf(top()).receiveResult(finished.getIntent(), resultCode, data);
                _stack.peek().restart().resume();
            }
        }
    }

    /** Closes every running activity, top first. */
    public void close() {
        while (!_stack.isEmpty()) {
            _stack.pop().pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Title, refresh time, list rows and an open dialog of the top activity, one line each. */
    public String screen() {
        Activity activity = top();
        if (activity == null) {
            return "(no screen)\n";
        }
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        out.append("title: ").append(text(activity.findViewById(R.id.MainTitle))).append("\n");
        out.append("time:  ").append(text(activity.findViewById(R.id.RefreshTime))).append("\n");
        for (ListView list : lists(activity.findViewById(R.id.MainContent))) {
            for (int i = 0; i < list.getChildCount(); i++) {
                out.append("  ").append(text(list.getChildAt(i))).append("\n");
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs lists every dialog shown so far, so only those still showing and
            // owned by the top activity are printed.
            if (dialog.isShowing() && owner(dialog.getContext()) == activity) {
                out.append("dialog: ").append(text(dialog.getWindow().getDecorView())).append("\n");
            }
        }
        return out.toString();
    }

    /**
     * Unwraps ContextWrapper layers, such as a dialog's themed context, until an Activity is
     * found. A context with no Activity inside gives back its innermost base, which never equals
     * the activity.
     */
    private static Context owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private static java.util.List<ListView> lists(View view) {
        java.util.List<ListView> found = new java.util.ArrayList<>();
        // Only a ListView's own visibility is checked. A hidden ViewGroup is still searched, and
        // lists inside a found ListView are not searched.
        if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(lists(group.getChildAt(i)));
            }
        }
        return found;
    }

    /** The visible texts inside a view, joined by " | ". */
    public static String text(View view) {
        // Views that are invisible or gone give "". So do views that are neither a TextView nor a
        // group, such as images. For example, a row holding TextViews "SAP" and "101,5" gives "SAP
        // | 101,5".
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                if (!part.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return out.toString();
    }
}
