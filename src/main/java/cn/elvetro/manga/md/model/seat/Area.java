package cn.elvetro.manga.md.model.seat;

/**
 * Area entry filled from the "areas" list by PlaceMap.parse.
 */
public class Area {
    public int id;
    public String name;

    public Area() {
    }
}
