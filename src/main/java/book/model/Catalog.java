/*
 * Describes one catalog and its nodes as a flat list, where each node records its own depth and
 * leaf state rather than links to children. The catalog starts collapsed.
 */
package book.model;

import com.nordetor.mjxgnyyqsb.columns.huiben.hbMain;

import java.util.ArrayList;

public class Catalog {
    public String catalogId;
    public String catalogName;
    public String catalogPath;
    /**
     * Starts null; assign a list before adding nodes.
     */
    public ArrayList<CatalogNode> nodes;
    /**
     * Typed to hbMain.WordListAdapter, which ties this model to that column's code.
     */
    public hbMain.WordListAdapter rootItem;
    public boolean expanded = false;

    /**
     * Each node carries its own visible, selected and locked switches, all false until set.
     */
    public static class CatalogNode {
        public String nodeId;
        public String nodeTitle;
        public int depth;
        public boolean leaf;
        public String nodeType;
        public boolean visible;
        public boolean selected;
        public boolean locked;
        public String nodeKey;
        public String nodeValue;
    }
}
