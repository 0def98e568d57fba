/*
 * Plays a narrated help slideshow whose slides come from a decrypted, language-specific JSON file.
 * Each slide has one voice track and a list of images, and each image appears once playback
 * reaches its start time. onStartedDeferred takes the shared AudioPlayer, registers a position
 * listener and the button handlers, loads the slides, then calls updateNavigationButtons. That
 * method refreshes the buttons, shows image 0, plays the current voice and arms a completion
 * listener that moves on to the next slide, finishing the activity after the last one. slideIndex
 * and voiceIndex are shared by the listeners and buttons, and onStop detaches the listeners before
 * clearing the player.
 */
package hu.miraria.guideathand.howto_module;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AppLogger;
import app.ui.BitmapUtils;
import app.ui.ResourceDecryptor;

import slideshow.Slide;
import slideshow.SlideImage;

import localization.LocalizedStrings;

import audioplayer.AudioPlayer;

public class HowToUseActivity extends GAHActivity
{
    private GuideAtHandApplication app;
    private AudioPlayer audioPlayer;
    private AppLogger log = new AppLogger(getClass().getName());
    /**
     * Index into slides. The rewind and forward buttons and the completion listener change it, and
     * each change is followed by updateNavigationButtons.
     */
    private int slideIndex = 0;
    /**
     * Null until loadSlides runs; if parsing fails partway it holds the slides parsed before the
     * failure.
     */
    private List<Slide> slides;
    /**
     * Bound to the thread that constructs the activity, so the view updates that showImage posts
     * run on that thread's looper.
     */
    private Handler handler = new Handler();

    private void playCurrentVoice()
    {
        // With an empty slide list, nothing is played.
        if (slideIndex >= slides.size()) return;
        Slide slide = slides.get(slideIndex);
        
        audioPlayer.playFile(AppSettings.resolveFile(slide.getVoice()), true);
    }
    /**
     * Index of the image shown within the current slide. The position listener recomputes it, and
     * the voice rewind and forward buttons step it.
     */
    protected int voiceIndex ;
    private void loadSlides()
    {
        try
        {
            // The list is created before parsing, so after an exception it is non-null and keeps
            // the slides read so far.
            slides = new ArrayList<Slide>();
            LocalizedStrings localizedStrings = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(LocalizedStrings.class);
            File jsonFile = new File(localizedStrings.getFilePath("help"));
            
            InputStream is = new FileInputStream(jsonFile);
            // The file content is decrypted to text before JSON parsing.
            JSONObject json = new JSONObject(ResourceDecryptor.decryptToString(is));
            // Only the first slideshow entry is read; the expected shape is slideshow[0].slides[],
            // each slide having "voice" and "images" with "image" and "start".
            JSONArray slideArray = json.getJSONArray("slideshow").getJSONObject(0).getJSONArray("slides");
            for (int i = 0; i < slideArray.length(); ++i)
            {
                JSONObject slideObject = slideArray.getJSONObject(i);
                Slide slide = new Slide();
                slide.setVoice(slideObject.getString("voice"));
                JSONArray imageArray = slideObject.getJSONArray("images");
                for (int j = 0; j < imageArray.length(); ++j)
                {
                    JSONObject imageObject = imageArray.getJSONObject(j);
                    SlideImage image = new SlideImage();
                    image.setImage(imageObject.getString("image"));
                    // The voice buttons seek to start * 1000, so a start of 12 seeks to 12000; the
                    // position listener compares start directly with its value.
                    image.setStart(imageObject.getInt("start"));
                    
                    slide.addImage(image);
                }
                
                slides.add(slide);
            }
        }
        catch (Exception e)
        {
            // Any read, decrypt or parse error only logs; the screen goes on with whatever slides
            // were added.
            log.error("Cannot load help data!", e);
        }
    }
    
    /**
     * Does more than refresh buttons: it also re-arms the completion listener, shows image 0 and
     * starts the current slide's voice, so every slide change goes through here.
     */
    private void updateNavigationButtons()
    {
        if (slideIndex == 0)
            findViewById(R.id.howtouse_rewind_image).setBackgroundResource(R.drawable.audioplayer_rewind_inactive);
        else
            findViewById(R.id.howtouse_rewind_image).setBackgroundResource(R.drawable.audioplayer_rewind);
        findViewById(R.id.howtouse_rewind_image).invalidate();
        // With a single slide, both rewind and forward show as inactive.
        if (slideIndex == slides.size() - 1)
            findViewById(R.id.howtouse_forward_image).setBackgroundResource(R.drawable.audioplayer_forward_inactive);
        else
            findViewById(R.id.howtouse_forward_image).setBackgroundResource(R.drawable.audioplayer_forward);
        findViewById(R.id.howtouse_forward_image).invalidate();
        
        audioPlayer.setCompletionListener(new AudioPlayer.PlaybackCompletionListener()
        {
            @Override
            public void onPlaybackComplete()
            {
                // Advances to the next slide and reruns this method for it; after the last slide
                // the activity finishes.
                if (++slideIndex < slides.size())
                    updateNavigationButtons();
                else
                    finish();
            }
        });
        
        // voiceIndex is not reset here; the next position update recomputes it for the new slide.
        showImage(0);
        playCurrentVoice();
    }
    
