package eu.evlavan.homer;

// Holds unit size of a tile grid for column calculations.
public final class LayoutSize {
   final ColumnLayout layout;
   /**
    * Pixel sizes; pickLayout always sets width and height equal.
    */
   public int unitWidth;
   public int unitHeight;

   public LayoutSize(ColumnLayout layout, int unitWidth, int unitHeight) {
      this.layout = layout;
      this.unitWidth = unitWidth;
      this.unitHeight = unitHeight;
   }
}
