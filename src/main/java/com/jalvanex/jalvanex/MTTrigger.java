package com.jalvanex.jalvanex;

/**
 * One trigger of a site's triggers.txt, numbered from 1 in that file. Result is the trigger's
 * current state and Updated the epoch ms of its last change.
 */
public class MTTrigger {
    private int index;
    private String id = "";
    private String name = "";
    private String description = "";
    private boolean result = false;
    private long updated = 0;

    public MTTrigger(int index) {
        this.index = index;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
