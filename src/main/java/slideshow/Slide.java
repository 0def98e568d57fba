package slideshow;

import java.util.ArrayList;
import java.util.List;

/**
 * One slide of the how-to slideshow: a voice and the images shown while it plays, in the order
 * of their start times.
 */
public class Slide {

    private String voice;
    private final List<SlideImage> images = new ArrayList<SlideImage>();

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public void addImage(SlideImage image) {
        images.add(image);
    }

    public List<SlideImage> getImages() {
        return images;
    }
}
