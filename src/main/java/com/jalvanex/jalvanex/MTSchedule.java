package com.jalvanex.jalvanex;

/**
 * A time slot of a notification group: the days it covers, as the digits of the days (0 is
 * Monday), and its start and end in minutes of the day.
 */
public class MTSchedule {
    private int index;
    private int siteId;
    private String id = "";
    private String name = "";
    private String days = "";
    private int start = 0;
    private int end = 24 * 60;

    public MTSchedule(int index, int siteId) {
        this.index = index;
        this.siteId = siteId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