    private void showImage(final int imageIndex)
    {
        log.info("Slide id: " + slideIndex + " image id: " + imageIndex);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
				try {

					// The voice-rewind button is inactive on the first image and voice-forward on
					// the last, so a one-image slide shows both inactive.
					if (imageIndex == 0)
						HowToUseActivity.this.findViewById(R.id.howtouse_voice_rewind_image).setBackgroundResource(R.drawable.audioplayer_voice_rwd_inactive);
					else
						HowToUseActivity.this.findViewById(R.id.howtouse_voice_rewind_image).setBackgroundResource(R.drawable.audioplayer_voice_rwd);
					HowToUseActivity.this.findViewById(R.id.howtouse_voice_rewind_image).invalidate();
					if (imageIndex == slides.get(slideIndex).getImages().size() - 1)
						HowToUseActivity.this.findViewById(R.id.howtouse_voice_forward_image).setBackgroundResource(R.drawable.audioplayer_voice_fwd_inactive);
					else
						HowToUseActivity.this.findViewById(R.id.howtouse_voice_forward_image).setBackgroundResource(R.drawable.audioplayer_voice_fwd);
					HowToUseActivity.this.findViewById(R.id.howtouse_voice_forward_image).invalidate();

					SlideImage image = slides.get(slideIndex).getImages().get(imageIndex);
					Bitmap bitmap = BitmapUtils.makeRoundedBitmap(bitmapCache.getOrDownload("file://" + AppSettings.resolveFile(image.getImage() + ".gh")), false);
					((ImageView) findViewById(R.id.howtouse_image)).setImageBitmap(bitmap);
				} catch (Exception e)
				{
					// Errors such as an index outside the slide's images are only logged, leaving
					// the previous image shown.
					HowToUseActivity.this.log.error("Cannot setup slide image!", e);
				}
            }
        });
    }
    
    @Override
	 protected void onCreatedDeferred()
	 {
		// The layout is set in the created phase so that onStartedDeferred can find its views.
		setContentView(R.layout.how_to_use);
	 }
	 
	 @Override
	protected void onStartedDeferred()
    {
       app = (GuideAtHandApplication) getApplication();
       audioPlayer = app.getRegistrableSingleton(AudioPlayer.class); 
       audioPlayer.bindSeekBar(this);
       // Counts the images whose start has been reached. With starts 0, 5, 12 and value 7, two
       // images count, voiceIndex ends at 1 and image 1 shows. The loop stops at the first
       // unreached start, so it expects starts in ascending order.
       audioPlayer.setPositionListener(new AudioPlayer.PositionListener() {       
           @Override
           public void onPositionChanged(int value) {	   
        	   Log.i("sec", String.valueOf(value)); 
	           Slide slide = slides.get(slideIndex);
               voiceIndex = -1;
               // count the images whose start time has already been reached
               for(SlideImage img : slide.getImages()){            	  
                   if (img.getStart()  <= value)
                   {
                           voiceIndex++;               
                   }
                   else
                          break;
               }
               showImage(voiceIndex);
               
           }
        });
        
       
       
       findViewById(R.id.howtouse_close).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        findViewById(R.id.howtouse_rewind).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (slideIndex > 0)
                {
                    --slideIndex;
                    updateNavigationButtons();
                }
            }
        });
        
        findViewById(R.id.howtouse_forward).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (slideIndex < slides.size() - 1)
                {
                    ++slideIndex;
                    updateNavigationButtons();
                }
            }
        });
        
        findViewById(R.id.howtouse_voice_rewind).setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                 
               
                // Steps back one image and seeks to its start; the following position update shows
                // it.
                if (voiceIndex > 0 && voiceIndex <= slides.get(slideIndex).getImages().size())
                {
                	SlideImage image = slides.get(slideIndex).getImages().get(--voiceIndex);
                	audioPlayer.seekTo(image.getStart() * 1000);
           
                }      
       }
    });
      
        
        findViewById(R.id.howtouse_voice_forward).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
              try {
				// Steps forward one image and seeks to its start, unless the last image is already
				// current.
				if (voiceIndex < slides.get(slideIndex).getImages().size() - 1)
				{
					SlideImage image = slides.get(slideIndex).getImages().get(++voiceIndex);
		                 audioPlayer.seekTo(image.getStart() * 1000);
				}
              } catch (Exception e) {
				Log.e(getClass().getName(), "Forward error!", e);
			}
                
            }
        });
        
        findViewById(R.id.howtouse_play_pause).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles playback and swaps the icon to show the action the next tap will
                // perform.
                if (!audioPlayer.isPaused())
                {
                    audioPlayer.pause();
                    findViewById(R.id.howtouse_play_pause_image).setBackgroundResource(R.drawable.audioplayer_play);
                }
                else
                {
                    audioPlayer.start();
                    findViewById(R.id.howtouse_play_pause_image).setBackgroundResource(R.drawable.audioplayer_pause);
                }    
            }
        });
             
        // Slides load after the listeners are registered, and slideIndex is reset so each start
        // begins at the first slide.
        loadSlides();
        slideIndex = 0;
        updateNavigationButtons();
    }
    
   
	 
	 @Override
		protected void onStop() {
			super.onStop();
			// Listeners are removed before clear so no callback reaches this stopped activity.
			audioPlayer.clearListeners();
			audioPlayer.clear();
     
			
		}

	
}
