/*
 * Holds one grid item: its id, title, row and column counts, favorite flag and list of cells, plus
 * flags for whether its configuration was requested and its values loaded.
 */
package eu.evlavan.homer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CellItem {
    public boolean configRequested;
    public List cells;
    public int columnCount;
    public String title;
    public String id;
    public boolean favorite;
    public boolean valuesLoaded;
    public int rowCount;

    public CellItem() {
        favorite = false;
        // The synchronized wrapper locks each single list call; iterating still needs a lock on
        // the list itself.
        cells = Collections.synchronizedList(new ArrayList());
        configRequested = false;
        valuesLoaded = false;
    }


}
