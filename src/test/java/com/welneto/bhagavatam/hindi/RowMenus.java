package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * Drives a screen's track list as a user does: a long press on a row builds its context menu,
 * and an entry is chosen by its title.
 */
final class RowMenus
{
    private RowMenus()
    {
    }

    static AudioItem item(Activity screen, int row)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    static int rowCount(Activity screen)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The entry of the row's context menu with this title, or null when the menu has none. */
    static MenuItem find(Activity screen, int row, int titleRes)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        if (holder == null) {
            list.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
            holder = list.findViewHolderForAdapterPosition(row);
        }
        assertNotNull("row " + row + " is not shown", holder);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        holder.itemView.createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static boolean offers(Activity screen, int row, int titleRes)
    {
        return find(screen, row, titleRes) != null;
    }

    /** Chooses the entry; it must be in the menu. */
    static void choose(Activity screen, int row, int titleRes)
    {
        MenuItem item = find(screen, row, titleRes);
        assertNotNull("row " + row + " offers no " + screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
    }
}
