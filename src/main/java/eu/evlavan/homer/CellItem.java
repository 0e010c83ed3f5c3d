package eu.evlavan.homer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CellItem {
    public boolean visible;
    public List items;
    public int sortOrder;
    public String unit;
    public String name;
    public boolean enabled;
    public boolean selected;
    public int position;

    public CellItem() {
        enabled = false;
        items = Collections.synchronizedList(new ArrayList());
        visible = false;
        selected = false;
    }


}
