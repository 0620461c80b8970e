package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The view tracker that setup builds: following an activity's views, applying changes to them and undoing them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTrackerTest {
    private ActivityViewTracker tracker;
    private Activity activity;

    /** Only these activities are tracked when explicit enabling is required. */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends Activity {
    }

    private void start(ApptimizeOptions options) {
        TestSdk.start(options);
        tracker = Apptimize.viewTracker;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Adds a change to the tracker's settings as a new round, as ViewRefreshTask does with the active tests. */
    private void change(ViewNode node, String text) throws JSONException {
        tracker.settings.process(node.getChain(), Collections.<BaseKey>singletonList(Rule.fromJson(
                new JSONObject().put("property", "text").put("type", "string").put("value", text))),
                0, tracker.settings.getCurrentId() + 1);
    }

    private static String textAt(ListView list, int position) {
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition())).getText().toString();
    }

    @Test
    public void describingAnActivityStopsAtTheHiddenPropertyKey() throws Exception {
        start(new ApptimizeOptions());
        TextView text = new TextView(activity);
        activity.setContentView(text);
        try {
            tracker.collectViewData(activity);
            fail();
        } catch (Exception e) {
            // ViewTracker.applyValues reads each property's name under a hidden key ("").
            assertTrue(e instanceof JSONException);
            assertEquals("No value for ", e.getMessage());
            assertEquals("applyValues", e.getStackTrace()[2].getMethodName());
        }
        // The activity's view tree was followed down to the text.
        assertNotNull(tracker.componentLoader.findNode(text));
    }

    @Test
    public void explicitEnablingLeavesOtherActivitiesOut() throws Exception {
        start(new ApptimizeOptions().setExplicitEnablingRequired(true));
        assertEquals(0, tracker.collectViewData(activity).length());
        Activity enabled = Robolectric.buildActivity(EnabledActivity.class).setup().get();
        try {
            tracker.collectViewData(enabled);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
    }

    @Test
    public void changesApplyAndTheViewsOwnValuesComeBack() throws Exception {
        start(new ApptimizeOptions());
        LinearLayout root = new LinearLayout(activity);
        TextView text = new TextView(activity);
        TextView other = new TextView(activity);
        text.setText("app");
        other.setText("other");
        root.addView(other);
        root.addView(text);
        activity.setContentView(root);
        // The tracker holds an object's state only while the object lives.
        Object owner = new Object();
        ViewState state = tracker.getOrCreateObjectState(owner, root, null);
        ViewNode textNode = tracker.componentLoader.findNode(text);
        change(textNode, "changed");
        change(tracker.componentLoader.findNode(other), "changed too");
        state.apply(tracker.settings);
        ShadowLooper.idleMainLooper();
        assertEquals("changed", text.getText().toString());
        assertEquals("changed too", other.getText().toString());

        // The app sets its own value meanwhile: the change stays, and the app's value is the one to restore.
        text.setText("app 2");
        textNode.registerOverride(((ViewTracker) textNode).propertyReader.findProperty(text, "text"), null);
        ShadowLooper.idleMainLooper();
        assertEquals("changed", text.getText().toString());

        // A view that leaves the tree gets its own value back.
        root.removeView(text);
        ShadowLooper.idleMainLooper();
        assertEquals("app 2", text.getText().toString());
        assertEquals("changed too", other.getText().toString());

        // A refresh without the changes restores the views still in the tree.
        tracker.refresh();
        ShadowLooper.idleMainLooper();
        assertEquals("other", other.getText().toString());
        Reference.reachabilityFence(owner);
    }

    @Test
    public void adapterItemsAreTrackedByPosition() throws Exception {
        start(new ApptimizeOptions());
        ListView list = new ListView(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            items.add("item " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        ViewState state = tracker.getOrCreateObjectState(new Object(), list, null);
        change(tracker.componentLoader.findNode(list.getChildAt(2)), "changed");
        state.apply(tracker.settings);
        ShadowLooper.idleMainLooper();
        assertEquals("changed", textAt(list, 2));
        assertEquals("item 3", textAt(list, 3));
        View first = list.getChildAt(2);

        // Scrolled by three items, the changed view shows another position without the change; back, position 2
        // has it again.
        int height = list.getChildAt(1).getTop();
        for (int by : new int[] {3 * height, -3 * height}) {
            list.scrollListBy(by);
            state.apply(tracker.settings);
            ShadowLooper.idleMainLooper();
            assertEquals(by > 0 ? 3 : 0, list.getFirstVisiblePosition());
            assertTrue(by < 0 || list.indexOfChild(first) >= 0);
            for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
                assertEquals(i == 2 ? "changed" : "item " + i, textAt(list, i));
            }
        }
    }
}
