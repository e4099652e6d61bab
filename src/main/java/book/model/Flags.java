/*
 * A named flag value with enabled and hidden switches, both false by default.
 */
package book.model;

public class Flags {
    public String flagName;
    public String flagValue;
    public boolean isEnabled = false;
    public boolean isHidden = false;
}
