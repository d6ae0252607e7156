package menu;

import android.graphics.Canvas;

/**
 * Changes how the side menu is drawn while it opens, from how far the settings list is slid
 * aside (0 closed, 1 open).
 */
public interface CanvasTransformer {

    void transformCanvas(Canvas canvas, float percentOpen);
}
