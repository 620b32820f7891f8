/*
 * Holds two values of independent generic types in public, mutable fields, and renders them as one
 * labelled string.
 */
package com.jaldelor.hookt.util;

public class DataPair <First,Second> {
    public First first;
    public Second second;
    
    public DataPair(First data1, Second data2) {
        this.first = data1;
        this.second = data2;
    }
    
    @Override public String toString() {
        // Null fields print as the word null, so a pair of 1 and null gives "[first]: 1
        // [second]:null".
        String retStr = "[first]: ";
        if (first != null) {
            retStr += first.toString();
        } else {
            retStr += "null";
        }
        retStr += " [second]:";
        if (second != null) {
            retStr += second.toString();
        } else {
            retStr += "null";
        }
        return retStr;
    }

}
