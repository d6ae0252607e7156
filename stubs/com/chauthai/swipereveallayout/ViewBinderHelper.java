// Stand-in for ViewBinderHelper of the com.chauthai.swipereveallayout library (not served): keeps
// each list row's open or closed state, by a key, while the list recycles its row views.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<String, Boolean>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<String, SwipeRevealLayout>();
    private final Set<String> lockedKeys = new HashSet<String>();
    private boolean openOnlyOne;

    /**
     * Gives a row view the state kept under key, without telling its listener.
     */
    public void bind(SwipeRevealLayout layout, String key) {
        // A recycled view no longer shows the row it was bound to before.
        layouts.values().remove(layout);
        layouts.put(key, layout);
        layout.binder = this;
        layout.setLockDrag(lockedKeys.contains(key));
        Boolean open = openStates.get(key);
        layout.moveTo(open != null && open, false);
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void lockSwipe(String... keys) {
        for (String key : keys) {
            lockedKeys.add(key);
            if (layouts.get(key) != null)
                layouts.get(key).setLockDrag(true);
        }
    }

    public void openLayout(String key) {
        setOpen(key, true);
    }

    public void closeLayout(String key) {
        setOpen(key, false);
    }

    private void setOpen(String key, boolean open) {
        SwipeRevealLayout layout = layouts.get(key);
        if (layout != null)
            layout.moveTo(open, true);
        else
            openStates.put(key, open);
    }

    void onStateChanged(SwipeRevealLayout layout, boolean open) {
        String key = null;
        for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
            if (entry.getValue() == layout)
                key = entry.getKey();
        }
        if (key == null)
            return;
        openStates.put(key, open);
        if (open && openOnlyOne) {
            for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
                if (!entry.getKey().equals(key))
                    entry.getValue().moveTo(false, true);
            }
            // Rows out of view close too, so they show closed when bound again.
            for (Map.Entry<String, Boolean> entry : openStates.entrySet()) {
                if (!entry.getKey().equals(key))
                    entry.setValue(false);
            }
        }
    }
}
