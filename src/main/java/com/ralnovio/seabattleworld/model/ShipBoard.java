/*
 * Encodes a 10x10 board as a string read row by row, index = row*10 + column. '0' marks empty
 * water, the digits 1–5 mark unhit ship cells, the letters A, B, S, D, P mark hit cells of each
 * ship type, and '-' marks a missed shot. Static helpers convert between indexes and zero-based
 * rows and columns, list the cells a Ship covers, and test placement and rotation against a list
 * of taken cells. Others rebuild Ship objects from a board string and apply or count shots. Shots
 * return a new string, so callers must keep the returned board. An instance only wraps one board
 * string for one-based lookups.
 */
package com.ralnovio.seabattleworld.model;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.utils.DrawableCache;

import java.util.ArrayList;

public class ShipBoard
{

    /**
     * Converts a one-based row and column (1–10) to a zero-based index, and any coordinate outside
     * 1–10 gives -1. Example: row 3, column 4 gives (2*10) + 3 = 23.
     */
    public static int oneBasedIndex(int row, int column){
        if((row < 1 || row > 10)|| (column < 1 || column > 10)) return -1;

        int result = (((row - 1)*10) + (column -1));
        if(result > 99 || result < 0)
        {
            return -1;
        }
        return result;

    }

    /**
     * Returns the zero-based row of an index by testing each band of ten, so 47 falls in 40–49 and
     * gives 4. Indexes above 99 give -1, while any negative index takes the first branch and gives
     * 0.
     */
    public static int row(int position){

        if(position < 10 )
        {
            return 0;
        }
        else if(position>= 10 && position <= 19)
        {
            return 1;
        }
        else if(position>= 20 && position <= 29)
        {
            return 2;
        }
        else if(position>= 30 && position <= 39)
        {
            return 3;
        }
        else if(position>= 40 && position <= 49)
        {
            return 4;
        }
        else if(position>= 50 && position <= 59)
        {
            return 5;
        }
        else if(position>= 60 && position <= 69)
        {
            return 6;
        }
        else if(position>= 70 && position <= 79)
        {
            return 7;
        }
        else if(position>= 80 && position <= 89)
        {
            return 8;
        }
        else if(position>= 90 && position <= 99)
        {
            return 9;
        }
        return -1;
    }
    /**
     * Finds the zero-based column by trying each column i and checking whether the index equals i
     * plus a multiple of ten from 0 to 90. Index 47 matches 40 + 7 and gives 7, and any index
     * outside 0–99 gives -1.
     */
    public static int column(int position){

        for(int i=0;i<10;i++)
        {
            if(position == (0 + i) || position == (10 + i) || position == (20 + i) || position == (30 + i) || position == (40 + i) ||
                    position == (50 +i) ||  position == (60 + i) || position == (70 +i) || position == (80 + i) || position == (90 + i) )
            {
                return i;
            }
        }
        return -1;

    }

    /**
     * Zero-based row and column to index with no range check, so callers must validate the
     * coordinates first, as canRotate does before calling it.
     */
    public static int toIndex(int row, int column){
        return (row*10)+ column;
    }




    /**
     * Zero-based conversion that returns -1 when a coordinate is below 0 or above 10. rotate
     * stores its result as the ship's new position.
     */
    public static int checkedIndex(int row, int column){
        if((row < 0 || row > 10)|| (column < 0 || column > 10)) return -1;
        return(( row*10) + column);
    }

    /**
     * Chooses the layout from the ship's stored start. Any orientation other than HORIZONTAL, null
     * included, takes the vertical layout.
     */
    public static ArrayList<Integer> shipCells(Ship ship){
        return (ship.getOrientation() == Orientation.HORIZONTAL) ? horizontalCells(ship, ship.getPosition()) : verticalCells(ship, ship.getPosition());
    }

    /**
     * Same choice as shipCells but for a candidate start, so a move can be tested before the
     * ship's position is changed.
     */
    public static ArrayList<Integer> shipCellsAt(Ship ship, int position){
        if(ship.getOrientation() == Orientation.HORIZONTAL)
        {
            return horizontalCells(ship, position);
        }
        return verticalCells(ship, position);
    }

