/*
 * Base class for dimensions tied to a numbered dataset column. The id and its derived column label
 * are fixed at construction. Flatness and the distinct-value count are statistics filled in later
 * through their setters, and until those setters run they read as 0.0 and 0.
 */
package com.vallaren.ferromatikdata.dimensions;

import com.vallaren.ferromatikdata.Utils;

public abstract class DatasetDimension extends Dimension {

    private final int dimensionId;
    private final String excelColumnIndex;
    private double flatness;
    private int disctinctValuesAmount;

    protected DatasetDimension(int dimensionId) {
        this.dimensionId = dimensionId;
        // The label is computed once here from the final id, so it always matches getDimensionId.
        this.excelColumnIndex = Utils.convertToExcelColumnIndex(dimensionId);
    }

    public int getDimensionId() {
        return dimensionId;
    }

    public double getFlatness() {
        return flatness;
    }

    public void setFlatness(double flatness) {
        this.flatness = flatness;
    }


    public int getDisctinctValuesAmount() {
        return disctinctValuesAmount;
    }

    public void setDisctinctValuesAmount(int disctinctValuesAmount) {
        this.disctinctValuesAmount = disctinctValuesAmount;
    }

    public String getExcelColumnIndex() {
        return excelColumnIndex;
    }

    @Override
    public String toString() {
        return "DatasetDimension{" +
                "dimensionId=" + dimensionId +
                ", excelColumnIndex='" + excelColumnIndex + '\'' +
                ", flatness=" + flatness +
                ", disctinctValuesAmount=" + disctinctValuesAmount +
                "} " + super.toString();
    }
}
