/*
 * Holds one block's display settings as plain fields. Strings default to empty rather than null,
 * so any getter can be read before its setter has run.
 */
package com.jalvanex.jalvanex;

/**
 * One page block of a site, numbered from 1 in the site settings. Index is its position in the
 * left menu, -1 while it has none.
 */
public class Block {
    /**
     * Fixed by the constructor; it is the only field without a setter.
     */
    private int id;
    /**
     * Thanks to the empty-string defaults, a block whose settings leave out a key still returns a
     * non-null value from every string getter.
     */
    private String title = "";
    private String name = "";
    private String icon = "";
    private String design = "";
    private String design2 = "";
    private String designFont = "";
    private String designFont2 = "";
    /**
     * Starts false, so a new block is not flagged to show until setShow(true) is called.
     */
    private boolean show = false;
    private int index = -1;

    public Block(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDesign() {
        return design;
    }

    public void setDesign(String design) {
        this.design = design;
    }

    public String getDesign2() {
        return design2;
    }

    public void setDesign2(String design2) {
        this.design2 = design2;
    }

    public String getDesignFont() {
        return designFont;
    }

    public void setDesignFont(String designFont) {
        this.designFont = designFont;
    }

    public String getDesignFont2() {
        return designFont2;
    }

    public void setDesignFont2(String designFont2) {
        this.designFont2 = designFont2;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
