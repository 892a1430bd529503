package app.image;

public class Template {

    public String name;
    public int[] colors;
    public int index;

    /**
     * Plain data holder; getColors returns the stored array itself, so changes through it change
     * this template.
     */
    public String getName() {
        return name;
    }
    public int[] getColors() {
        return colors;
    }
    public int getIndex() {
        return index;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setColors(int[] colors) {
        this.colors = colors;
    }
    public void setIndex(int index) {
        this.index = index;
    }

}
