package app.report;

/**
 * Declares no methods; implementing it adds no behaviour of its own.
 */
public interface ClientMarker {
}
