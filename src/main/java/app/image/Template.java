/*
 * Mutable holder for a named color template with a thumbnail resource id; getColors hands back the
 * stored array itself, so callers and the template share it.
 */
package app.image;

public class Template {

    public String name;
    public int[] colors;
    public int thumbResId;

    public String getName() {
        return name;
    }
    public int[] getColors() {
        return colors;
    }
    public int getThumbResId() {
        return thumbResId;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setColors(int[] colors) {
        this.colors = colors;
    }
    public void setThumbResId(int thumbResId) {
        this.thumbResId = thumbResId;
    }

}
