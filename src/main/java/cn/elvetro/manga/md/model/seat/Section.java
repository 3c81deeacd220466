/*
 * Groups a section id and name with that section's Seat entries.
 */
package cn.elvetro.manga.md.model.seat;

public class Section {
    public int id;
    public String name;
    public Seat[] seats;

    public Section() {
    }
}
