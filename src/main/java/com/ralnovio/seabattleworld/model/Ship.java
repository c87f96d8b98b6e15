/*
 * Holds one ship's settable state: type, length, orientation, the 0–99 board index of its first
 * cell, and the ImageView that draws it. ShipBoard reads orientation, length and position to work
 * out the covered cells and rotations, and writes a new position and orientation back when it
 * rotates a ship. reveal makes the view visible and marks the ship sunk, so a view must be set
 * before reveal is called.
 */
package com.ralnovio.seabattleworld.model;

import android.view.View;
import android.widget.ImageView;

public class Ship {

    private ImageView view;

    private Orientation orientation;
    private ShipType type;
    private int length;
    private int position;
    private boolean sunk;

    /**
     * @return the view
     */
    public ImageView getView() {
        return view;
    }

    /**
     * @param p the position to set
     */
    public void setPosition(int p) {
        position = p;
    }

    /**
     * @param view the view to set
     */
    public void setView(ImageView view) {
        this.view = view;
    }

    public void setOrientation(Orientation o){
        this.orientation = o;
    }

    public void setType(ShipType t){
        this.type = t;
    }

    public int getPosition() {
        return position;
    }

    public void setLength(int l){
        this.length = l;
    }

    public Orientation getOrientation() {
        return orientation;
    }


    public int getLength() {
        return length;

    }

    public ShipType getType() {
        return type;
    }

    public void reveal() {
        view.setVisibility(View.VISIBLE);
        sunk = true;
    }
}
