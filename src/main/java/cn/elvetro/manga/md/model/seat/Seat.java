package cn.elvetro.manga.md.model.seat;

/**
 * One seat of a venue area (SeatMap.parse). status is -1 when the server sent none.
 */
public class Seat {
    public int id;
    public String name;
    public int price;
    public int x;
    public int y;
    public String row;
    public String col;
    public int status;
}
