/*
 * Orders cell settings by ascending cellIndex, the order a panel's cells are sorted into after
 * parsing. The owner reference is stored but not read here.
 */
package eu.evlavan.homer;

import java.util.Comparator;

final class CellIndexComparator implements Comparator {
   final DialController owner;

   CellIndexComparator(DialController owner) {
      this.owner = owner;
   }

   @Override
   public final int compare(Object first, Object second) {
      CellSetting firstCell = (CellSetting)first;
      CellSetting secondCell = (CellSetting)second;
      Long firstIndex = Long.valueOf(firstCell.cellIndex);
      Long secondIndex = Long.valueOf(secondCell.cellIndex);
      return firstIndex.compareTo(secondIndex);
   }
}
