package hu.miraria.guideathand.foretaste_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.settings.AppSettings;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The taster from the main page's link: its list, a row's place page with its voice. */
@RunWith(RobolectricTestRunner.class)
public class ForetasteActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void aTasterRowOpensItsPlaceWithItsVoice() throws Exception {
		AppLauncher launcher = AppLauncher.toMainScreen();
		launcher.click("guideathand://goto_taster");
		ForetasteActivity taster = next(ForetasteActivity.class);
		assertEquals("row: Welcome to Budapest | A short taste of the city.", texts(taster.findViewById(R.id.foretaste_foretaste_list)));

		String voice = AppSettings.resolveFile("5101_en.gh");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaPlayer[] played = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
		// A new process starts the place page's auto-play on (earlier tests in this JVM may have turned it off).
		ReflectionHelpers.setStaticField(POIViewActivity.class, "autoPlay", true);
		// The list hands the row's id (the place's) to the tap, as a ListView does.
		ListView list = taster.findViewById(R.id.foretaste_foretaste_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		POIViewActivity page = next(POIViewActivity.class);
		assertEquals("WELCOME TO BUDAPEST", ((TextView) page.findViewById(R.id.poiview_title)).getText().toString());
		ShadowMediaPlayer shadow = Shadow.extract(played[0]);
		assertEquals(DataSource.toDataSource(voice), shadow.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
	}
}
