/*
 * Addresses one item in a sectioned list by a section index and a cell index; both fields are
 * public and writable after creation, and the class is Serializable so instances can go through
 * Java serialization.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.io.Serializable;

public class OZFListIndexData implements Serializable{
    public int sectionIndex;
    public int cellIndex;

    public static OZFListIndexData createInstanceWithSectionIndexAndCellIndex(int sectionIndex, int cellIndex){
        OZFListIndexData instance = new OZFListIndexData(sectionIndex, cellIndex);

        return instance;
    }

    private OZFListIndexData(int sectionIndex, int cellIndex){
        this.sectionIndex = sectionIndex;
        this.cellIndex = cellIndex;
    }
}
