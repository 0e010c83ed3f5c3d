package eu.evlavan.homer;

import java.util.Comparator;

/**
 * Orders panels by title, ignoring case; the owner is not used.
 */
final class ItemNameComparator implements Comparator {
   final DialController owner;

   ItemNameComparator(DialController owner) {
      this.owner = owner;
   }

   @Override
   public final int compare(Object first, Object second) {
      CellItem firstItem = (CellItem)first;
      CellItem secondItem = (CellItem)second;
      return firstItem.title.compareToIgnoreCase(secondItem.title);
   }
}
