/*
 * Keeps the panel list and each panel's cell settings, drives a dial that edits one cell's value,
 * and polls the server on a timer. Server replies come back through onEvent by number: 1 carries
 * the panel list, 4 one panel's config, 8 cell values, and 16 the acknowledgement of a sent event.
 * Configs and the panel array are read from and saved to the MapCache, so setDataSource must be
 * called before any load. While started, the timer re-arms on every tick, at the short interval
 * during a polling burst and at ten times that otherwise.
 */
package eu.evlavan.homer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import eu.evlavan.homer.core.EventSink;
import eu.evlavan.homer.core.PanelsListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DialController implements EventSink {
   private PanelsListener listener;
   private CellItem selectedItem;
   private CellSetting activeCell;
   /**
    * Dial position in degrees. With a cell active it advances only in whole steps, so leftover
    * rotation carries into the next call.
    */
   double dialAngle;
   /**
    * Value being edited for activeCell, kept apart from the cell's currentValue until it is sent
    * live or committed.
    */
   private double activeValue;
   private final TimerHandler timer = new TimerHandler(this, (byte)0);
   private final ArrayList items = new ArrayList();
   private final ArrayList visibleItems = new ArrayList();
   /**
    * Short polling interval. longIntervalMs is ten times this, kept in step by both the
    * constructor and setIntervalMs.
    */
   private long intervalMs = 2000L;
   private long longIntervalMs;
   private boolean filtered;
   /**
    * Starts true, so ticks run only after start(). Once set, the next tick does nothing and does
    * not re-arm the timer.
    */
   private boolean stopped;
   private boolean stopRequested;
   /**
    * True during a fast-polling burst begun by startPolling, with remainingTicks counting the
    * ticks left in it.
    */
   private boolean repeating;
   /**
    * Set after the server returned an empty panel list. While set, ticks retry the list load
    * instead of polling.
    */
   private boolean noData;
   private boolean skipNextTick;
   private int busyState;
   private long remainingTicks;
   private final ServerApiClient connection;
   private final ConnectionStore appState;
   private MapCache dataSource;

   public DialController(ServerApiClient connection, ConnectionStore appState) {
      this.longIntervalMs = this.intervalMs * 10L;
      this.stopped = true;
      this.connection = connection;
      this.appState = appState;
   }

   /**
    * Case-insensitive search of the item's cells by objectId, under the same lock the parser and
    * the value handler use. It returns null when none matches.
    */
   private static CellSetting findCell(String objectId, CellItem item) {
      CellSetting cell;
      synchronized(item.cells) {
         Iterator iterator = item.cells.iterator();

         do {
            if (!iterator.hasNext()) {
               cell = null;
               break;
            }

            cell = (CellSetting)iterator.next();
         } while(!cell.objectId.equalsIgnoreCase(objectId));
      }

      return cell;
   }

   /**
    * Applies one panel's config: it sets the grid size, rebuilds the cells sorted by cellIndex,
    * preloads the neighbouring panels and caches the config. An unknown panelId changes nothing,
    * and an absent Cells array keeps the old cells.
    */
   private void updateCell(String panelId, JSONObject config) {
      CellItem item = findItem(panelId);
      JSONArray cells;
      if(item != null) {
         item.rowCount = config.optInt("RowCount");
         item.columnCount = config.optInt("ColumnCount");
         cells = config.optJSONArray("Cells");
         if(cells != null) {
            synchronized(item.cells) {
               // Clearing and refilling under the lock keeps readers that hold the same lock from
               // seeing a half-built list. A cell whose JSON lacks a required field is left out
               // and the rest still load.
               item.cells.clear();

               for(int cellIndex = 0; cellIndex < cells.length(); ++cellIndex) {
                  try {
                     JSONObject cellJson = cells.getJSONObject(cellIndex);
                     CellSetting cell = new CellSetting();
                     cell.scaled = false;
                     cell.objectId = cellJson.getString("ObjectId");
                     cell.typeNumber = cellJson.getString("TypeNumber");
                     cell.preset = cellJson.getInt("Preset");
                     cell.displayMode = cellJson.getInt("Style");
                     cell.description = cellJson.optString("CellDescription");
                     cell.cellIndex = cellJson.getLong("CellIndex");
                     // Limits and step arrive as hex text decoded to doubles. They may be divided
                     // by ten once, when the cell's first values arrive.
                     cell.minimum = ValueCodec.decodeRaw(ValueCodec.parseHex(cellJson.optString("Minimum")));
                     cell.maximum = ValueCodec.decodeRaw(ValueCodec.parseHex(cellJson.optString("Maximum")));
                     cell.step = ValueCodec.decodeRaw(ValueCodec.parseHex(cellJson.optString("Step")));
                     cell.column = cellJson.getInt("CellColumn");
                     cell.row = cellJson.getInt("CellRow");
                     cell.iconIndex = "0";
                     item.cells.add(cell);
                  } catch (JSONException e) {
                     ;
                  }
               }

               Collections.sort(item.cells, new CellIndexComparator(this));
            }
         }

         // Preload the neighbouring panels so paging to them is instant.
         int index = this.items.indexOf(item);
         // Each neighbour is marked configRequested before it loads. This stops the preloads that its own
         // updateCell starts from coming back to this panel.
         if(index >= 0) {
            if(index > 0 && !((CellItem)this.items.get(index - 1)).configRequested) {
               this.requestItem((CellItem)this.items.get(index - 1));
            }

            if(index < this.items.size() - 1 && !((CellItem)this.items.get(index + 1)).configRequested) {
               this.requestItem((CellItem)this.items.get(index + 1));
            }
         }

         // The config is saved even when requestItem took it from the cache, because cached
         // configs also pass through here.
         this.dataSource.saveConfig(panelId, config);
      }

   }

   /**
    * Replaces the panel list from the server's array and caches the array. Panels the current
    * connection has tagged by ObjectId are marked favorite, and a panel missing ObjectId or
    * DescriptionText is skipped.
    */
   private void loadItems(JSONArray panels) {
      this.items.clear();
      // With no current connection, no panel is marked favorite.
      Connection current = this.appState.getCurrent();

      for(int index = 0; index < panels.length(); ++index) {
         try {
            JSONObject panelJson = panels.getJSONObject(index);
            CellItem item = new CellItem();
            item.id = panelJson.getString("ObjectId");
            item.title = panelJson.getString("DescriptionText");

            if(current != null && current.isFavorite(item.id)) {
               item.favorite = true;
            }

            this.items.add(item);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      // Sorted by title (DescriptionText), ignoring case.
      Collections.sort(this.items, new ItemNameComparator(this));
      // visibleItems has to be rebuilt after every change to items or to a favorite flag.
      this.rebuildVisible();
      // The raw array is cached so reloadFromSource can rebuild the list without the server.
      this.dataSource.saveConfigArray(panels);
   }

   /**
    * Case-insensitive lookup by panel id in the full list, ignoring the filter. It returns null
    * when the id is absent.
    */
   private CellItem findItem(String panelId) {
      Iterator iterator = this.items.iterator();

      CellItem item;
      do {
         if (!iterator.hasNext()) {
            item = null;
            break;
         }

         item = (CellItem)iterator.next();
      } while(!item.id.equalsIgnoreCase(panelId));

      return item;
   }

   /**
    * Marks the panel configRequested, then loads its config from the cache or asks the server. The
    * server's reply arrives as event 4.
    */
   private void requestItem(CellItem item) {
      item.configRequested = true;
      JSONObject config = this.dataSource.loadConfig(item.id);
      if(config == null) {
         this.connection.requestPanelConfig(this, item.id);
      } else {
         this.updateCell(item.id, config);
      }

   }

   /**
    * The filtered list keeps the favorite panels in the order of items.
    */
   private void rebuildVisible() {
      this.visibleItems.clear();
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         CellItem item = (CellItem)iterator.next();
         if(item.favorite) {
            this.visibleItems.add(item);
         }
      }

   }

   /**
    * Called by the timer handler and directly by start and startPolling. Each call re-arms the
    * timer, which replaces any tick already pending.
    */
   final void tick() {
      if(!this.stopped) {
         // A burst lasts remainingTicks ticks. When they run out the burst ends, except while
         // stopRequested is set, which keeps the fast rate going.
         if(this.repeating && this.remainingTicks > 0L) {
            --this.remainingTicks;
         } else if(this.repeating && !this.stopRequested) {
            this.repeating = false;
         }

         TimerHandler handler = this.timer;
         long delay;
         if(this.repeating) {
            delay = this.intervalMs;
         } else {
            delay = this.longIntervalMs;
         }

         handler.scheduleTick(delay);
         // Each tick takes one action: reload the panel list when there was none, use up a skip,
         // or poll the selected panel once its config is requested.
         if(this.noData && !this.skipNextTick) {
            this.reloadFromSource();
         } else if(this.skipNextTick) {
            this.skipNextTick = false;
         } else if(this.selectedItem != null && this.selectedItem.configRequested) {
            this.connection.requestPanelStatusOnce(this, this.selectedItem.id);
         }
      }

   }

   /**
    * Returns the item before the given one in the shown list, or the one after it when it is
    * first. It returns null when the item is the only one or is not in the list; items are matched
    * by identity.
    */
   public final CellItem getNeighbor(CellItem item) {
      List list = this.getVisibleList();
      Iterator iterator = list.iterator();

      while(iterator.hasNext()) {
         CellItem current = (CellItem)iterator.next();
         if(current == item) {
            int index = list.indexOf(current);
            if(index > 0) {
               item = (CellItem)list.get(index - 1);
            } else if(index < list.size() - 1) {
               item = (CellItem)list.get(index + 1);
            } else {
               item = null;
            }

            return item;
         }
      }

      item = null;
      return item;
   }

   /**
    * Like findItem, but searches the shown list, so with filtering on, non-favorite panels are not
    * found.
    */
   public final CellItem findVisibleItem(String panelId) {
      Iterator iterator = this.getVisibleList().iterator();

      CellItem item;
      do {
         if (!iterator.hasNext()) {
            item = null;
            break;
         }

         item = (CellItem)iterator.next();
      } while(!item.id.equalsIgnoreCase(panelId));

      return item;
   }

   /**
    * Clears the panels, the selection and the cell on the dial, whose panel is gone, but leaves
    * the timer untouched.
    */
   public final void reset() {
      this.selectedItem = null;
      this.activeCell = null;
      this.items.clear();
      this.visibleItems.clear();
   }

   /**
    * acos gives 0 to 180 degrees, and multiplying by direction gives the sign. With no active cell
    * the dial just follows the angle. With one, only presets 3 and 4 react, and other presets
    * leave dialAngle unchanged.
    */
   public final void onRotate(float cosine, float direction) {
      double angle = Math.acos((double)cosine) / 3.141592653589793D * 180.0D * (double)direction;
      double delta = angle % 360.0D - this.dialAngle % 360.0D;
      if(this.activeCell == null) {
         this.dialAngle = angle;
      } else {
         if(this.activeCell.preset != 4) {
            if(this.activeCell.preset != 3) {
               return;
            }
         }

         // The value range is spread over 80 degrees of dial rotation.
         double stepAngle = 80.0D / (double)((int)((this.activeCell.maximum - this.activeCell.minimum) / this.activeCell.step));
         // The cast truncates toward zero, so partial steps in either direction are not applied
         // yet.
         int steps = (int)(delta / stepAngle);
         if(steps != 0) {
            this.dialAngle += stepAngle * (double)steps;
            double previous = this.activeValue;
            this.activeValue += this.activeCell.step * (double)steps;
            // The value is clamped to the cell's range. A change under 1e-4 after clamping, as
            // when turning past either end, sends nothing.
            if(this.activeValue > this.activeCell.maximum) {
               this.activeValue = this.activeCell.maximum;
            }

            if(this.activeValue < this.activeCell.minimum) {
               this.activeValue = this.activeCell.minimum;
            }

            if(Math.abs(this.activeValue - previous) < 1.0E-4D) {
               return;
            }

            // Values are sent live only when the address type is 1. Otherwise the change
            // stays in activeValue until commitActiveValue.
            if(this.appState.getAddressType() != 1) {
               return;
            }

            switch(this.activeCell.preset) {
            case 3:
            case 4:
               this.activeCell.currentValue = this.activeValue;
               if(this.activeCell.currentValue > this.activeCell.maximum) {
                  this.activeCell.currentValue = this.activeCell.maximum;
               }

               if(this.activeCell.currentValue < this.activeCell.minimum) {
                  this.activeCell.currentValue = this.activeCell.minimum;
               }

               // The live send encodes with the cell's displayValue and passes true as the last
               // flag, while commitActiveValue passes false.
               String value = ValueCodec.encodeValue(this.activeCell.displayValue, this.activeCell.currentValue, this.activeCell.preset);
               this.connection.sendXEvent(this, this.activeCell.objectId, this.selectedItem.id, value, "HEX", true);
            default:
            }
         }

      }
   }

   @Override
   public final void onEvent(int event, Object ... args) {
      // For events 4, 8 and 16, args[0] is the panel id. For event 1 it is the panel array.
      switch(event) {
      case 1: {
         JSONArray panels = (JSONArray)args[0];
         // An empty list sets noData so later ticks keep retrying, and nothing is cached in that
         // case.
         if(panels.length() > 0) {
            this.noData = false;
            this.loadItems(panels);
            if(this.listener != null) {
               this.listener.onPanelsLoaded();
            }
         } else {
            this.noData = true;
            this.items.clear();
            this.visibleItems.clear();
            if(this.listener != null) {
               this.listener.onNoPanels();
            }
         }
         break;
      }
      case 4:
         this.updateCell((String)args[0], (JSONObject)args[1]);
         break;
      case 8: {
         String panelId = (String)args[0];
         JSONArray values = (JSONArray)args[1];
         CellItem item = this.findItem(panelId);
         // Values for a panel with no cells yet are dropped, and the panel is not marked valuesLoaded.
         // An entry missing a field is skipped.
         if(item != null && item.cells.size() != 0) {
            for(int index = 0; index < values.length(); ++index) {
               try {
                  JSONObject valueJson = values.getJSONObject(index);
                  String objectId = valueJson.getString("VeObjectId");
                  synchronized(item.cells) {
                     for(CellSetting cell : (List<CellSetting>)item.cells) {
                        if(cell.objectId.equalsIgnoreCase(objectId)) {
                           cell.iconIndex = valueJson.getString("IconIndex");
                           // Integer.decode reads decimal text or 0x-prefixed hex.
                           cell.displayValue = Integer.decode(valueJson.getString("DisplayValue"));
                           cell.displayValueString = valueJson.getString("DisplayValueString");
                           cell.displayType = valueJson.getString("DisplayType");
                           // Values of this display type arrive multiplied by ten; rescale the limits once.
                           if(!cell.scaled && (cell.displayValue & 0xe000) == 40960) {
                              // For example, a stored range of 0 to 300 with step 5 becomes 0 to
                              // 30 with step 0.5. The scaled flag prevents a second division on
                              // later updates.
                              cell.maximum /= 10.0D;
                              cell.minimum /= 10.0D;
                              cell.step /= 10.0D;
                              cell.scaled = true;
                           }
                        }
                     }
                  }
               } catch (JSONException e) {
                  ;
               }
            }

            item.valuesLoaded = true;
         }
         break;
      }
      case 16: {
         String panelId = (String)args[0];
         String objectId = (String)args[1];
         CellItem item = this.findItem(panelId);
         if(item != null) {
            CellSetting cell = findCell(objectId, item);
            if(cell != null) {
               // The acknowledged cell leaves its active state unless it is the cell on the dial,
               // which stays active until committed.
               if(cell != this.activeCell) {
                  cell.setActive(false);
               }

               if(this.listener != null) {
                  this.listener.onEventAcknowledged();
               }
            }
         }

         // An acknowledgement for the selected panel triggers a status refresh, but only while
         // busyState is 0.
         if(this.selectedItem != null && panelId.equalsIgnoreCase(this.selectedItem.id) && this.busyState == 0) {
            this.connection.requestPanelStatus(this, panelId, 100, false);
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Sets both polling rates, and the next re-arm uses them. A burst already running keeps its
    * tick count.
    */
   public final void setIntervalMs(long intervalMs) {
      this.intervalMs = intervalMs;
      this.longIntervalMs = 10L * intervalMs;
   }

   public final void setListener(PanelsListener listener) {
      this.listener = listener;
   }

   @Override
   public final void onSystemStatus(ApiResult result) {
   }

   /**
    * Marks the cell active and sends its value at once. Presets 0 and 1 send the fixed code
    * 0x4001, while other presets encode currentValue with displayValue. flag is passed to
    * sendXEvent unchanged.
    */
   public final void sendCellValue(CellItem item, CellSetting cell, boolean flag) {
      cell.setActive(true);
      String value;
      switch(cell.preset) {
      case 0:
      case 1:
         value = "0x4001";
         break;
      default:
         value = ValueCodec.encodeValue(cell.displayValue, cell.currentValue, cell.preset);
      }

      this.connection.sendXEvent(this, cell.objectId, item.id, value, "HEX", flag);
   }

   public final void setDataSource(MapCache dataSource) {
      this.dataSource = dataSource;
   }

   /**
    * A failed request of type 1 or 4 falls back to reloadFromSource, which tries the cached panel
    * array before asking the server again.
    */
   @Override
   public final void onRequestFailed(ServerRequest request) {
      if(request.getType() == 1 || request.getType() == 4) {
         this.reloadFromSource();
      }
   }

   /**
    * Any previous active cell is committed first, even if the new one is not taken. A new cell is
    * accepted only when the address type is 1, and null just leaves none active.
    */
   public final void setActiveCell(CellSetting cell) {
      if(this.activeCell != null) {
         this.commitActiveValue();
      }

      if(this.appState.getAddressType() == 1) {
         if(cell == null) {
            return;
         }

         this.activeCell = cell;
         this.activeCell.setActive(true);
         // Editing starts from the value decoded from displayValue, not from currentValue.
         this.activeValue = ValueCodec.decodeScaled(this.activeCell.displayValue);
      }

   }

   /**
    * The favourites list is rebuilt only when filtering turns on. Turning it off just points
    * getVisibleList back to the full list.
    */
   public final void setFiltered(boolean filtered) {
      if(!this.filtered && filtered) {
         this.rebuildVisible();
      }

      this.filtered = filtered;
   }

   /**
    * The next tick then only re-arms the timer, skipping both the reload and the poll.
    */
   public final void skipNext() {
      this.skipNextTick = true;
   }

   /**
    * Clears the favorite flag and refreshes the filtered list. The connection's stored favourites
    * are not changed here.
    */
   public final void hideItem(CellItem item) {
      item.favorite = false;
      this.rebuildVisible();
   }

   /**
    * Requests status only for a panel in the shown list, so with filtering on a non-favorite panel
    * is ignored.
    */
   public final void refreshCell(String panelId) {
      if(this.findVisibleItem(panelId) != null) {
         this.connection.requestPanelStatus(this, panelId, 0, true);
      }

   }

   /**
    * Starts a fast-polling burst of 30 seconds' worth of ticks; at the default 2000 ms that is 15
    * ticks. Without immediately, the new rate takes effect when the pending tick re-arms. On a
    * stopped controller the immediate tick does nothing.
    */
   public final void startPolling(boolean immediately) {
      this.repeating = true;
      this.remainingTicks = 30000L / this.intervalMs;
      if(immediately) {
         this.tick();
      }

   }

   /**
    * Returns the live list itself, so callers see later changes to it.
    */
   public final ArrayList getVisibleList() {
      ArrayList list;
      if(this.filtered) {
         list = this.visibleItems;
      } else {
         list = this.items;
      }

      return list;
   }

   public final void showItem(CellItem item) {
      item.favorite = true;
      this.rebuildVisible();
   }

   public final void setStopRequested(boolean stopRequested) {
      this.stopRequested = stopRequested;
   }

   /**
    * Uses the current connection's workWithFavorites setting as the filter, so a current
    * connection must exist.
    */
   public final void reloadItems() {
      this.loadItems(this.appState.getCurrent().workWithFavorites);
   }

   /**
    * Applies the stored favourites filter, then reloads the panel list from the cache or the
    * server.
    */
   private void loadItems(boolean filtered) {
      this.setFiltered(filtered);
      this.reloadFromSource();
   }

   /**
    * A newly selected panel whose config was already requested is polled once; otherwise its
    * config is loaded first. Selecting the same item again does nothing.
    */
   public final void setSelectedItem(CellItem item) {
      if(this.selectedItem == null || this.selectedItem != item) {
         this.selectedItem = item;
         if(item != null) {
            if(item.configRequested) {
               this.connection.requestPanelStatusOnce(this, item.id);
            } else {
               this.requestItem(item);
            }
         }
      }

   }

   /**
    * Returns the titles (descriptions) of the shown list, in list order.
    */
   public final String[] getVisibleNames() {
      ArrayList list;
      if(this.filtered) {
         list = this.visibleItems;
      } else {
         list = this.items;
      }

      String[] names = new String[list.size()];
      int index = 0;
      Iterator iterator = list.iterator();

      while(iterator.hasNext()) {
         names[index] = ((CellItem)iterator.next()).title;
         ++index;
      }

      return names;
   }

   /**
    * Reads the favorite flags on the full list rather than visibleItems, so the answer does not
    * depend on the filtered list being rebuilt.
    */
   public final boolean hasShownItems() {
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         if(((CellItem)iterator.next()).favorite) {
            return true;
         }
      }

      return false;
   }

   public final void stop() {
      this.stopped = true;
   }

   /**
    * Only a stopped controller restarts, so a second call does not begin another tick chain.
    */
   public final void start() {
      if(this.stopped) {
         this.stopped = false;
         this.tick();
      }

   }

   /**
    * Prefers the cached panel array and reports onPanelsLoaded at once. Only without a cache does
    * it ask the server, whose reply arrives through onEvent.
    */
   public final void reloadFromSource() {
      JSONArray panels = this.dataSource.loadConfigArray();
      if(panels != null) {
         this.noData = false;
         this.loadItems(panels);
         if(this.listener != null) {
            this.listener.onPanelsLoaded();
         }
      } else {
         this.connection.requestAllPanels(this);
      }

   }

   public final CellItem getSelectedItem() {
      return this.selectedItem;
   }

   /**
    * Ends editing: the cell leaves its active state. If the dial moved the value by more than
    * 1e-4, the value is stored and sent once with false as the last flag, which needs selectedItem
    * to be set.
    */
   public final void commitActiveValue() {
      if(this.activeCell != null) {
         this.activeCell.setActive(false);
         if(Math.abs(this.activeCell.currentValue - this.activeValue) > 1.0E-4D) {
            this.activeCell.currentValue = this.activeValue;
            String value = ValueCodec.encodeValue(this.activeCell.displayValue, this.activeCell.currentValue, this.activeCell.preset);
            this.connection.sendXEvent(this, this.activeCell.objectId, this.selectedItem.id, value, "HEX", false);
         }
      }

      this.activeCell = null;
   }
}
