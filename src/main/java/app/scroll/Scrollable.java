/*
 * A single-method interface that reports whether the implementer can scroll.
 */
package app.scroll;

public interface Scrollable {
    boolean canScroll();
}
