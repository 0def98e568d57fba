package slideshow;

/**
 * An image of a slide: its content name and the second of the slide's voice from which it shows.
 */
public class SlideImage {

    private String image;
    private int start;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
