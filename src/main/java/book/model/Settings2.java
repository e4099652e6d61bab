/*
 * Preference strings for theme, language, font, folders and proxy host, each defaulting to "".
 */
package book.model;

public class Settings2 {
    public String theme = "";
    public String language = "";
    public String fontName = "";
    public String fontSize = "";
    public String cacheDir = "";
    public String downloadDir = "";
    public String proxyHost = "";
}
