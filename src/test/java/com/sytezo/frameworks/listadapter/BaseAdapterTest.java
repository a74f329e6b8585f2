/*
 * Drives a small subclass of BaseAdapter in a RecyclerView to check the row layout: a header row,
 * then one row per item, then a footer row. Clicks and long clicks on the laid-out rows must reach
 * the matching callbacks, and the log records the order in which they ran.
 */
package com.sytezo.frameworks.listadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseAdapterTest {

    /** A caller's adapter: binds each row's callbacks as the base class asks. */
    static class Adapter extends BaseAdapter<String> {
        Adapter(Callbacks<String> callbacks) {
            super(callbacks);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A bare FrameLayout is enough, since each row is only handed on as a ViewGroup for
            // the callbacks to be attached to.
            return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is a ListItemType ordinal, as the footer check below shows.
            ListItemType type = ListItemType.values()[holder.getItemViewType()];
            // Row 0 is the header, so item rows sit at positions 1..n and read the item at
            // position − 1; header and footer rows get a null item.
            bindingViewHolderCallbacks((ViewGroup) holder.itemView, type, type == ListItemType.Item ? getItems().get(position - 1) : null);
        }
    }

    @Test
    public void headerAndFooterRowsWrapTheItems() {
        StringBuilder log = new StringBuilder();
        Adapter adapter = new Adapter(new BaseAdapter.Callbacks<String>() {
            @Override public void onHeaderClicked() { log.append("header,"); }
            @Override public void onFooterClicked() { log.append("footer,"); }
            @Override public void onItemClicked(String item) { log.append(item).append(','); }
            @Override public boolean onItemLongClicked(String item) { log.append("long ").append(item).append(','); return true; }
        });
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // with no items only the header and the footer
        assertEquals(2, adapter.getItemCount());
        // With no items, position 1 is the footer right after the header.
        assertEquals(ListItemType.Footer.ordinal(), adapter.getItemViewType(1));

        adapter.add(Arrays.asList("a", "b"));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the list lay out its four rows: header, "a", "b", footer.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            list.getChildAt(i).performClick();
        }
        // The header's long press is not consumed, so no long-click callback runs for it.
        assertFalse(list.getChildAt(0).performLongClick());
        // Row 2 holds "b", and the callback returns true, so performLongClick reports it as
        // handled.
        assertTrue(list.getChildAt(2).performLongClick());
        assertEquals("header,a,b,footer,long b,", log.toString());
    }
}
