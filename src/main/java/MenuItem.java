/*
 * One element of a free-layout menu page, such as a name row or an arrow button of the names
 * page. addItem places it at x, y with the given size; anchorX, anchorY and originOffset (a
 * Graphics anchor) let placeElement move it again. flags choose how itemX and itemY read x and y.
 */
public final class MenuItem {
    int kind;
    int id;
    /**
     * Position in the items array.
     */
    int index;
    int x;
    int y;
    int width;
    int height;
    int anchorX;
    int anchorY;
    int originOffset;
    int flags;
    String label;
    /**
     * Bit 1 lets the element be activated.
     */
    int state;
    int[] points;
    boolean wrapped;
    boolean hidden;
    boolean visible;
    boolean enabled;
    boolean focusable;
    boolean movable;
    /**
     * Fixed elements stay in screen coordinates; the others follow the view offset.
     */
    boolean fixed;
    int order;
    int lastAction;
    int lastTime;
    /**
     * Time of the last event of each kind, indexed by event - 1.
     */
    int[] history;
}
