/*
 * Two ship orientations, each holding an integer code, 0 or 1.
 */
package com.ralnovio.seabattleworld.model;

public enum Orientation {
    HORIZONTAL(0),VERTICAL(1);

    Orientation(int aValue){
        this.value = aValue;
    }
    private int value;
}