    /**
     * Checks that the ship fits on the grid at this start with its current orientation, and that
     * none of its cells appear in negate, the cells already taken. Example: a horizontal length-4
     * ship at 37 has column 7, and 7 + 4 = 11 > 10, so it is refused before its cells would wrap
     * into row 4.
     */
    public static boolean canPlaceAt(Ship ship, int position, ArrayList<Integer> negate){
        int row = row(position);
        int col = column(position);
        // Orientation must be set, because switching on a null enum throws NullPointerException.
        switch (ship.getOrientation())
        {
            case HORIZONTAL:
                if(col + ship.getLength() > 10 ) return false;
                if(row + 1 > 10) return false;
                break;
            case VERTICAL:
                if(row + ship.getLength() > 10) return false;
                if(col + 1 > 10) return false;
                break;
            default:
                break;
        }
        // Integer values are compared with equals, so they match by value and not by identity. The
        // work grows with ship length times the size of negate.
        for(Integer i : shipCellsAt(ship, position))
        {
            for(Integer a : negate)
            {
                if(a.equals(i))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests the same pivot that rotate applies, without changing the ship. It shifts the start by
     * an offset on both axes so that the ship turns around a cell near its middle, checks that the
     * new span stays on the grid, and then refuses it if any new cell is in negate.
     */
    public static boolean canRotate(Ship ship, ArrayList<Integer> negate){
        int offset = 0;
        ArrayList<Integer> rotatedShipCells         = null;


        if(ship.getOrientation() == Orientation.HORIZONTAL)
        {
            // The offset is 2 for length 5, 1 for lengths 4 and 3, and 0 otherwise, so a length-2
            // ship turns around its first cell.
            int l = ship.getLength();
            if(l == 5)
            {
                offset = 2;
            }
            else if(l == 4)
            {
                offset = 1;
            }
            else if(l == 3)
            {
                offset = 1;
            }
            int row = row(ship.getPosition());
            int col = column(ship.getPosition());
            // Horizontal to vertical moves the start right and up by the offset. Example: length 5
            // at 42 (row 4, column 2) starts at row 2, column 4 and covers 24, 34, 44, 54, 64,
            // crossing the old row at 44, its middle cell.
            col += offset;
            row -= offset;
            if(row < 0) return false;
            if(row + ship.getLength() > 10) return false;
            if(col < 0) return false;
            if(col + 1 > 10) return false;
            rotatedShipCells = verticalCells(ship, toIndex(row, col));
        }
        else
        {
            int l = ship.getLength();
            if(l == 5)
            {
                offset = 2;
            }
            else if(l == 4)
            {
                offset = 1;
            }
            else if(l == 3)
            {
                offset = 1;
            }
            int row = row(ship.getPosition());
            int col = column(ship.getPosition());
            // Vertical to horizontal is the inverse shift, left and down by the offset, so two
            // rotations that both fit return the ship to its first start.
            col -= offset;
            row += offset;
            if(col < 0) return false;
            if(col + ship.getLength() > 10) return false;
            if(row < 0) return false;
            if(row + 1 > 10) return false;
            rotatedShipCells = horizontalCells(ship, toIndex(row, col));
        }
        // The pivot cell lies in both layouts, so a negate list that holds this ship's own current
        // cells always refuses the rotation.
        for(Integer i : rotatedShipCells)
        {
            for(Integer a : negate)
            {
                if(a.equals(i))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the cell at a one-based row and column of this board, giving -1 for coordinates
     * outside 1–10. Integer.parseInt throws NumberFormatException on a letter or a '-' cell, so
     * only digit cells give a value.
     */
    public int valueAt(int row, int column) {
        if((row < 1 || row > 10)|| (column < 1 || column > 10)) return -1;
        int index = (( (row - 1)*10) + (column - 1));
        if(index > 99 || index < 0)return -1;
        return Integer.parseInt(board.substring(index, index + 1));
    }

    /**
     * Rebuilds at most one Ship per type, in the order carrier, battleship, submarine, destroyer,
     * patrol boat. For each type it scans for the first cell of that type in reading order, which
     * is the ship's top-left start. Each ship gets a new ImageView tagged with that start index. A
     * type absent from the board adds no Ship, so the list can hold fewer than five.
     */
    public static ArrayList<Ship> parseShips(Context context, String board) {
        ArrayList<Ship> ships = new ArrayList<Ship>();
        // Aircraft carrier
        for(int i=0; i<100;)
        {
            // i only advances in the else branch, and the break ends the scan at the first match.
            String cell = board.substring(i,i+1);
            // Both the unhit digit and its hit letter match, so a partly hit or fully hit ship is
            // still rebuilt at its original start.
            if(cell.equals(CARRIER_CELL) || cell.equals(CARRIER_HIT))
            {
                Ship ship = new Ship();
                ship.setType(ShipType.AIRCRAFT_CARRIER);
                ship.setPosition(i);
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                iv.setTag(i);
                iv.setImageDrawable(DrawableCache.getInstance().getDrawable(context, "ship_5"));
                ship.setView(iv);
                // Index i + 1 is the cell to the right. A horizontal ship continues there with the
                // same type, while a vertical ship does not, which is how the two layouts are told
                // apart.
                String a = board.substring(i + 1,i + 2);
                if(a.equals(CARRIER_CELL) || a.equals(CARRIER_HIT))
                {
                    ship.setOrientation(Orientation.HORIZONTAL);
                }
                else
                {
                    ship.setOrientation(Orientation.VERTICAL);
                }
                ships.add(ship);// add ship
                break;
            }
            else i++;
        }
        // Battleship
        for(int i=0; i<100;)
        {
            String cell = board.substring(i,i+1);
            if(cell.equals(BATTLESHIP_CELL) || cell.equals(BATTLESHIP_HIT))
            {
                Ship ship = new Ship();
                ship.setType(ShipType.BATTLESHIP);
                ship.setPosition(i);
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                iv.setTag(i);
                iv.setImageDrawable(DrawableCache.getInstance().getDrawable(context, "ship_4"));
                ship.setView(iv);
                String a = board.substring(i + 1,i + 2);
                if(a.equals(BATTLESHIP_CELL) || a.equals(BATTLESHIP_HIT))
                {
                    ship.setOrientation(Orientation.HORIZONTAL);
                }
                else
                {
                    ship.setOrientation(Orientation.VERTICAL);
                }
                ships.add(ship);// add ship
                break;
            }
            else i++;
        }
        // Submarine
        for(int i=0; i<100;)
        {
            String cell = board.substring(i,i+1);
            if(cell.equals(SUBMARINE_CELL) || cell.equals(SUBMARINE_HIT) )
            {
                Ship ship = new Ship();
                ship.setType(ShipType.SUBMARINE);
                ship.setPosition(i);
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                iv.setTag(i);
                iv.setImageDrawable(DrawableCache.getInstance().getDrawable(context, "ship_3"));
                ship.setView(iv);
                String a = board.substring(i + 1,i + 2);
                if(a.equals(SUBMARINE_CELL) || a.equals(SUBMARINE_HIT))
                {
                    ship.setOrientation(Orientation.HORIZONTAL);
                }
                else
                {
                    ship.setOrientation(Orientation.VERTICAL);
                }
                ships.add(ship);// add ship
                break;
            }
            else i++;
        }
        // Destroyer
        for(int i=0; i<100;)
        {
            String cell = board.substring(i,i+1);
            if(cell.equals(DESTROYER_CELL) || cell.equals(DESTROYER_HIT))
            {
                Ship ship = new Ship();
                ship.setType(ShipType.DESTROYER);
                ship.setPosition(i);
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                iv.setTag(i);
                iv.setImageDrawable(DrawableCache.getInstance().getDrawable(context, "ship_3"));
                ship.setView(iv);
                String a = board.substring(i + 1,i + 2);
                if(a.equals(DESTROYER_CELL) || a.equals(DESTROYER_HIT))
                {
                    ship.setOrientation(Orientation.HORIZONTAL);
                }
                else
                {
                    ship.setOrientation(Orientation.VERTICAL);
                }
                ships.add(ship);// add ship
                break;
            }
            else i++;
        }
        // Patrol boat
        for(int i=0; i<100;)
        {
            String cell = board.substring(i,i+1);
            if(cell.equals(PATROL_CELL) || cell.equals(PATROL_HIT))
            {
                Ship ship = new Ship();
                ship.setType(ShipType.PATROL_BOAT);
                ship.setPosition(i);
                String a = board.substring(i + 1,i + 2);
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                iv.setTag(i);
                iv.setImageDrawable(DrawableCache.getInstance().getDrawable(context, "ship_2"));
                ship.setView(iv);
                if(a.equals(PATROL_CELL) || a.equals(PATROL_HIT))
                {
                    ship.setOrientation(Orientation.HORIZONTAL);
                }
                else
                {
                    ship.setOrientation(Orientation.VERTICAL);
                }
                ships.add(ship);// add ship
                break;
            }
            else i++;
        }
        return ships;
    }

    /**
     * Returns a new board string with the shot at the given position recorded, leaving the input
     * string unchanged. A cell that is already '-' or a hit letter returns the same board, so a
     * repeated shot changes nothing.
     */
    public static String markHit(String board, int position){
        // c holds a char code in an int and is cast back to char at the call to withCharAt.
        int c = 0;
        String cell = board.substring(position,position + 1);
        if(cell.equals(EMPTY_CELL))//0 to -
        {
            c = WATER_CHAR;
        }
        else if(cell.equals(CARRIER_CELL))//5 to A
        {
            c = CARRIER_HIT_CHAR;
        }
        else if(cell.equals(BATTLESHIP_CELL))//4 to B
        {
            c = BATTLESHIP_HIT_CHAR;
        }
        else if(cell.equals(SUBMARINE_CELL))//3 to S
        {
            c = SUBMARINE_HIT_CHAR;
        }
        else if(cell.equals(DESTROYER_CELL))//2 to D
        {
            c = DESTROYER_HIT_CHAR;
        }
        else if(cell.equals(PATROL_CELL))//1 to P
        {
            c = PATROL_HIT_CHAR;
        }
        else return board;
        return withCharAt(board, position, (char)c);
    }

    /**
     * Lists the indexes holding a hit letter or '0'. Unhit ship digits and '-' cells are left out.
     */
    public static ArrayList<Integer> waterCells(String board) {
        ArrayList<Integer> cells = new ArrayList<Integer>();
        for(int i=0; i<100; i++)
        {
            String c = board.substring(i, i+1);
            if(c == null || c.equals(CARRIER_HIT) || c.equals(BATTLESHIP_HIT)
                    || c.equals(DESTROYER_HIT) || c.equals(SUBMARINE_HIT) || c.equals(PATROL_HIT)
                    || c.equals(EMPTY_CELL)
                    )
            {
                cells.add(i);
            }
        }
        return cells;
    }

    /**
     * Counts '0' cells among the first 100 characters. markHit turns a shot '0' into '-', so the
     * count falls with each miss.
     */
    public static int countEmpty(String board) {
        int count = 0;
        for(int i=0; i<100; i++)
        {
            if(board.substring(i, i+1).equals(EMPTY_CELL))count = count + 1;
        }
        return count;
    }

    /**
     * Counts the cells holding any hit letter, while '0', '-' and digits are not counted. On a
     * full fleet this reaches 17 once every ship cell is hit.
     */
    public static int countNonShip(String board) {
        int count = 0;
        for(int i=0; i<100; i++)
        {
            String c = board.substring(i, i+1);
            if(c == null || c.equals(CARRIER_HIT) || c.equals(BATTLESHIP_HIT)
                    || c.equals(DESTROYER_HIT) || c.equals(SUBMARINE_HIT) || c.equals(PATROL_HIT)
                    )
            {
                count = count + 1;
            }
        }
        return count;
    }

    /**
     * Lists the indexes still holding a digit 0–5, which are cells markHit has not yet changed.
     * '-' cells and hit letters are excluded.
     */
    public static ArrayList<Integer> numericCells(String board) {
        ArrayList<Integer> cells = new ArrayList<Integer>();
        for(int i=0; i<100; i++)
        {
            String c = board.substring(i, i+1);
            if(c == null || c.equals(CARRIER_CELL) || c.equals(BATTLESHIP_CELL)
                    || c.equals(DESTROYER_CELL) || c.equals(SUBMARINE_CELL) || c.equals(PATROL_CELL) || c.equals(EMPTY_CELL)
                    )
            {
                cells.add(i);
            }
        }
        return cells;
    }

    /**
     * Lists, as IntValue wrappers, every index that holds neither a hit letter nor '-'. Unlike
     * numericCells, a character outside the known set also counts here.
     */
    public static ArrayList<IntValue> unknownCells(Context context, String board) {
        ArrayList<IntValue> cells = new ArrayList<IntValue>();
        for(int i = 0; i<100; i++)
        {
            String c = board.substring(i,  i+1);
            if(!(c.equals(CARRIER_HIT) || c.equals(BATTLESHIP_HIT) || c.equals(DESTROYER_HIT) || c.equals(PATROL_HIT) || c.equals(SUBMARINE_HIT) || c.equals(WATER)))
            {
                cells.add(new IntValue(i));
            }
        }
        return cells;
    }

    /**
     * Counts how often the one-character string find occurs in the first 100 characters of in, and
     * a longer find never matches. countToken does the same with its arguments in the opposite
     * order.
     */
    public static int countIn(String find, String in) {
        int num = 0;
        for(int i=0; i<100; i++)
        {
            if(in.substring(i, i+1).equals(find))
            {
                num = num + 1;
            }
        }
        return num;
    }

    /**
     * A ship counts as complete when its hit letter appears as many times as its length, for
     * example five 'A' cells for the carrier.
     */
    public static boolean isCarrierComplete(String board) {
        return (countIn(CARRIER_HIT, board) == CARRIER_LENGTH);
    }

    public static boolean isSubmarineComplete(String board) {
        return (countIn(SUBMARINE_HIT,board) == SUBMARINE_SIZE);
    }

    public static boolean isBattleshipComplete(String board) {
        return (countIn(BATTLESHIP_HIT, board) == BATTLESHIP_LENGTH);
    }

    public static boolean isDestroyerComplete(String board) {
        return (countIn(DESTROYER_HIT, board) == DESTROYER_SIZE);
    }

    public static boolean isPatrolComplete(String board) {
        return (countIn(PATROL_HIT, board) == PATROL_SIZE);
    }

    // Rotate
    public static void rotate(Ship ship){
        // Applies the same pivot as canRotate, flipping the orientation and shifting the start by
        // the length-based offset, but with no grid or overlap check, so canRotate should be
        // tested first. Example: a vertical length-3 ship at 24 (row 2, column 4) becomes
        // horizontal at row 3, column 3, index 33, and covers 33–35 around the old middle cell 34.
        int offset = 0;
        int l = ship.getLength();
        if(l == 5)
        {
            offset = 2;
        }
        else if(l == 4)
        {
            offset = 1;
        }
        else if(l == 3)
        {
            offset = 1;
        }
        // Row and column are read before the orientation is flipped, because the direction of the
        // shift depends on the old orientation.
        int row = row(ship.getPosition());
        int col = column(ship.getPosition());
        if(ship.getOrientation() == Orientation.HORIZONTAL)
        {
            ship.setOrientation(Orientation.VERTICAL);
            col += offset;
            row -= offset;
        }
        else
        {
            ship.setOrientation(Orientation.HORIZONTAL);
            col -= offset;
            row += offset;
        }
        ship.setPosition(checkedIndex(row, col));
    }

    /**
     * Counts hit letters, not ship digits, and is true only when exactly TOTAL_SHIP_CELLS cells,
     * 17, have been hit.
     */
    public static boolean isFullyPlaced(String board) {
        int c = 0;
        for(int i = 0; i < 100; i++)
        {
            String cell = board.substring(i, i + 1);
            if(cell.equals(CARRIER_HIT) || cell.equals(BATTLESHIP_HIT) || cell.equals(DESTROYER_HIT)
                    || cell.equals(PATROL_HIT) || cell.equals(SUBMARINE_HIT))
            {
                c++;
            }
        }
        return (c == TOTAL_SHIP_CELLS);
    }

    public String getBoard() {
        return board;
    }

    /**
     * Final, so an instance never changes. The static helpers take board strings and return new
     * ones instead.
     */
    private final String board;

    public ShipBoard(String b){
        board = b;
    }





    /**
     * Lists consecutive indexes from the start, one per unit of length, with no wrap check, so
     * canPlaceAt and canRotate bound the column first. Example: length 3 at 47 gives 47, 48, 49.
     */
    public static ArrayList<Integer> horizontalCells(Ship ship, int position) {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for(int i = position; i < position +ship.getLength(); i++)
        {
            positions.add(i);
        }
        return positions;
    }

    public static int countToken(String board,String token){
        int count = 0;
        for(int i=0;i<100;i++){
            String aT = board.substring(i,i+1);
            if(aT.equals(token)){
                count ++;
            }
        }
        return count;
    }
    /**
     * Steps down one row (10) per cell, so length 4 at 23 gives 23, 33, 43, 53. There is no bounds
     * check, so callers check the row span first.
     */
    public static ArrayList<Integer> verticalCells(Ship ship, int position) {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for(int i = 0; i < ship.getLength(); i++)
        {
            positions.add(position + (i * 10));
        }
        return positions;
    }
    /**
     * Plain int division that truncates toward zero, and a y of 0 throws ArithmeticException.
     */
    public static int divide(int x, int y){
        return x/y;
    }
    /**
     * Same integer division as divide.
     */
    public static int quotient(int x, int y){
        return x/y;
    }
    // 0: no ship cell, 1: ship not yet fully hit, 2: a shot here hits the last cell of that ship
    public static int checkShipCell(String board, int index) {
        // Only a cell still holding a ship digit yields 1 or 2. A cell already hit, or a '-' cell,
        // yields 0. Read on the board before the shot is marked.
        String c = board.substring(index,index + 1);
        int valg = 0;
        if(c.equals(CARRIER_CELL))
        {
            // Counts this type's hits already on the board and adds one for this shot, and a total
            // equal to the length means this shot sinks the ship. Example: with four 'A' cells,
            // shooting a '5' gives 4 + 1 = 5, so the result is 2.
            if(countToken(board,CARRIER_HIT) + 1 == CARRIER_LENGTH){
                valg = 2;
            }else{
                valg = 1;
            }
        }
        else if(c.equals(BATTLESHIP_CELL))
        {
            if(countToken(board,BATTLESHIP_HIT) + 1 == BATTLESHIP_LENGTH){
                valg = 2;
            }else{
                valg = 1;
            }
        }
        else if(c.equals(SUBMARINE_CELL))
        {
            if(countToken(board,SUBMARINE_HIT) + 1 == SUBMARINE_SIZE){
                valg = 2;
            }else{
                valg = 1;
            }
        }
        else if(c.equals(DESTROYER_CELL))
        {
            if(countToken(board,DESTROYER_HIT) + 1 == DESTROYER_SIZE){
                valg = 2;
            }else{
                valg = 1;
            }
        }
        else if(c.equals(PATROL_CELL))
        {
            if(countToken(board,PATROL_HIT) + 1 == PATROL_SIZE){
                valg = 2;
            }else{
                valg = 1;
            }
        }

        return valg;
    }
    /**
     * Copies the string into a char array, replaces one char and builds a new string, leaving s
     * unchanged. Unboxing a null ch throws NullPointerException, and an index outside the string
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String withCharAt(String s, int index,Character ch){
        char[] c = s.toCharArray();
        c[index] = ch;
        return String.copyValueOf(c);
    }

    /**
     * Ship lengths used by the completion checks and checkShipCell. They sum to 5 + 4 + 3 + 3 + 2
     * = 17, which is TOTAL_SHIP_CELLS.
     */
    public static  final int CARRIER_LENGTH = 5;       // Carrier 5
    public static  final int BATTLESHIP_LENGTH = 4;    // BattleShip 4
    public static  final int SUBMARINE_SIZE = 3;       // Submarine 3
    public static  final int DESTROYER_SIZE = 3;       // Destroyer 3
    public static  final int PATROL_SIZE = 2;          // Patrol 2

    public static  final int TOTAL_SHIP_CELLS = 17;    // Full ship placed out of 100

    /**
     * One-character strings compared with substring(i, i + 1) results. The digit marks the type
     * and not the length: the destroyer is '2' but three cells long, and the patrol boat is '1'
     * but two cells long.
     */
    public static  final String EMPTY_CELL = "0";      // 0
    public static  final String CARRIER_CELL = "5";    // 5
    public static  final String BATTLESHIP_CELL = "4"; // 4
    public static  final String SUBMARINE_CELL = "3";  // 3
    public static  final String DESTROYER_CELL = "2";  // 2
    public static  final String PATROL_CELL = "1";     // 1

    public static  final char CARRIER_CELL_CHAR = '5';    // 5
    public static  final char BATTLESHIP_CELL_CHAR = '4';    // 4
    public static  final char SUBMARINE_CELL_CHAR = '3';    // 3
    public static  final char DESTROYER_CELL_CHAR = '2';    // 2
    public static  final char PATROL_CELL_CHAR = '1';    // 1
    /**
     * Written by markHit when a shot lands on an empty cell, and equal to WATER.
     */
    public static  final char WATER_CHAR = '-';



    /**
     * Each type has its own hit letter, so hit cells keep their type, which lets countIn and
     * checkShipCell count the hits on each ship.
     */
    public static  final String CARRIER_HIT = "A";
    public static  final String BATTLESHIP_HIT = "B";
    public static  final String SUBMARINE_HIT = "S";
    public static  final String DESTROYER_HIT = "D";
    public static  final String PATROL_HIT = "P";
    public static  final String WATER ="-";

    public static  final char CARRIER_HIT_CHAR = 'A';
    public static  final char BATTLESHIP_HIT_CHAR = 'B';
    public static  final char SUBMARINE_HIT_CHAR = 'S';
    public static  final char DESTROYER_HIT_CHAR = 'D';
    public static  final char PATROL_HIT_CHAR = 'P';
    public static  final int HIT_COUNT_0 = 0;
    public static  final int HIT_COUNT_1 = 1;
    public static  final int HIT_COUNT_2 = 2;
    public static  final int HIT_COUNT_3 = 3;
}
