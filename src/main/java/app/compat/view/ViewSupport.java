package app.compat.view;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counter for generated view ids that app.insets.InsetsAttachListener reads (androidx's
 * ViewCompat keeps its own private).
 */
public final class ViewSupport {
    public static final AtomicInteger idCounter = new AtomicInteger(1);
}
