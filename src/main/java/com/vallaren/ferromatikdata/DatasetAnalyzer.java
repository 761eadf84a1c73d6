/*
 * Classifies each column of a data frame by feeding the sign of consecutive differences through a
 * small state machine, and collects one DatasetDimension per column along with its flatness and
 * distinct-value count. A column that never changes becomes a ConstDimension. A column that keeps
 * rising or falling becomes a TrendingPhaseDimension, or a CycleDimension when it rises and has
 * the cycle id. A column that breaks its direction ends the walk early and becomes a
 * StatefulDimension. analyze() fills the collection that getDimensionsCollection() returns.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;
import com.vallaren.ferromatikdata.dimensions.ConstDimension;
import com.vallaren.ferromatikdata.dimensions.CycleDimension;
import com.vallaren.ferromatikdata.dimensions.DatasetDimension;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.dimensions.TrendingPhaseDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;

import java.util.Set;

public class DatasetAnalyzer {

  /**
   * Flatness strictly above this fraction counts as flat; a flatness exactly equal to it does not.
   */
  private static final double FLAT_DIMENSION_THRESHOLD = 0.5;

  /**
   * Marks startValue, originalIncrement and firstDropAfter as not yet recorded. A genuine value of
   * -1 also reads as not set in isSet.
   */
  private static final int NOT_SET_VALUE = -1;

  /**
   * FLAT_BEGINING lasts until the first change. A *_STOP state follows one reversal and a *_FLAT
   * state follows a zero step after a trend. NO_TREND stops the walk.
   */
  private enum States {FLAT_BEGINING, ASC, ASC_STOP, ASC_FLAT, DESC, DESC_STOP, DESC_FLAT, NO_TREND}
  private final DoubleDataFrame dataFrame;

  DimensionsCollection dimensionsCollection = new DimensionsCollection();

  public DatasetAnalyzer(DoubleDataFrame dataFrame) {
    this.dataFrame = dataFrame;
  }

  private boolean isSet(double value) {
    return Double.compare(NOT_SET_VALUE, value) != 0;
  }

  /**
   * Adds one dimension per column in index order. Calling it again appends to the same collection.
   */
  public void analyze() {
    for (int dimensionIndex = 0; dimensionIndex < dataFrame.getDimensionsAmount(); dimensionIndex++) {
      DatasetDimension dimension = createDimensionFor(dimensionIndex);
      Set<Double> distincts = dataFrame.findDistinctValuesForDimensionIndex(dimensionIndex);
      dimension.setDisctinctValuesAmount(distincts.size());
      dimensionsCollection.add(dimension);
    }
  }

  private DatasetDimension createDimensionFor(int dimensionIndex) {
    States state = States.FLAT_BEGINING;
    int flatPeriodCounter = 0;
    double startValue = NOT_SET_VALUE;
    double originalIncrement = NOT_SET_VALUE;
    int firstDropAfter = NOT_SET_VALUE;
    // Starts at 1 because each step compares a row with the one before it. With fewer than two
    // rows the loop never runs and the column becomes a ConstDimension.
    for (int i = 1; i < dataFrame.getSize(); i++) {
      double dif = dataFrame.getDataPointAt(i)[dimensionIndex] - dataFrame.getDataPointAt(i - 1)[dimensionIndex];
      int increment = Double.compare(dif, 0);
      switch (state) {
        case FLAT_BEGINING:
          if (!isSet(startValue)) {
            startValue = dataFrame.getDataPointAt(i - 1)[dimensionIndex];
          }
          // Counts every step taken from the flat start, including the first non-zero step that
          // leaves it.
          flatPeriodCounter++;

          if (increment == 0) {
            state = States.FLAT_BEGINING;
          } else if (increment > 0) {
            state = States.ASC;
            if (!isSet(originalIncrement)) {
              originalIncrement = dif;
            }
            if (!isSet(firstDropAfter)) {
              // firstDropAfter is the row index of the first change. Example: column 5,5,6,7 gives
              // startValue 5, originalIncrement 1 and firstDropAfter 2.
              firstDropAfter = i;
            }
          } else {
            state = States.DESC;
            if (!isSet(originalIncrement)) {
              originalIncrement = dif;
            }
            if (!isSet(firstDropAfter)) {
              firstDropAfter = i;
            }
          }
          break;
        case ASC:
          if (increment == 0) {
            state = States.ASC_FLAT;
          } else if (increment > 0) {
            state = States.ASC;
          } else {
            state = States.ASC_STOP;
          }
          break;
        // A zero step after a trend is counted as flat and then handled like ASC_STOP. A rise
        // returns to ASC, while a drop right after a flat step or after another drop ends the walk
        // as NO_TREND.
        case ASC_FLAT:
          flatPeriodCounter++;
        // no break here
        case ASC_STOP:
          if (increment == 0) {
            state = States.ASC_FLAT;
          } else if (increment > 0) {
            state = States.ASC;
          } else {
            state = States.NO_TREND;
          }
          break;
        case DESC:
          if (increment == 0) {
            state = States.DESC_FLAT;
          } else if (increment > 0) {
            state = States.DESC_STOP;
          } else {
            state = States.DESC;
          }
          break;
        case DESC_FLAT:
          flatPeriodCounter++;
        // no break here
        case DESC_STOP:
          if (increment == 0) {
            state = States.DESC_FLAT;
          } else if (increment > 0) {
            state = States.NO_TREND;
          } else {
            state = States.DESC;
          }
          break;
        default:
          break;
      }
      if (state == States.NO_TREND) {
        break;
      }
    }
    // Example: column 5,5,6,7 counts 2 flat steps over 4 rows, giving flatness 0.5, which is not
    // above the threshold.
    double flatness = (double) flatPeriodCounter / dataFrame.getSize();
    boolean isFlatDimension = Double.compare(flatness, FLAT_DIMENSION_THRESHOLD) > 0;
    int dimensionId = dataFrame.getIdForDimension(dimensionIndex);
    final String excelColumnId = Utils.convertToExcelColumnIndex(dimensionId);

    DatasetDimension dimension;
    if (state == States.NO_TREND) {
      dimension = new StatefulDimension(dimensionId);
    } else if (state == States.ASC || state == States.ASC_FLAT || state == States.ASC_STOP) {
      //stands for ascending dimension
      if (dimensionId == FerromatikMetaData.CYCLE_DIMENSION_ID) {
        dimension = new CycleDimension(dimensionId, startValue, firstDropAfter, originalIncrement);
      } else {
        dimension = new TrendingPhaseDimension(dimensionId, startValue, firstDropAfter, originalIncrement);
      }
    } else if (state == States.DESC || state == States.DESC_FLAT || state == States.DESC_STOP) {
      //stands for descending dimension
      dimension = new TrendingPhaseDimension(dimensionId, startValue, firstDropAfter, originalIncrement);
    } else if (state == States.FLAT_BEGINING) {
      //stands for constant dimension
      dimension = new ConstDimension(dimensionId);
    } else {
      throw new IllegalStateException(String.format("dimension %d (id %d[%s]) state is not recognised ",
          dimensionIndex, dimensionId, excelColumnId));
    }
    dimension.setFlatness(flatness);
    return dimension;
  }

  public DimensionsCollection getDimensionsCollection() {
    return dimensionsCollection;
  }
}
