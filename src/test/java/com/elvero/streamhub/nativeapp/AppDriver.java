/*
 * Drives MainActivity under Robolectric the way a user would. It finds views by shown text,
 * content description, or a field's hint or label, then taps them, fills fields and answers
 * dialogs, list choices, toasts and popup menus. Most actions end by draining the main looper so
 * posted work runs. waitFor also sleeps in real time, because server replies arrive on other
 * threads. The driver owns one StreamHubStandIn server and the current ActivityController, and
 * close must run after each test to destroy the activity and stop the server.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.elvero.streamhub.standin.AndroidKeyStoreStandIn;
import com.elvero.streamhub.standin.StreamHubStandIn;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

// Drives MainActivity as a user does, against a fresh stand-in server.
class AppDriver {
    final StreamHubStandIn server;
    ActivityController<MainActivity> controller;

    AppDriver() throws Exception {
        // Installed before any activity starts, so SecureStore's keystore calls during launch have
        // a keystore to use.
        AndroidKeyStoreStandIn.install();
        server = StreamHubStandIn.start();
    }

    /**
     * Resolves the manifest's launcher entry, so launches use the same intent as the home screen.
     */
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    MainActivity launch() {
        // setup runs the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        // Drains work the activity posted while starting up, before tests look at its views.
        idle();
        return controller.get();
    }

    // Closes the running activity and starts the app again, as a user reopening it does.
    MainActivity relaunch() {
        // Full teardown before the new launch; the new activity only sees what SecureStore
        // persisted.
        controller.pause().stop().destroy();
        return launch();
    }

    void close() {
        // controller is null when a test never launched the app.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    // Signs in from the login form as the stand-in's admin, the remember box ticked as it comes.
    MainActivity signInAsAdmin() {
        launch();
        type(field("رابط الخادم"), server.url());
        type(field("كلمة المرور"), StreamHubStandIn.ACCOUNTS[0][1]);
        click("دخول");
        // Returns on either the studio screen or any dialog, so a failed sign-in ends here with
        // the dialog up instead of timing out.
        waitFor(() -> shows("استوديو البث") || ShadowDialog.getLatestDialog() != null);
        quiet();
        return controller.get();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void waitFor(BooleanSupplier condition) {
        // A 15-second wall-clock limit; the failure message lists the texts on screen to show
        // where the app stopped.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; screen shows: " + texts());
            // The short sleep lets background network threads progress between looper drains.
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // Waits until the app's refresh and command requests have landed on screen.
    void quiet() {
        // Reads MainActivity's private refreshing and busy fields; renaming either breaks every
        // test that calls quiet.
        waitFor(() -> !flag("refreshing") && !flag("busy"));
    }

    /**
     * Reflection lookup by field name; a missing field fails the test with an AssertionError.
     */
    private boolean flag(String name) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(controller.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    View root() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is searched only while showing;
        // otherwise the activity window is.
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return controller.get().getWindow().getDecorView();
    }

    /**
     * Depth-first, starting with the view itself, so earlier siblings and their children come
     * first.
     */
    List<View> all(View from) {
        List<View> out = new ArrayList<>();
        out.add(from);
        if (from instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) from).getChildCount(); i++) out.addAll(all(((ViewGroup) from).getChildAt(i)));
        return out;
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        // Hidden views are skipped, so the list matches what a user would see.
        for (View v : all(root())) if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        return out;
    }

    boolean shows(String text) {
        for (String t : texts()) if (t.contains(text)) return true;
        return false;
    }

    // The first shown view whose text or description is the label, else the first that contains it.
    View view(String label) {
        // Two passes, exact then contains. For "بحث", the exact pass picks the button with just
        // that text even if "بحث في المنصات" comes earlier in the tree.
        for (boolean exact : new boolean[]{true, false}) for (View v : all(root())) {
            if (!v.isShown()) continue;
            // EditText contents are ignored, so typed text never matches a label.
            String text = v instanceof TextView && !(v instanceof EditText) ? ((TextView) v).getText().toString() : "";
            String description = v.getContentDescription() == null ? "" : v.getContentDescription().toString();
            if (exact ? text.equals(label) || description.equals(label) : text.contains(label) || description.contains(label)) return v;
        }
        throw new AssertionError("no view '" + label + "' in " + texts());
    }

    // The view labelled label in the nearest enclosing group of the view labelled anchor (a card, a row).
    View within(String anchor, String label) {
        View group = view(anchor);
        // Widens one parent at a time and searches each enclosing group, so a match inside the
        // anchor's own card wins over matches in other cards.
        while (group.getParent() instanceof ViewGroup) {
            group = (View) group.getParent();
            for (View v : all(group))
                if (v.isShown() && (v instanceof TextView && ((TextView) v).getText().toString().equals(label)
                        || label.equals(String.valueOf(v.getContentDescription())))) return v;
        }
        throw new AssertionError("no '" + label + "' near '" + anchor + "'");
    }

    @SuppressWarnings("unchecked")
    <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (View v : all(root())) if (type.isInstance(v) && v.isShown()) out.add((T) v);
        return out;
    }

    EditText field(String hint) {
        for (View v : all(root())) {
            // A field matches by its hint, or by being the second child of a two-child group whose
            // first child is a TextView containing the label.
            if (v instanceof EditText && v.isShown() && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().contains(hint)) return (EditText) v;
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 2 && ((ViewGroup) v).getChildAt(0) instanceof TextView
                    && ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString().contains(hint) && ((ViewGroup) v).getChildAt(1) instanceof EditText)
                return (EditText) ((ViewGroup) v).getChildAt(1);
        }
        throw new AssertionError("no field '" + hint + "'");
    }

    void type(EditText field, String value) { field.setText(value); }

    void click(String label) { tap(view(label)); }

    void tap(View target) {
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    void confirm() {
        // Presses the positive button of the latest dialog.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    // Picks an entry of the dialog's list.
    void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        // Matches list entries by exact text and clicks that index through the shadow.
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(item)) { shadowOf(dialog()).clickOnItem(i); idle(); return; }
        fail("no item '" + item + "'");
    }

    // Picks an entry of the popup menu that is showing.
    void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Calls the popup's listener directly with the matching item, as a tap on it would.
            if (item.getTitle().toString().equals(title)) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); idle(); return; }
        }
        fail("no menu item '" + title + "'");
    }
}
