package ralvaria;

/**
 * A rectangle split into rows by columns cells, numbered index = row * columns + column. Rows run
 * along x and columns along y.
 */
public final class GeoGridCell  {

  String code = "";
  String label = "";
  protected double pixelWidth = 0;
  protected double pixelHeight = 0;
  protected double xMin = 0;
  protected double xMax = 0;
  protected double yMin = 0;
  protected double yMax = 0;
  protected double xCenter = 0;
  protected double yCenter = 0;
  protected double xScale = 0;
  protected double yScale = 0;

  int lastRow = -1;
  int level = -1;
  int columns = 0;
  int rows = 0;
  
  /** Calculate centre x of geo cell */
  public final double cellCenterX ( int index ) {
      if (index < 0 || columns == 0) return xCenter;
	  // index/columns is integer division, giving the row. For example, with rows 4, columns 3 and
	  // index 7, row 2 gives xMax + (xMin-xMax) * 2.5/4.
	  double x = xMax + ( (xMin-xMax)* ((0.5+(index/columns))/rows));
	  return x;
  }
  
  /** Calculate centre y of geo cell */
  public final double cellCenterY( int index ) {
      if (index < 0 || rows == 0) return yCenter;
	  // index%columns gives the column. For index 7 and columns 3 that is column 1, so yMin +
	  // (yMax-yMin) * 1.5/3.
	  double y = yMin + ( (yMax-yMin)* ((0.5+(index%columns))/columns));
	  return y;
  }
  
  /** Index of the cell containing the point, or -1 when outside the grid */
  public final int cellIndexAt( double x, double y ) {
     if (x <= xMin || x >= xMax || y <= yMin || y >= yMax) return -1;
     return (int) ( ((x-xMax) / (xMin-xMax)) * rows) * columns + (int) ( ((y-yMin) / (yMax-yMin)) * columns); 
	} 

  public GeoGridCell ( double xMin, double yMin, double xMax, double yMax, int columns, int rows, int pixelWidth, int pixelHeight, int level, String code, String label )
  {
     this.xMin = xMin;
     this.xMax = xMax;
     this.yMin = yMin;
     this.yMax = yMax;
     xCenter = (this.xMin + this.xMax) / 2d;
     yCenter = (this.yMin + this.yMax) / 2d;
     this.rows = rows;
     this.columns = columns;
     this.pixelWidth = pixelWidth;
     this.pixelHeight = pixelHeight;
     this.level = level;
     xScale = ( (double) pixelWidth * (double) columns) / (yMax -  yMin); 
	 yScale = ( (double) pixelHeight * (double) rows) / (xMin - xMax); 
     this.code = code;
     this.label = label;
  }
  
  public final String toString() {
	  return label; 
  }
}
