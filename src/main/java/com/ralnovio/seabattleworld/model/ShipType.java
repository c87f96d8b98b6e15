/*
 * Five ship types, each holding an integer size from 5 down to 1.
 */
package com.ralnovio.seabattleworld.model;

public enum ShipType {

    AIRCRAFT_CARRIER(5),
    BATTLESHIP(4),
    SUBMARINE(3),
    DESTROYER(2),
    PATROL_BOAT(1);

    ShipType(int size){
        this.size = size;
    }
    private int size;
}
